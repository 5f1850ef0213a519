/*
 * Builds an Android title bar as a RelativeLayout whose child views are created in code rather
 * than inflated from XML. initLayout sets the background and adds a back icon, a centred title
 * block and a hidden trend button. The public add and set methods then add optional controls, most
 * of them pinned to the left or right edge. Nearly every size is the SCALE float from the
 * inherited preferences, times a fixed unit count, cast to int; the rest use dp conversions. Each
 * builder stores its new view in a field, which stays null until that builder runs and points to
 * the newest view if it runs again.
 */
package com.rensavia.rensavia.object.title;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

public class TitleBar extends BaseRelativeLayout {

	/**
	 * Package-visible view references. Code in this package can read them only after the method
	 * that creates each one has run.
	 */
	HashTag tagView;
	ImageView leftArrow;
	ImageView rightArrow;
	TextView titleText;
	ImageView backIcon;
	/**
	 * Assigned by both addRightSection and addAddIcon. If both run, this holds the later icon and
	 * the earlier one stays in the layout.
	 */
	ImageView addIcon;
	ImageView addItemIcon;

	ImageView listIcon;
	ImageView filterIcon;
	ImageView headIcon;
	ImageView penIcon;
	ImageView editIcon;
	ImageView searchIcon;
	/**
	 * Assigned by setPushEdit (only for a right-aligned direction) and by setRightButton. The last
	 * call wins, and any earlier text view stays on screen.
	 */
	TextView rightText;
	TextView recordText;
	TextView cancelText;
	TextView doneText;
	Button trendButton;

	public TitleBar(Context context) {
		super(context);
	}
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Places the left arrow, title, hashtag view and right arrow in a row inside root. The arrows
	 * and hashtag start GONE and take no space, so until one of them is shown the title alone is
	 * centred.
	 */
	private void buildTitleSection() {
		LinearLayout titleBlock = new LinearLayout(context);
		// The height is SCALE × 45, truncated: with SCALE 2.625 it is (int)118.125 = 118 px. If
		// SCALE was never stored, the default 0 gives a height of 0 and the block collapses.
		RelativeLayout.LayoutParams titleBlockParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		titleBlockParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBlock.setOrientation(LinearLayout.HORIZONTAL);
		titleBlock.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(titleBlock, titleBlockParam);
		// left arrow
		leftArrow = new ImageView(context);
		LinearLayout.LayoutParams leftArrowParams = new LinearLayout.LayoutParams(helper.toPx(45), helper.toPx(40));
		// Padding of 20 on the left and 5 on the right pushes the arrow image toward the title
		// inside its 45-wide box. The right arrow mirrors this.
		leftArrow.setPadding(helper.toPx(20), helper.toPx(10), helper.toPx(5), helper.toPx(10));
		leftArrow.setImageResource(R.mipmap.ico_nav_arrow_left);
		leftArrow.setVisibility(View.GONE);
		titleBlock.addView(leftArrow, leftArrowParams);
		// title text view
		titleText = new TextView(context);
		LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		// Caps the title at the screen width minus 120 scale units, e.g. 1080 − 3 × 120 = 720 px.
		// With single-line mode and END ellipsizing, a longer title is cut with an ellipsis
		// instead of wrapping.
		titleText.setMaxWidth((int) (preferences.getFloat(PreferenceKeys.SCREEN_WIDTH, 0) - preferences.getFloat(PreferenceKeys.SCALE, 0) * 120));
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setSingleLine(true);
		titleBlock.addView(titleText, titleTextParams);
		// The size is in sp, so it follows the system font-scale setting.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER);
		// Fake bold thickens the stroke in the paint, so no bold typeface is needed.
		titleText.getPaint().setFakeBoldText(true);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The hashtag view follows the title with a 5-unit left margin. It starts GONE, so it
		// shifts the centred title only once it is made visible.
		tagView = new HashTag(context);
		LinearLayout.LayoutParams hashTagViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hashTagViewParams.setMargins(helper.toPx(5), 0, 0, 0);
		titleBlock.addView(tagView, hashTagViewParams);
		tagView.setVisibility(View.GONE);

		// right arrow
		rightArrow = new ImageView(context);
		LinearLayout.LayoutParams rightArrowParams = new LinearLayout.LayoutParams(helper.toPx(45), helper.toPx(40));
		rightArrow.setPadding(helper.toPx(5), helper.toPx(10), helper.toPx(20), helper.toPx(10));
		rightArrow.setImageResource(R.mipmap.ico_nav_arrow_right);
		rightArrow.setVisibility(View.GONE);
		titleBlock.addView(rightArrow, rightArrowParams);
	}

	public void onLayoutHook() {

	}

	/**
	 * Makes a 35-unit square with 5 units of padding on each side. It has no horizontal rule, so
	 * RelativeLayout places it at the left edge; with SCALE 3 the box is 105 px and the padding 15
	 * px.
	 */
	private void addBackButton() {
		backIcon = new ImageView(context);
		RelativeLayout.LayoutParams leftIconParams = new RelativeLayout.LayoutParams((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 35),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 35));
		backIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 5), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 5),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 5), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 5));
		leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(backIcon, leftIconParams);
		backIcon.setImageResource(R.mipmap.ico_head_back);
	}

	/**
	 * Makes a 45-unit square at the right edge with 10-unit padding. penIcon, addItemIcon,
	 * doneText and trendButton use the same edge, and RelativeLayout draws them over one another
	 * if several are present.
	 */
	public void addHeadIcon() {
		headIcon = new ImageView(context);
		RelativeLayout.LayoutParams rightIconParams = new RelativeLayout.LayoutParams((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		rightIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		headIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		headIcon.setImageResource(R.mipmap.ico_head_update);
		addView(headIcon, rightIconParams);
	}

	/**
	 * Same geometry as addHeadIcon, with a different image stored in penIcon.
	 */
	public void addEditIcon() {

		penIcon = new ImageView(context);
		RelativeLayout.LayoutParams rightIconParams = new RelativeLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		penIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		rightIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		penIcon.setImageResource(R.mipmap.ico_page_pen);
		addView(penIcon, rightIconParams);
	}

	/**
	 * direction goes straight to addRule(int), which sets that verb to true. It therefore needs a
	 * verb that takes no anchor view, such as ALIGN_PARENT_LEFT or ALIGN_PARENT_RIGHT.
	 */
	public void setSearch(int direction){

		searchIcon = new ImageView(context);
		RelativeLayout.LayoutParams searchIconParams = new RelativeLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));

		searchIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		searchIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchIconParams.addRule(direction);
		searchIcon.setImageResource(R.mipmap.btn_search);
		addView(searchIcon, searchIconParams);
	}

	/**
	 * Adds an edit icon placed like setSearch. For the right edge only, it also adds a text button
	 * beside the icon.
	 */
	public void setPushEdit(int direction){

		editIcon = new ImageView(context);
		RelativeLayout.LayoutParams penButtonParams = new RelativeLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));

		penButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		penButtonParams.addRule(direction);
		editIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));


		editIcon.setImageResource(R.mipmap.icon_edit_bigpen);
		addView(editIcon, penButtonParams);

		// Any other direction, such as ALIGN_PARENT_LEFT, adds only the icon and leaves rightText
		// unchanged.
		if(RelativeLayout.ALIGN_PARENT_RIGHT == direction) {
			rightText = new TextView(context);
			RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// The right margin is the icon's 45-unit width plus 5dp, so the text ends just left of
			// the edit icon. With SCALE 3 that is 135 px plus 5dp.
			rightTextParams.setMargins(0, 0, ((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45)) + DeviceUtils.dpToPx(5, context), 0);
			rightText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context));
			rightText.setBackgroundResource(R.drawable.bg_button_blue);
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			rightText.setTextColor(Color.parseColor("#FF8CADCD"));  //藍色
			// The tag is the String "false", not a Boolean, so code that reads it through getTag()
			// gets a String back.
			rightText.setTag("false");
			rightText.setText("預編");
			addView(rightText, rightTextParams);
		}
	}

	/**
	 * Adds a text button at the right edge with a 5dp margin and white text on the white-button
	 * drawable. Each call creates another view and repoints rightText to it.
	 */
	public void setRightButton(String text) {
		rightText = new TextView(context);
		RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightTextParams.setMargins(0, 0, DeviceUtils.dpToPx(5, context), 0);
		rightText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context));
		rightText.setBackgroundResource(R.drawable.bg_button_white);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		rightText.setTextColor(Color.WHITE);
		rightText.setText(text);
		addView(rightText, rightTextParams);
	}

	/**
	 * Has no horizontal rule, so it sits at the left edge with a 10dp margin, the same edge as
	 * backIcon. It is created GONE, so the caller must make it visible.
	 */
	public void addCancelButton() {
		cancelText = new TextView(context);
		RelativeLayout.LayoutParams cancelTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelTextParams.setMargins(DeviceUtils.dpToPx(10, context), 0, 0, 0);
		cancelText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(3, context));
		cancelText.setBackgroundResource(R.drawable.bg_button_white2);
		cancelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// The text colour uses bg_title, the same resource initLayout uses for the bar background.
		cancelText.setTextColor(ContextCompat.getColor(context, R.color.bg_title));
		cancelText.setText("取消");
		cancelText.setVisibility(View.GONE);
		addView(cancelText, cancelTextParams);
	}

	/**
	 * Mirrors addCancelButton on the right edge with a 10dp right margin, and also starts GONE.
	 */
	public void addDoneButton() {
		doneText = new TextView(context);
		RelativeLayout.LayoutParams doneTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		doneTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		doneTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		doneTextParams.setMargins(0, 0, DeviceUtils.dpToPx(10, context), 0);
		doneText.setBackgroundResource(R.drawable.bg_button_white2);
		doneText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(3, context));
		doneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		doneText.setTextColor(ContextCompat.getColor(context, R.color.bg_title));
		doneText.setText("完成");
		doneText.setVisibility(View.GONE);
		addView(doneText, doneTextParams);
	}

	/**
	 * Builds two horizontal groups. The first has no horizontal rule, so it lands at the left
	 * edge, and holds the add and list icons. The second is right-aligned and holds the filter
	 * icon and a text button. Each icon is a 45-unit square with 10-unit padding and a 10-unit gap
	 * after it.
	 */
	public void addRightSection() {
		LinearLayout leftSide = new LinearLayout(context);
		RelativeLayout.LayoutParams leftSideParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftSideParams.addRule(RelativeLayout.CENTER_VERTICAL);
		leftSide.setOrientation(LinearLayout.HORIZONTAL);
		leftSide.setGravity(Gravity.CENTER_VERTICAL);
		addIcon = new ImageView(context);
		LinearLayout.LayoutParams addIconParams = new LinearLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		addIconParams.setMargins(0, 0, (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), 0);
		addIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		addIcon.setImageResource(R.mipmap.icon_add);
		leftSide.addView(addIcon, addIconParams);
		listIcon = new ImageView(context);

		LinearLayout.LayoutParams listIconParams = new LinearLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		listIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		listIcon.setImageResource(R.mipmap.ico_trend_list3);
		// getTag() on listIcon returns Integer 2 until the tag is replaced; filterIcon starts with
		// Integer 0.
		listIcon.setTag(Integer.valueOf(2));
		leftSide.addView(listIcon, listIconParams);
		addView(leftSide, leftSideParams);

		LinearLayout rightSide = new LinearLayout(context);
		RelativeLayout.LayoutParams rightSideParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightSideParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightSide.setOrientation(LinearLayout.HORIZONTAL);
		rightSide.setGravity(Gravity.CENTER_VERTICAL);
		filterIcon = new ImageView(context);
		LinearLayout.LayoutParams filterIconParams = new LinearLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		filterIconParams.setMargins(0, 0, (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), 0);
		filterIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		filterIcon.setImageResource(R.mipmap.icon_filter_off);
		// The filter icon starts with the off image and tag 0, so this image and tag are its
		// initial state.
		filterIcon.setTag(Integer.valueOf(0));
		rightSide.addView(filterIcon, filterIconParams);
		recordText = new TextView(context);
		LinearLayout.LayoutParams recordTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		recordTextParams.setMargins(0, 0, DeviceUtils.dpToPx(5, context), 0);
		recordText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(5, context));
		recordText.setBackgroundResource(R.drawable.bg_button_white);
		recordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		recordText.setTextColor(Color.parseColor("#FFFFFFFF"));
		recordText.setText("紀錄");
		rightSide.addView(recordText, recordTextParams);
		addView(rightSide, rightSideParams);
	}

	/**
	 * Uses the same image as addAddIcon but sits at the right edge and is stored in its own field,
	 * addItemIcon. It can therefore coexist with addIcon without overwriting it.
	 */
	public void addEndAddIcon() {
		addItemIcon = new ImageView(context);
		RelativeLayout.LayoutParams addIconParams = new RelativeLayout.LayoutParams((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		addIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addItemIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		addItemIcon.setImageResource(R.mipmap.icon_add);
		addView(addItemIcon, addIconParams);
	}

	/**
	 * Sits at the left edge because it has no horizontal rule. It replaces the addIcon reference
	 * if addRightSection already ran.
	 */
	public void addAddIcon() {
		addIcon = new ImageView(context);
		RelativeLayout.LayoutParams addIconParams = new RelativeLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 45));
		addIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addIcon.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10),
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 10));
		addIcon.setImageResource(R.mipmap.icon_add);
		addView(addIcon, addIconParams);
	}

	/**
	 * RelativeLayout draws children in the order they were added, so the title block draws over
	 * the back icon and the trend button draws over both. This must run before any code reads
	 * backIcon, leftArrow, titleText, tagView, rightArrow or trendButton, which stay null until
	 * then.
	 */
	public void initLayout() {
		this.setBackgroundResource(R.color.bg_title);
		addBackButton();
		buildTitleSection();
		addTrendButton();
	}

	/**
	 * The image is set as the button's background, so it is stretched to fill the 30-unit square.
	 * The button sits 5 units in from the right edge and starts GONE.
	 */
	private void addTrendButton() {
		trendButton = new Button(context);
		RelativeLayout.LayoutParams listIconParams = new RelativeLayout.LayoutParams(
				(int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 30), (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 30));
		listIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		listIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		listIconParams.setMargins(0, 0, (int) (preferences.getFloat(PreferenceKeys.SCALE, 0) * 5), 0);
		addView(trendButton, listIconParams);
		trendButton.setBackgroundResource(R.mipmap.ico_trend_list3);
		trendButton.setVisibility(GONE);
	}
}
