/*
 * A RelativeLayout, created from XML attributes, that hands itself to a new ResearchController, so
 * the research list is built and loaded on construction.
 */
package com.rensavia.rensavia.object.research.vote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResearchView extends RelativeLayout {
    private ResearchController controller;
    
    public ResearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        controller = new ResearchController();
        controller.init(context, this);
    }
}
