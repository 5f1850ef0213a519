/*
 * Fragment hosting an OrderView. It sets up the view with the shared apiClient from
 * AppApplication, hides its back button and preselects the stock code 2330 with its display name.
 * It then forwards resume and pause to the view.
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
import com.rensavia.rensavia.object.order.OrderView;
import com.rensavia.rensavia.utils.base.BaseFragment;

public class OrderFragment extends BaseFragment {


    private OrderView orderView;

    public static Fragment newInstance() {
        return new OrderFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_order, container, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        orderView = view.findViewById(R.id.order_view_test);
        // Receives the single CapitalOrderPlugin created in AppApplication.onCreate, so the field
        // must already be assigned when this view is built.
        orderView.setupView(AppApplication.apiClient);
        orderView.setBackButtonEnable(false);
        orderView.setStockAndSearch("2330", "台積電");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // orderView is assigned only in onCreateView, so resume and pause assume the view has been
        // created.
        orderView.onResume();
    }

    @Override
    public void onPause() {
        AppApplication.resetState(context);
        super.onPause();
        // resetState and super.onPause run before the OrderView is paused.
        orderView.onPause();
    }

}
