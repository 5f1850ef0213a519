package com.project.object.textview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks the text size, between minTextSize and the default size, until the text fits inside the
 * view's padded area.
 */
public class AutoResizeTextView extends TextView {
	private interface SizeChecker {
		/**
		 * This method will be called during every iteration of resize
		 * operation. The goal is to read the area 'r' given as a parameter and
		 * return if the text drawn can fit in it using 'targetTextSize' as the
		 * text size.
		 * 
		 * @param targetTextSize the text size that we should check against.
		 * @param r the text area boundaries.
		 * 
		 * @return < 0 if the text is too small, 0 if it fits perfectly and >0
		 *         if it's too large.
		 */
		int fitsAt(int targetTextSize, RectF r);
	}

	private RectF availableArea;
	private SparseIntArray sizeCache;
	private TextPaint textPaint;
	private RectF textBounds = new RectF();

	private int layoutWidth;
	private int maxLineCount;

	private boolean ready;
	private boolean autoResizeEnabled = true;
	private boolean useCache = false;

	private float defaultTextSize;
	private float minTextSize = 20.0f;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** Resize the text size with default width and height */
	private void resizeText(String text) {
		// ready only becomes true at the end of init, so any call made while the TextView
		// constructor runs, before the fields exist, returns here.
		if (!ready || !autoResizeEnabled)
			return;

		// Sizes are searched as whole pixels from minTextSize up to one below defaultTextSize.
		int startSize = (int) minTextSize;
		int height = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		availableArea.right = layoutWidth;
		availableArea.bottom = height;

		// Calls the super px overload so the overridden setTextSize does not overwrite
		// defaultTextSize or start another resize.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findBestSize(startSize, (int) defaultTextSize, sizeChecker, availableArea));
	}

	private final SizeChecker sizeChecker = new SizeChecker() {
		@SuppressWarnings("deprecation")
		@TargetApi(16)
		@Override
		public int fitsAt(int textSize, RectF r) {
			// Measures on a copy of the paint, so the view's own paint is untouched while sizes
			// are tried.
			textPaint.setTextSize(textSize);
			String text = getText().toString();

			// A single line is one font spacing high and as wide as the unwrapped text.
			if (getMaxLines() == 1) {
				textBounds.bottom = textPaint.getFontSpacing();
				textBounds.right = textPaint.measureText(text);
			}
			else {
				StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

				// -1 means no line limit.
				if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines())
					return 1;

				textBounds.bottom = layout.getHeight();
				int maxWidth = -1;
				for (int i = 0; i < layout.getLineCount(); i++) {
					if (maxWidth < layout.getLineWidth(i))
						maxWidth = (int) layout.getLineWidth(i);
				}
				textBounds.right = maxWidth;
			}

			// The area's left and top stay 0, so with both rectangles at the origin contains
			// compares sizes only.
			textBounds.offsetTo(0, 0);
			// Only -1 or 1 is returned, so the search never stops early and runs until its bounds
			// cross.
			if (r.contains(textBounds))
				return -1;
			return 1;
		}
	};

	/**
	 * Binary search over start to end - 1; for start 20 and end 60 the first size tried is 39.
	 */
	private static int binarySearchSize(int start, int end, SizeChecker sizeChecker, RectF availableSpace) {
		int lastBest = start;
		int lo = start;
		int hi = end - 1;
		int mid;
		while (lo <= hi) {
			// The unsigned shift halves the sum without int overflow.
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeChecker.fitsAt(mid, availableSpace);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			}
			else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			}
			else
				return mid;
			// else midValCmp == 0 means that this is the perfect size.
		}
		return lastBest;
	}

	/**
	 * The cache is keyed by text length only, so texts of the same length share one size.
	 */
	private int findBestSize(int start, int end, SizeChecker sizeChecker, RectF availableSpace) {
		if (!useCache)
			return binarySearchSize(start, end, sizeChecker, availableSpace);

		String text = getText().toString();
		int length = (text == null) ? 0 : text.length();

		int best = sizeCache.get(length);
		// SparseIntArray returns 0 for a missing key, so 0 means not cached.
		if (best != 0)
			return best;

		best = binarySearchSize(start, end, sizeChecker, availableSpace);
		sizeCache.put(length, best);
		return best;
	}

	private void init() {
		textPaint = new TextPaint(getPaint());
		defaultTextSize = getTextSize();
		availableArea = new RectF();
		sizeCache = new SparseIntArray();

		// 0 is never kept; an unset limit becomes -1, unlimited.
		if (maxLineCount == 0)
			maxLineCount = -1;
		ready = true; // Finished set up
	}

	private void refreshSize() {
		resizeText(getText().toString());
	}

	/**
	 * Returns the maximum line count used for fitting, or -1 when unlimited.
	 */
	@Override
	public int getMaxLines() {
		return maxLineCount;
	}

	/**
	 * By default no cache is used for the text size. If you set this to true,
	 * computed text sizes will be cached by text length.
	 * 
	 * Because the sizes are bound to be different when the boundaries change
	 * the cache will be cleared whenever the boundaries (or size) of the
	 * TextView changes. The cache will also be cleared when this setting
	 * changes.
	 */
	public void setUseCache(boolean value) {
		useCache = value;
		sizeCache.clear();
		resizeText(getText().toString());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cleared on every call, even when the size did not change.
		sizeCache.clear();
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != oldw || h != oldh)
			refreshSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		refreshSize();
	}

	/**
	 * Sets if the Text Auto Resizing is enabled
	 */
	public void setAutoResizeEnable(boolean autoResize) {
		autoResizeEnabled = autoResize;
	}

	/**
	 * @see android.widget.TextView#setLineSpacing(float, float)
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// Stored for the StaticLayout built in fitsAt.
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		maxLineCount = lines;
		refreshSize();
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		maxLineCount = maxLines;
		refreshSize();
	}

	/**
	 * Set the lower text size limit and refit the text
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		refreshSize();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLineCount = 1;
		refreshSize();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		maxLineCount = singleLine ? 1 : -1;
		refreshSize();
	}

	@Override
	public void setText(final CharSequence text, BufferType type) {
		super.setText(text, type);
		// A null text skips the resize.
		if (text == null)
			return;
		resizeText(text.toString());
	}

	/**
	 * Set the default text size to the given value, then adjust to fit.
	 * 
	 * @param size the new default text size, in pixels.
	 */
	@Override
	public void setTextSize(float size) {
		// The value is taken as pixels, unlike TextView's one-argument overload.
		defaultTextSize = size;
		sizeCache.clear();
		resizeText(getText().toString());
	}

	/**
	 * Set the default text size to a given unit and value. See
	 * {@link android.util.TypedValue} for the possible dimension units.
	 * 
	 * @param unit The desired dimension unit.
	 * @param size The desired size in the given units.
	 */
	@Override
	public void setTextSize(int unit, float size) {
		final Context context = getContext();
		final Resources r;

		if (context == null)
			r = Resources.getSystem();
		else
			r = context.getResources();

		// Converted to pixels so the search works in a single unit.
		defaultTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		sizeCache.clear();
		resizeText(getText().toString());
	}
}
