package com.rensavia.rensavia.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import c.k.a.d_2;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.Favourite.FavouriteView;
import com.rensavia.rensavia.object.Favourite.StockQueryDialog;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.base.BaseFragment;

public class FavouriteFragment extends BaseFragment {


    public static d_2 newInstance() {
        return new FavouriteFragment();
    }

    private FavouriteView favouriteView;

    private StockQueryDialog favouriteDialog;
    @Override
    public void W(Context context) {
        super.W(context);
        // Keeps the context passed in here. d0 uses it for the dialog and the reporter, so this
        // must run before d0.
        this.context = context;
    }

    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the static preferences assigned in AppApplication.onCreate.
        preferences = AppApplication.preferences;
        View view = inflater.inflate(R.layout.activity_favourite, container, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        TitleView titleView = view.findViewById(R.id.favourite_title_view);
        favouriteView = view.findViewById(R.id.favourite_favourite_view);
        // One dialog is created per built view and reused for every search click.
        favouriteDialog = new StockQueryDialog(context);
        titleView.setTitle("自選");

        titleView.setEdit(favouriteView);
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        titleView.setSearchListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View clickedView) {
                favouriteDialog.show();
            }
        }, 9);



        AnalyticsReporter analyticsReporter = new AnalyticsReporter(context);
        // One page event is sent each time the view is built, not each time it resumes.
        analyticsReporter.sendEvent("page","optionalBattery","自選電池碼表頁","");

        return view;
    }

    @Override
    public void t0() {
        super.t0();
        favouriteView.onResume();
    }

    @Override
    public void p0() {
        // resetState runs before the superclass call and before the view's own pause.
        AppApplication.resetState(context);
        super.p0();
        favouriteView.onPause();
    }
    @Override
    public void e0() {
        super.e0();
        // favouriteView is assigned only in d0, so this assumes the view was built.
        favouriteView.onDestroy();
    }

}
