/*
 * Builds a StockItem list from every MarketIndexCate value and sends it as JSON in the
 * page_category extra. It then starts ActivityKLine with the same page_id and page_name and
 * finishes, so the chart screen can step through all the indices with its arrows.
 */
package com.rensavia.rensavia.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.utils.base.BaseActivity2;

import java.util.ArrayList;
import java.util.List;

/**
 * Switcher activity for market index.
 */
public class ActivityMarketIndex extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<StockItem> indices = new ArrayList<>();
        for (MarketIndexCate index : MarketIndexCate.values()) {
            indices.add(new StockItem().set(index.id, index.name));
        }

        Intent intent = new Intent(context, ActivityKLine.class);
        intent.putExtra("page_id", pageId);
        intent.putExtra("page_name", pageName);
        intent.putExtra("page_category", new Gson().toJson(indices));
        context.startActivity(intent);
        finish();
    }
}
