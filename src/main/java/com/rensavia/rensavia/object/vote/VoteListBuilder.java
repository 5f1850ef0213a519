/*
 * Builds the vote screen's list. It paints the host's page background, creates a ListView that
 * fills the RelativeLayout host, and draws 1 dp dividers in the list_wire color. It stores the
 * list in the shared VoteState, then adds it to the view.
 */
package com.rensavia.rensavia.object.vote;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;

import app.ui.DeviceUtils;

public class VoteListBuilder {

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize ++
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    void setup(VoteController.VoteState state) {
        state.view.setBackgroundResource(R.color.bg_page);

        // VoteController relies on this assignment, because it sets the adapter and click listener
        // on state.list right after setup returns.
        state.list = new ListView(state.context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        state.list.setDivider(new ColorDrawable(ContextCompat.getColor(state.context, R.color.list_wire)));
        state.list.setDividerHeight(DeviceUtils.dpToPx(1, state.context));

        state.view.addView(state.list, lp);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize --
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
