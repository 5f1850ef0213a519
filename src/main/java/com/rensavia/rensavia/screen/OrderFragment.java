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
import com.rensavia.rensavia.object.order.OrderView;
import com.rensavia.rensavia.utils.base.BaseFragment;

public class OrderFragment extends BaseFragment {


    private OrderView orderView;

    public static d_2 newInstance() {
        return new OrderFragment();
    }

    @Override
    public void W(Context context) {
        super.W(context);
        this.context = context;
    }

    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_order, container, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        orderView = view.findViewById(R.id.order_view_test);
        // Relies on AppApplication.apiClient, which is set in onCreate. It is passed in before the
        // default stock is applied.
        orderView.setupView(AppApplication.apiClient);
        orderView.setBackButtonEnable(false);
        // Every time the view is built, it opens on this fixed stock code and name.
        orderView.setStockAndSearch("2330", "台積電");
        return view;
    }

    @Override
    public void t0() {
        super.t0();
        orderView.onResume();
    }

    @Override
    public void p0() {
        // resetState runs before the superclass call and before the view's own pause.
        AppApplication.resetState(context);
        super.p0();
        orderView.onPause();
    }

}
