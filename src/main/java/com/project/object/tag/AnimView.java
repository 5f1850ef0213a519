/*
 * Draws a horizontal row of tags on a canvas, with a rounded frame around the selected one.
 * updateLayout runs from setTagItems and from each onMeasure once items exist. It takes heights
 * from the first tag's text, then either splits the content width into equal slots or packs tags
 * to their text width, and in the packed case that also sets the view's width. A tap inside a
 * frame asks the listener, and if it accepts, onDraw slides the frame toward the new tag step by
 * step, redrawing every 10 ms until it arrives.
 */
package com.project.object.tag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class AnimView extends View {

    private Context context;

    private int itemSpacing;//标签间隔
    private int topPadding, bottomPadding;  //内边距

    private TextPaint textPaint;//文字画笔
    private TextPaint selectedTextPaint;//选中项文字画笔
    private Paint framePaint; //框框画笔

    private int itemHeight; //每一项的高度
    private int contentWidth; //内容宽度
    private int contentHeight; //内容高度

    private String[] tagItems; //项目内容数组

    /**
     * Both arrays are keyed by tag index, and onDraw and onTouchEvent treat the same index in each
     * as the same tag.
     */
    private SparseArray<RectF> tagRects = new SparseArray<>();//项目区域
    private SparseArray<RectF> frameRects = new SparseArray<>();//选中框框区域

    /**
     * Starts at 0, so the first tag is framed until a tap is accepted.
     */
    private int selectedIndex;
    private float touchDownX;
    private OnTagSelectListener onItemSelectListener;

    private boolean animating = false;
    private boolean animForward;
    /**
     * Current left and right edges of the frame during a slide; the frame keeps the old tag's
     * width until the slide ends.
     */
    private float animLeft;
    private float animRight;
    private float animStep;
    /**
     * A slide lasts animDuration / 10 draws, so 200 gives 20 steps, matching the 10 ms redraw
     * delay in onDraw.
     */
    private int animDuration = 200;//ms


    private int startMargin, endMargin;//两边到第一个项目与最后一个项目的间隔
    private int tagTextSizeDp = 20;//文字大小(dp)
    private boolean fullWidth = false;//项目按父控件填充宽度还是包裹宽度

    public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Keeps onDraw running for this view.
        setWillNotDraw(false);
        startMargin = TagUtils.dpToPx(this.context, 15);
        endMargin = TagUtils.dpToPx(this.context, 15);
        topPadding = TagUtils.dpToPx(this.context, 5.0f);
        bottomPadding = TagUtils.dpToPx(this.context, 5.0f);
        itemSpacing = TagUtils.dpToPx(this.context, 20.0f);

        framePaint = new Paint();
        framePaint.setColor(Color.RED);
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(TagUtils.dpToPx(this.context, 1.0f));

        textPaint = new TextPaint();
        // Text size is given in pixels, converted from tagTextSizeDp.
        textPaint.setTextSize(TagUtils.dpToPx(this.context, this.tagTextSizeDp));
        textPaint.setColor(Color.BLACK);


        selectedTextPaint = new TextPaint();
        selectedTextPaint.setTextSize(TagUtils.dpToPx(this.context, this.tagTextSizeDp));
        selectedTextPaint.setColor(Color.BLACK);
    }

    /**
     * 控制View高度
     *
     * @param heightMeasureSpec heightMeasureSpec
     */
    private int measureHeight(int heightMeasureSpec) {
        // EXACTLY returns the given size, AT_MOST caps it at 100 px, and UNSPECIFIED gives 100.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(100, size);
        }
        return 100;
    }

    /**
     * 控制View宽度
     *
     * @param widthMeasureSpec widthMeasureSpec
     */
    private int measureWidth(int widthMeasureSpec) {
        // Same rule as measureHeight: the exact size, the size capped at 100 px, or 100.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(100, size);
        }
        return 100;
    }

    /**
     * 将宽度平均分配给每一个项目，以及他们的选中项目区域(等分宽度)
     */
    private void layoutEqualWidthTags() {
        // Each slot is contentWidth / n wide (integer division), so 900 px over 4 tags gives 225
        // px slots starting at startMargin; each later slot starts at the previous frame's right
        // edge, so frameRects must be filled in index order. With tagSpacing at 0 the frame is
        // itemHeight tall and centred on contentHeight / 2.
        for (int index = 0; index < tagItems.length; index++) {
            //项目区域
            RectF rectTag = null;
            int tagSpacing = 0;
            if (index == 0) {
                rectTag = new RectF(startMargin,
                        contentHeight / 2 - (itemHeight + tagSpacing) / 2,
                        startMargin + contentWidth / tagItems.length,
                        contentHeight / 2 + (itemHeight - tagSpacing) / 2);
            } else {
                RectF lastRect = frameRects.get(index - 1);
                rectTag = new RectF(lastRect.right,
                        contentHeight / 2 - (itemHeight + tagSpacing) / 2,
                        contentWidth / tagItems.length + lastRect.right,
                        contentHeight / 2 + (itemHeight - tagSpacing) / 2);
            }

            //文字显示区域
            float tagMidWidth = (rectTag.right - rectTag.left) / 2 + rectTag.left;
            // Text is centred on the slot's midpoint: a 60 px word in a slot from 15 to 240 has
            // midpoint 127.5 and spans 97.5 to 157.5, with its baseline at itemHeight.
            RectF rectText = new RectF(tagMidWidth - TagUtils.measureTextBounds(tagItems[index], TagUtils.dpToPx(context, tagTextSizeDp))[0] / 2,
                    0,
                    tagMidWidth + TagUtils.measureTextBounds(tagItems[index], TagUtils.dpToPx(context, tagTextSizeDp))[0] / 2,
                    itemHeight);
            tagRects.put(index, rectText);
            frameRects.put(index, rectTag);
        }
    }

    /**
     * 按文字宽度为每一个项目分配区域，以及他们的选中项目区域(包裹宽度)
     */
    private void layoutWrapTags() {
        // Text rects are packed end to end from startMargin: each is the text width plus
        // itemSpacing, or plus endMargin for the last tag. A single tag takes the first branch
        // here but the last-tag branch below.
        for (int index = 0; index < tagItems.length; index++) {
            //文字显示区域
            RectF rectText = null;
            if (index == 0) {
                rectText = new RectF(startMargin,
                        0,
                        startMargin + TagUtils.measureTextBounds(tagItems[index], TagUtils.dpToPx(context, tagTextSizeDp))[0] + itemSpacing,
                        itemHeight);
            } else if (index == tagItems.length - 1) {
                RectF lastRect = tagRects.get(index - 1);
                rectText = new RectF(lastRect.right,
                        0,
                        lastRect.right + TagUtils.measureTextBounds(tagItems[index], TagUtils.dpToPx(context, tagTextSizeDp))[0] + endMargin,
                        itemHeight);
            } else {
                RectF lastRect = tagRects.get(index - 1);
                rectText = new RectF(lastRect.right,
                        0,
                        lastRect.right + TagUtils.measureTextBounds(tagItems[index], TagUtils.dpToPx(context, tagTextSizeDp))[0] + itemSpacing,
                        itemHeight);
            }
            // The frame moves startMargin / 2 to the left and gives up itemSpacing / 2 (endMargin
            // / 2 for the last tag) on the right. At density 2, startMargin is 30 and itemSpacing
            // 40, so a 100 px word spanning 30 to 170 gets a frame from 15 to 150, centred on
            // contentHeight / 2.
            RectF rectTag = null;
            if (index == tagItems.length - 1) {
                //文字显示区域 + 标题之间的间隔 - 间隔 / 2
                rectTag = new RectF(rectText.left - startMargin / 2,
                        contentHeight / 2 - (rectText.bottom - rectText.top) / 2,
                        rectText.right - endMargin / 2,
                        contentHeight / 2 + (rectText.bottom - rectText.top) / 2);
            } else {
                //文字显示区域 + 标题之间的间隔 - 间隔 / 2
                rectTag = new RectF(rectText.left - startMargin / 2,
                        contentHeight / 2 - (rectText.bottom - rectText.top) / 2,
                        rectText.right - itemSpacing / 2,
                        contentHeight / 2 + (rectText.bottom - rectText.top) / 2);
            }
            tagRects.put(index, rectText);
            frameRects.put(index, rectTag);
        }
    }


    /**
     * 计算文字宽度，项目高度等数值，缓存数值
     */
    private void updateLayout() {
        // Reads tagItems[0], so the array needs at least one tag. fontMetrics.top is negative, so
        // subtracting it adds the ascent: paddingTop 0, text height 30, top -40 and paddings 10 +
        // 10 give 90, and itemHeight becomes 45 + 15 = 60. This replaces the height set in
        // onMeasure.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        contentHeight = getPaddingTop() + TagUtils.measureTextBounds(tagItems[0], TagUtils.dpToPx(context, tagTextSizeDp))[1] - (int) fontMetrics.top + topPadding + bottomPadding;
        itemHeight = contentHeight / 2 + TagUtils.measureTextBounds(tagItems[0], TagUtils.dpToPx(context, tagTextSizeDp))[1] / 2;

        //分配内容区域宽高
        if (fullWidth) {
            layoutEqualWidthTags();
        } else {
            layoutWrapTags();
        }

        //如果不占满全屏，设置宽度
        if (!fullWidth) {
            RectF r = tagRects.get(tagRects.size() - 1);
            contentWidth = (int) r.right;
            if (getLayoutParams() != null) {
                getLayoutParams().width = contentWidth;
            }
        }
        if (getLayoutParams() != null) {
            getLayoutParams().height = contentHeight;
            requestLayout();
        }
    }

    /**
     * onDraw时可以根据选中项目以及动画情况绘制文字和选中边框,控制动画步骤
     *
     * @param canvas canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画文字
        for (int index = 0; index < tagRects.size(); index++) {
            RectF rectText = tagRects.get(index);
            if (index == selectedIndex) {
                canvas.drawText(tagItems[index], rectText.left, rectText.bottom, selectedTextPaint);
            } else {
                canvas.drawText(tagItems[index], rectText.left, rectText.bottom, textPaint);
            }
        }

        //画选中框框
        RectF frameRect = frameRects.get(selectedIndex);
        if (frameRect == null) {
            return;
        }

        //进行动画显示
        if (animating) {
            if (animForward) {
                if (animLeft < frameRect.left) {
                    animLeft += animStep;
                    animRight += animStep;
                    RectF rect = new RectF(animLeft, frameRect.top, animRight, frameRect.bottom);
                    canvas.drawRoundRect(rect, TagUtils.dpToPx(context, 3f), TagUtils.dpToPx(context, 3f), framePaint);
                } else {
                    animating = false;
                }
            } else {
                if (animLeft > frameRect.left) {
                    animLeft -= animStep;
                    animRight -= animStep;
                    RectF rect = new RectF(animLeft, frameRect.top, animRight, frameRect.bottom);
                    canvas.drawRoundRect(rect, TagUtils.dpToPx(context, 3f), TagUtils.dpToPx(context, 3f), framePaint);
                } else {
                    animating = false;
                }
            }
            postInvalidateDelayed(10);
        } else {
            canvas.drawRoundRect(frameRect, TagUtils.dpToPx(context, 3f), TagUtils.dpToPx(context, 3f), framePaint);
        }
    }

    /**
     * 根据测量规格计算宽高并更新布局
     *
     * @param widthMeasureSpec widthMeasureSpec
     * @param heightMeasureSpec heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The full width is taken once from the measured width minus both margins and kept while
        // non-zero; setFull(true) clears it so it is taken again.
        if (fullWidth) {
            if (contentWidth == 0) {
                contentWidth = measureWidth(widthMeasureSpec) - startMargin - endMargin;
            }
        }
        contentHeight = measureHeight(heightMeasureSpec);
        if (tagItems != null) {
            updateLayout();
        }
    }

    /**
     * 根据点击的区域，判断选中项目
     *
     * @param event event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // DOWN records x and consumes the gesture, and MOVE returns false. UP counts as a tap only
        // if x has drifted less than 10 px since DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = x;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (Math.abs(touchDownX - x) < 10.0f) {
                for (int i = 0; i < frameRects.size(); i++) {
                    RectF rect = frameRects.get(i);
                    // The edges are strict, so a tap exactly on a frame's border selects nothing.
                    // If the listener returns false, the selection and frame stay as they are.
                    if (rect.left < x && rect.top < y && rect.right > x && rect.bottom > y) {
                        if (onItemSelectListener != null && onItemSelectListener.onSelect(i)) {
                            animating = true;
                            RectF selectRect = frameRects.get(selectedIndex);
                            animLeft = selectRect.left;
                            animRight = selectRect.right;
                            if (i > selectedIndex) {
                                animForward = true;
                                // animDuration / 10 is integer division, giving 20: a jump from
                                // left 15 to left 255 moves 12 px per draw. Tapping the tag that
                                // is already selected takes the else branch with a step of 0, and
                                // the slide ends on the next draw.
                                animStep = (rect.left - animLeft) / (animDuration / 10);
                            } else {
                                animForward = false;
                                animStep = (animLeft - rect.left) / (animDuration / 10);
                            }
                            selectedIndex = i;
                            postInvalidate();
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setFrameColor(int frameColor) {
        framePaint.setColor(frameColor);
        postInvalidate();
    }

    /**
     * Invalidates, and on a switch to full width clears the content width so the next measure
     * takes it again. Slots are recomputed on the next measure or the next setTagItems.
     */
    public void setFull(boolean full) {
        if (full && !fullWidth) {
            contentWidth = 0;
        }
        fullWidth = full;
        postInvalidate();
    }

    public void setOnItemSelectListener(OnTagSelectListener onTagsLayoutSelect) {
        this.onItemSelectListener = onTagsLayoutSelect;
    }

    public void setSelectTextColor(int selectColor) {
        selectedTextPaint.setColor(selectColor);
        postInvalidate();
    }

    /**
     * A null array is ignored. Otherwise the old rects are cleared and the layout is rebuilt at
     * once, not on the next measure.
     */
    public void setTagItems(String[] tagItems) {
        if (null != tagItems) {
            this.tagItems = tagItems;
            tagRects.clear();
            frameRects.clear();
            updateLayout();
        }
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
        postInvalidate();
    }

    /**
     * Returning true accepts the tap, which moves the selection and starts the slide.
     */
    public interface OnTagSelectListener {
        boolean onSelect(int position);//点击回调
    }
}
