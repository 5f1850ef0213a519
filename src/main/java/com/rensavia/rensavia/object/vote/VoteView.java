/*
 * RelativeLayout host for the vote list, created from layout XML through the two-argument
 * constructor. At construction it makes a VoteController and hands it itself; the controller adds
 * the list and all behavior.
 */
package com.rensavia.rensavia.object.vote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VoteView extends RelativeLayout {

    private VoteController controller;

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize ++
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        controller = new VoteController();
        controller.initialize(context, this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize --
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
