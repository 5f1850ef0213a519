/*
 * Fragment for the favourites screen. It inflates a layout holding a title bar and a
 * FavouriteView, links the title bar's edit action to that view and its search action to a query
 * dialog, and reports a page event. It then forwards resume, pause and destroy to the
 * FavouriteView. Its preferences come from AppApplication's static.
 */
package com.rensavia.rensavia.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.Favourite.FavouriteView;
import com.rensavia.rensavia.object.Favourite.StockQueryDialog;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.base.BaseFragment;

public class FavouriteFragment extends BaseFragment {


    public static Fragment newInstance() {
        return new FavouriteFragment();
    }

    private FavouriteView favouriteView;

    private StockQueryDialog favouriteDialog;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context passed in here. onCreateView uses it for the dialog and the reporter, so this
        // must run before onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the static that AppApplication.onCreate sets, so it is null if that has not
        // run.
        preferences = AppApplication.preferences;
        View view = inflater.inflate(R.layout.activity_favourite, container, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        TitleView titleView = view.findViewById(R.id.favourite_title_view);
        favouriteView = view.findViewById(R.id.favourite_favourite_view);
        // One dialog is built per view creation and reused by every search click until the view is
        // rebuilt.
        favouriteDialog = new StockQueryDialog(context);
        titleView.setTitle("自選");

        titleView.setEdit(favouriteView);
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        // Clicks go through a ThrottledClickListener constructed with 1500. Its onDebouncedClick
        // shows the dialog created above.
        titleView.setSearchListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View clickedView) {
                favouriteDialog.show();
            }
        }, 9);



        AnalyticsReporter analyticsReporter = new AnalyticsReporter(context);
        // Sent each time the view is created, so a view rebuilt from the back stack sends the
        // event again.
        analyticsReporter.sendEvent("page","optionalBattery","自選電池碼表頁","");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        favouriteView.onResume();
    }

    @Override
    public void onPause() {
        // resetState runs before super.onPause, and the FavouriteView is paused last.
        AppApplication.resetState(context);
        super.onPause();
        favouriteView.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // favouriteView is assigned only in onCreateView, so this assumes the view was built.
        favouriteView.onDestroy();
    }

}
