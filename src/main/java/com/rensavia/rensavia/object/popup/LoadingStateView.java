/*
 * PopupWindow that configures itself through its own PopupController when constructed, and
 * delegates all showing and dismissing to that controller.
 */
package com.rensavia.rensavia.object.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class LoadingStateView extends PopupWindow
{
    private PopupController controller = new PopupController();

    public LoadingStateView(Context context, View anchor, int width)
    {
        // Construction only sets the content and size; nothing appears until showPopup or
        // showEmpty is called.
        controller.showPopup(context, this, anchor, width);
    }

    public void dismissPopup()
    {
        controller.dismissPopup();
    }

    public void showPopup()
    {
        controller.showPopupBelowAnchor();
    }

    // The page states callers switch between: the empty-data page, or the content underneath.
    public void showEmpty()
    {
        showPopup();
    }

    public void showContent()
    {
        dismissPopup();
    }
}
