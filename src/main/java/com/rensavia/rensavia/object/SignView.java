/*
 * Image view that stays hidden unless AppApplication.waringStockMap holds an entry for the stock
 * given to setStockNo, and then shows an image chosen by that entry's levelST.
 */
package com.rensavia.rensavia.object;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemWaringStock;

public class SignView extends SimpleDraweeView {

    private SignView selfView;
    private Context context;

    public SignView(Context context, AttributeSet attrs) {

        super(context, attrs);

        new ItemWaringStock();

        init(context);

    }

    private void init(Context context) {

        this.context = context;
        SharedPreferences preferences = AppApplication.preferences;
        this.selfView = this;

        this.selfView.setVisibility(GONE);

        Dialog progressDialog = new Dialog(context, R.style.dialogStyle);

    }

    /**
     * Level 0 hides the view; any other level maps linearly onto a resource id, so level 1 uses
     * the base id itself and each higher level the next id.
     */
    private void setImageFromType(int type) {

        if (type == 0) {

            this.selfView.setVisibility(GONE);

            return;

        }

        this.selfView.setVisibility(VISIBLE);
        this.selfView.setImageResource(type + 2131558636 - 1);

    }

    public void setStockNo(String stockNo) {

        this.selfView.setVisibility(GONE);

        // Visibility was reset just above, so a stock without an entry stays hidden.
        if(!AppApplication.waringStockMap.containsKey(stockNo)) return;

        ItemWaringStock item = AppApplication.waringStockMap.get(stockNo);

        if(item == null) {

            this.selfView.setVisibility(GONE);

            return;

        }

        setImageFromType(item.levelST);

    }

}
