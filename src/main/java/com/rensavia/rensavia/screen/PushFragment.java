/*
 * Builds a screen around a PushListView whose type comes from the fragment arguments, and adds
 * title buttons that open the video and news screens. An admin query to the server then gives the
 * list its admin value. Only when the returned flag equals one fixed string is an edit action
 * added, which opens the edit screen. That action marks the list for reload, and onResume lets the
 * list refresh when the mark is set.
 */
package com.rensavia.rensavia.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityNews;
import com.rensavia.rensavia.activity.ActivityPushEdit;
import com.rensavia.rensavia.activity.ActivityVideo;
import com.rensavia.rensavia.object.page.PushListView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseFragment;

public class PushFragment extends BaseFragment {
    private PushListView pushList;
    /**
     * Container that the list is added to in onCreateView.
     */
    private LinearLayout pushLayout;

    public PushFragment() {
    }

    /**
     * The view type is stored in the arguments under push_type and read back in onCreateView.
     */
    public static androidx.fragment.app.Fragment newInstance(int viewType) {
        androidx.fragment.app.Fragment fragment = new PushFragment();
        Bundle args = new Bundle();
        args.putInt("push_type", viewType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The listeners and the server query all use this context.
        this.context = activity;
    }

    /**
     * Marks the list so that refreshIfNeeded in onResume reloads it after editing. The cast requires
     * context to be an Activity.
     */
    private ThrottledClickListener editListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(context, ActivityPushEdit.class);
            ((Activity) context).startActivity(intent);
            if (pushList != null) {
                pushList.setMustRefresh(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = AppApplication.preferences;
        View view = inflater.inflate(R.layout.activity_push, container, false);
        pushLayout = view.findViewById(R.id.push_layout);
        TitleView titleView = view.findViewById(R.id.push_title_view);
        // The 1 is used only when there are no arguments at all. If arguments exist but lack
        // push_type, Bundle.getInt gives 0.
        int pushType = 1;
        Bundle args = getArguments();
        if (args != null) {
            pushType = args.getInt("push_type");
        }
        // Created in code, with the type passed to its constructor.
        pushList = new PushListView(context, pushType);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        pushLayout.addView(pushList, params);

        titleView.setTitle("會長主筆室");
        // 調整 title
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);

        //設定右上的影音按鈕
        titleView.setRightButtonListener("影音", new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                Intent intent = new Intent(context, ActivityVideo.class);
                context.startActivity(intent);
            }
        });
        TextView newsBtn = titleView.addTextButton("快訊");
        ((RelativeLayout.LayoutParams) newsBtn.getLayoutParams()).setMargins(0, 0, helper.toPx(62), 0);
        newsBtn.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                Intent intent = new Intent(context, ActivityNews.class);
                context.startActivity(intent);
            }
        });

        // 控制編輯
        ServerRequests.queryAdmin(context, new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String urlPath, RequestManager requests) {
                // The list receives urlPath whether or not the admin flag matches.
                pushList.setAdmin(urlPath);

                ApiResponseParser parse = new ApiResponseParser(context, requests);
                String jwt = parse.getAdminFlag(urlPath, context.getString(R.string.api_query_admin));
                // The literal comes first, so a null flag just fails the test. Any value other
                // than this exact string leaves the title without the edit action.
                if ("_KeKeKe".equals(jwt)) {
                    // 會長才能發訊息
                    titleView.setPushEditListeners(9, editListener, null);
                }

            }
        });
        (new AnalyticsReporter(context)).sendEvent("page", "news", "會長主筆室", "");

        return view;
    }

    @Override
    public void onPause() {
        AppApplication.resetState(context);
        super.onPause();
        pushList.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads only when it was marked, which editListener does before opening the
        // edit screen.
        pushList.refreshIfNeeded();
    }
}
