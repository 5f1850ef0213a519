/*
 * Extends TitleBar with helpers that add image and text buttons, plus setters that first create a
 * bar element through a TitleBar method and then attach the caller's listener to it. By default
 * the back icon finishes the hosting Activity. A long press on the title asks the server about
 * admin status for a logged-in member, then shows the monitor log dialog. setEdit drives the
 * favourites edit mode: the pen icon switches the bar to its cancel and done controls, cancel
 * reloads the pools, and done uploads them. On a successful upload, favouriteCallback restores the
 * focused group.
 */
package com.rensavia.rensavia.object.title;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityVote;
import com.rensavia.rensavia.activity.ActivityVoteResult;
import com.rensavia.rensavia.object.Favourite.FavouriteView;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.rensavia.rensavia.utils.dialogs.MonitorLogDialog;
import app.ui.prefs.PreferenceKeys;

public class TitleView extends TitleBar {
    /**
     * Set only by setEdit. While it is null, favouriteCallback skips the restore.
     */
    private FavouriteView favouriteView;

    private RequestDispatcher.ResultListener favouriteCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String apiName, RequestManager requestManager) {
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            // The restore runs only when the status check passes for the favourite commit API. Any
            // other response is ignored.
            if (parser.checkStatus(apiName, context.getString(R.string.api_favourite_commit))) {
                if (favouriteView != null) {
                    favouriteView.restoreFocusedGroup();
                }
            }
        }
    };

    public TitleView(Context context) {
        super(context);
        initViews();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        initLayout();
        initListeners();
    }

    private void initListeners() {
        // 設定 Back Icon 監聽
        backIcon.setOnClickListener((View v) -> onBackClick(v));
        titleText.setOnLongClickListener(new OnLongClickListener() {
            /*
             * 長按標題時，若會員為管理者則顯示監控報告的 Dialog Box
             */
            @Override
            public boolean onLongClick(View v) {
                String memberToken = preferences.getString("member_token", "");
                // Returning true marks the long press as handled without sending any request.
                if (LearnerUtils.isEmptyValue(memberToken)) {
                    // 只有有登入會員的狀況才要檢查是否有設定 Monitor 權限
                    return true;
                }
                // The admin query is asynchronous. The dialog appears later, and only when the
                // returned flag equals the fixed value compared below.
                ServerRequests.queryAdmin(context, new RequestDispatcher.ResultListener() {
                    @Override
                    public void onSuccess(String apiName, RequestManager requestManager) {
                        ApiResponseParser parser = new ApiResponseParser(context, requestManager);
                        String result = parser.getAdminFlag(apiName, context.getString(R.string.api_query_admin));
                        if ("_KeKeKe".equals(result)) {
                            MonitorLogDialog.getInstance(context).show();
                        }
                    }
                });
                // Returns false while the query is still in flight, so this long press is not
                // reported as consumed.
                return false;
            }
        });
    }

    /**
     * The default back action. The cast requires the context to be an Activity, and
     * setbackListener replaces this behaviour.
     */
    private void onBackClick(View v) {
        ((Activity) context).finish();
    }

    /**
     * Adds a square image button, vertically centred against the given parent edge, and returns
     * it. With a scale of 2.0 the button is 90 by 90 pixels with 20 pixels of padding on each
     * side.
     */
    public ImageView addImageButtonWithMargin(int imgId, int alignParent, int margin, Object imgTag, ThrottledClickListener l) {
        ImageView imageView = new ImageView(context);
        // The size and the padding both multiply the scale before truncating. A missing scale
        // (default 0) gives a 0x0 button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 45),
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 45)
        );
        imageView.setPadding(
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 10),
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 10),
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 10),
                (int) (preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0) * 10)
        );
        params.addRule(alignParent);
        // margin is applied only for the left or right edge rule. Any other alignParent value adds
        // its rule but ignores margin.
        switch (alignParent) {
            case RelativeLayout.ALIGN_PARENT_LEFT:
                params.setMargins(margin, 0, 0, 0);
                break;
            case RelativeLayout.ALIGN_PARENT_RIGHT:
                params.setMargins(0, 0, margin, 0);
                break;
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setImageResource(imgId);
        imageView.setTag(imgTag);
        addView(imageView, params);

        imageView.setOnClickListener(l);
        return imageView;
    }

    /**
     * Adds a right-aligned, vertically centred text button with a 5dp right margin and no click
     * listener. The caller wires clicks on the returned view.
     */
    public TextView addTextButton(String text) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, ScreenHelper.dp(5), 0);

        ChainableTextView textButton = new ChainableTextView(context);
        textButton.withLayoutParams(params);
        textButton.withPadding(ScreenHelper.dp(10), ScreenHelper.dp(5), ScreenHelper.dp(10), ScreenHelper.dp(5));
        textButton.withBackgroundResource(R.drawable.bg_button_white);
        textButton.withTextSize(16f);
        textButton.withTextColor(Color.WHITE);
        textButton.withText(text);

        addView(textButton);
        return textButton;
    }

    public ImageView addImageButton(int imgId, int alignParent, Object imgTag, ThrottledClickListener l) {
        // Same as addImageButtonWithMargin with a zero margin, so the button sits flush against
        // its edge.
        return addImageButtonWithMargin(imgId, alignParent, 0, imgTag, l);
    }

    public void setBottomListeners(ThrottledClickListener addPoolListener, ThrottledClickListener listPoolListener,
                                   ThrottledClickListener favouriteFilterClickListener, ThrottledClickListener historyListener) {
        // addRightSection runs first so the right section is in place before its add, list, filter
        // and record views receive listeners.
        addRightSection();
        addIcon.setOnClickListener(addPoolListener);
        listIcon.setOnClickListener(listPoolListener);
        filterIcon.setOnClickListener(favouriteFilterClickListener);
        recordText.setOnClickListener(historyListener);
    }

    public void setPushEditListeners(int showRightType, View.OnClickListener groupEditListener, View.OnClickListener poolEditListener) {
        // setPushEdit runs first with the same type. Only type 11 also wires poolEditListener, and
        // only when rightText exists.
        setPushEdit(showRightType);
        editIcon.setOnClickListener(groupEditListener);
        if (showRightType == 11) {
            if (this.rightText != null) {
                this.rightText.setOnClickListener(poolEditListener);
            }
        }
    }

    public void setSearchListener(ThrottledClickListener searchTextButtonListener, int type) {
        setSearch(type);
        searchIcon.setOnClickListener(searchTextButtonListener);
    }

    public void setRightButtonListener(String title, View.OnClickListener listener) {
        // Calls TitleBar's version directly, skipping this class's override. The caller's listener
        // is therefore the only one set on rightText, and the vote navigation is not installed.
        super.setRightButton(title);
        rightText.setOnClickListener(listener);
    }

    public ImageView[] getActionImages() {
        // Builds a new array on each call, with the left arrow first.
        return new ImageView[]{leftArrow, rightArrow};
    }

    public HashTag getHashTag() {
        return tagView;
    }

    public TextView getTitle() {
        return this.titleText;
    }

    public void setBackBtnBackground(int back) {
        if (backIcon != null) {
            backIcon.setImageResource(back);
        }
    }

    public void setEdit(FavouriteView favouriteView) {
        // Stores the view so favouriteCallback can reach it after an upload, then adds the pen,
        // cancel and done controls that the listeners below attach to.
        this.favouriteView = favouriteView;
        addEditIcon();
        addCancelButton();
        addDoneButton();

        penIcon.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // presetOffTab's tag must hold a Boolean, because the cast unboxes it. When it is
                // true, editing is blocked and only a toast is shown.
                boolean isTypeReview = (boolean) favouriteView.presetOffTab.getTag();
                if (isTypeReview) {
                    Toast.makeText(context, "編輯功能僅供自選模式使用", Toast.LENGTH_SHORT).show();
                } else {
                    // Entering edit mode hides the search, pen and back icons and shows cancel and
                    // done. refreshVisibility then has the favourites view update its own
                    // visibility.
                    if (searchIcon != null) {
                        searchIcon.setVisibility(View.GONE);
                    }
                    penIcon.setVisibility(View.GONE);
                    backIcon.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    doneText.setVisibility(View.VISIBLE);
                    favouriteView.refreshVisibility();
                }
            }
        });
        // 設定 X/Cancel 按鈕監聽
        cancelText.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                if (searchIcon != null) {
                    searchIcon.setVisibility(View.VISIBLE);
                }
                penIcon.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.GONE);
                doneText.setVisibility(View.GONE);
                favouriteView.refreshVisibility();
                // Cancel restores the normal bar and reloads the pools, whereas done below uploads
                // them instead.
                favouriteView.reloadPools();
            }
        });
        // 設定完成鈕監聽
        doneText.setOnClickListener(
                new ThrottledClickListener(1500) {
                    @Override
                    public void onDebouncedClick(View view) {
                        if (searchIcon != null) {
                            searchIcon.setVisibility(View.VISIBLE);
                        }
                        penIcon.setVisibility(View.VISIBLE);
                        backIcon.setVisibility(View.VISIBLE);
                        cancelText.setVisibility(View.GONE);
                        doneText.setVisibility(View.GONE);
                        favouriteView.refreshVisibility();
                        // The upload happens only for a non-empty token, and its result arrives
                        // later through favouriteCallback.
                        String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                        if (!"".equals(memberToken)) {
                            LearnerUtils.uploadFavouritePools(context, memberToken, favouriteCallback);
                        }
                    }
                }
        );
    }

    public void setFavouriteDefault(FavouriteView favouriteView) {
        // 仍顯示「完成」時，將標題列還原為非編輯狀態
        if (doneText != null && doneText.getVisibility() == View.VISIBLE) {
            penIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            // Uses the favouriteView passed in as the argument, not the stored field. Nothing
            // changes unless done is still visible.
            favouriteView.refreshVisibility();
        }
    }

    public void setHistory(ThrottledClickListener listener) {
        // onLayoutHook runs before recordText gets the listener, following the same
        // create-then-bind order as the other setters.
        onLayoutHook();
        recordText.setOnClickListener(listener);
    }

    public void setOKeyAdd(ThrottledClickListener listener) {
        addAddIcon();
        addIcon.setOnClickListener(listener);
    }

    public void setRefreshListener(View.OnClickListener listener) {
        // headIcon is checked for null after addHeadIcon, so a bar without a head icon ignores the
        // listener.
        addHeadIcon();
        if (headIcon != null) {
            headIcon.setOnClickListener(listener);
        }
    }

    @Override
    public void setRightButton(final String title) {
        super.setRightButton(title);
        // Only titles equal to the vote page or vote result page strings open an activity. For any
        // other title, the click does nothing.
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                if (context.getString(R.string.vote_page).equals(title)) {
                    intent = new Intent(context, ActivityVote.class);
                    context.startActivity(intent);
                } else if (context.getString(R.string.vote_result_page).equals(title)) {
                    intent = new Intent(context, ActivityVoteResult.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    public void setRightList(boolean isShown) {
        // When hidden, GONE removes trendButton from the layout instead of leaving empty space.
        trendButton.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    public void setStockAdd(View.OnClickListener listener) {
        // addEndAddIcon runs first, and the listener goes on addItemIcon, not addIcon.
        addEndAddIcon();
        addItemIcon.setOnClickListener(listener);
    }

    public void setTitle(String s) {
        titleText.setText(s);
    }

    public void setbackListener(View.OnClickListener listener) {
        // Replaces the default onBackClick behaviour, so the activity is no longer finished unless
        // the new listener does it.
        backIcon.setOnClickListener(listener);
    }
}
