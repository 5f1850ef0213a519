/*
 * Builds and feeds the list shown inside a SpinnerListView. attach creates one SpinnerViews holder
 * with the context, the private shared preferences and the container view, then hands it to
 * SpinnerListBuilder, which hides the container and adds a ListView to it. setItems and
 * setOnItemClickListener reach that list through the same holder, so attach has to run before
 * either of them.
 */
package com.project.object.PopListView.SpinnerListView;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

public class SpinnerController {

    private SpinnerListBuilder listBuilder;
    private SpinnerViews viewState;

    public void attach(Context context, SpinnerListView spinnerListView) {
        viewState = new SpinnerViews();
        viewState.context = context;
        viewState.prefs = context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE);
        viewState.container = spinnerListView;
        listBuilder = new SpinnerListBuilder();
        // setupListView fills viewState.listView, which the later calls on this controller depend
        // on.
        listBuilder.setupListView(viewState);
        onAttached();
    }

    /**
     * Runs last in attach, once the list already exists; the body does nothing.
     */
    void onAttached() {

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        viewState.listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Takes one comma-separated string, so "a,b,c" gives three rows; a null string, or a list that
     * has not been built yet, leaves the current adapter in place.
     */
    public void setItems(String items) {
        if (viewState.listView != null && items != null) {
            viewState.listView.setAdapter(new StringArrayAdapter(items));
        }
    }

    /**
     * Holder shared by the controller, its adapter and SpinnerListBuilder; listView starts null
     * and is set by the builder.
     */
    class SpinnerViews {
        SharedPreferences prefs;
        SpinnerListView container;
        Context context;
        ListView listView;
    }

    /**
     * Inner (non-static) class, so every row can read the context from the enclosing controller's
     * viewState.
     */
    private class StringArrayAdapter extends BaseAdapter {

        String[] items;

        public StringArrayAdapter(String items) {
            // String.split drops trailing empty pieces, so "a,b," yields two rows, not three.
            this.items = items.split(",");
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Styling runs only when a row view is first created; recycled rows keep it and only
            // get new text, and the cast holds because every row made here is a TextView.
            if (view == null) {
                TextView textView = new TextView(viewState.context);
                view = textView;
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, -2);
                view.setPadding(DeviceUtils.dpToPx(10.0f, viewState.context), DeviceUtils.dpToPx(10.0f, viewState.context), DeviceUtils.dpToPx(10.0f, viewState.context), DeviceUtils.dpToPx(10.0f, viewState.context));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                view.setLayoutParams(layoutParams);
            }
            ((TextView) view).setText(this.items[i]);
            return view;
        }
    }
}
