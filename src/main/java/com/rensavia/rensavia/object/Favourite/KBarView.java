/*
 * Draws one candlestick for a single price record: a vertical line from the high price to the low
 * price and a body between the open and close prices. setItemStockData stores an RFStockPrice and
 * requests a redraw. onDraw picks a paint from the close-versus-open direction and maps each price
 * to a y pixel with priceToY, using the size saved in onMeasure. All prices are strings, parsed as
 * floats on every draw.
 */
package com.rensavia.rensavia.object.Favourite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.metrics.ViewMetrics;
import com.talrevex.starwave_meta.params.RFStockPrice;

/**
 * 绘制k线图
 */
public class KBarView extends BaseRelativeLayout {
    /**
     * Fill paints for rising, falling and unchanged candles; all three share anti-aliasing,
     * dithering and a 3px stroke.
     */
    private Paint upPaint;
    private Paint downPaint;
    private Paint flatPaint;
    /**
     * Pixel size saved by onMeasure; it stays 0 until the first measure.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    protected RFStockPrice stockPrice;


    public KBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 将价格换算为y坐标
     *
     * @return
     */
    private float priceToY(String value) {
        // The mapping is linear: the high price lands at 0 and the low price at viewHeight. With
        // height 100, high 12 and low 10, the scale is 100/(10-12) = -50, and a price of 11 gives
        // 100 - |-50 × 1| = 50.
        try {
            float[] arrMaxMin = new float[]{Float.valueOf(stockPrice.maxPrice), Float.valueOf(stockPrice.minPrice)};
            //当前价
            float v = Float.valueOf(value);

            //每单位价格对应的像素 = 高度/(最低价-最高价)
            Float barHeight = viewHeight / (arrMaxMin[1] - arrMaxMin[0]);
            // When high equals low the divisor is 0 and the scale is infinite, so the price is
            // placed at mid height.
            if (barHeight.isInfinite()) return viewHeight / 2f;
            else {
                return viewHeight - Math.abs((barHeight * (v - arrMaxMin[1])));
            }
        } catch (Exception e) {
            // A price that fails to parse maps to y = 0, the top edge.
            e.printStackTrace();
            return 0;
        }
    }


    private void initView() {
        // Transparent so only the candle itself is visible.
        setBackgroundColor(Color.TRANSPARENT);
        initPaints();
    }


    private void initPaints() {
        upPaint = new Paint();
        upPaint.setAntiAlias(true);         //抗锯齿
        upPaint.setDither(true);            //防抖动
        upPaint.setStyle(Paint.Style.FILL);
        upPaint.setColor(Color.RED);
        upPaint.setStrokeWidth(3f);


        downPaint = new Paint();
        downPaint.setAntiAlias(true);         //抗锯齿
        downPaint.setDither(true);            //防抖动
        downPaint.setStyle(Paint.Style.FILL);
        downPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
        downPaint.setStrokeWidth(3f);

        flatPaint = new Paint();
        flatPaint.setAntiAlias(true);         //抗锯齿
        flatPaint.setDither(true);            //防抖动
        flatPaint.setStyle(Paint.Style.FILL);
        flatPaint.setColor(Color.WHITE);
        flatPaint.setStrokeWidth(3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn without data, without an opening price, or when totalAmount is the
        // string "0".
        if (null == stockPrice || null == stockPrice.openingPrice ||
                "0".equals(stockPrice.totalAmount)
        ) return;

        try {
            //开盘价
            float openPrice = Float.valueOf(stockPrice.openingPrice);
            //最高价
            float maxPrice = Float.valueOf(stockPrice.maxPrice);
            //最低价
            float minPrice = Float.valueOf(stockPrice.minPrice);
            //收盘价
            float closePrice = Float.valueOf(stockPrice.price);


            Paint paint;
            //上涨为红色，下跌为price_fallen2，持平为白色
            if (closePrice > openPrice) {
                paint = upPaint;
            } else if (openPrice > closePrice) {
                paint = downPaint;
            } else {
                paint = flatPaint;
            }

            //绘制柱状体 left top right bottom paint
            float startX = viewWidth / 3;
            // The body spans the middle third of the width. Both ends use integer division before
            // conversion, so a width of 100 gives 33 to 66.
            float endX = viewWidth * 2 / 3;
            // Open and close are mapped separately, so the higher price gets the smaller y.
            float openY = priceToY(stockPrice.openingPrice);
            float closeY = priceToY(stockPrice.price);

            //画垂直线
            canvas.drawLine(viewWidth / 2, priceToY(stockPrice.maxPrice), viewWidth / 2, priceToY(stockPrice.minPrice), paint);


            // drawRect takes the top edge first, so the smaller y goes first. Equal open and close
            // draw a flat line across the body width instead.
            if (openY > closeY) {
                canvas.drawRect(startX, closeY, endX, openY, paint);
            } else if (openY < closeY) {
                canvas.drawRect(startX, openY, endX, closeY, paint);
            } else {
                canvas.drawLine(startX, openY, endX, closeY, paint);
            }

        } catch (Exception e) {
            // A parse failure here skips the rest of the drawing for this frame.
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width and height come from the measure specs through ViewMetrics and are cached for
        // onDraw.
        viewWidth = ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
        viewHeight = ViewMetrics.resolveMeasureSize(heightMeasureSpec);
    }


    /**
     * Copies seven price fields into a new RFStockPrice. A null itemSocket throws inside the try
     * and leaves null, which onDraw treats as no data.
     */
    public void setItemStockData(ItemSocket itemSocket) {
        RFStockPrice stockPrice = null;
        try {
            stockPrice = new RFStockPrice();
            stockPrice.openingPrice = itemSocket.openingPrice;
            stockPrice.maxPrice = itemSocket.maxPrice;
            stockPrice.minPrice = itemSocket.minPrice;
            stockPrice.price = itemSocket.price;
            stockPrice.bullBearSell = itemSocket.bullBearSell;
            stockPrice.bullBearBuy = itemSocket.bullBearBuy;
            stockPrice.totalAmount = itemSocket.totalAmount;
        } catch (Exception e) {
            stockPrice = null;
        }
        setItemStockData(stockPrice);
    }

    public void setItemStockData(RFStockPrice stockPrice) {
        this.stockPrice = stockPrice;
        // postInvalidate allows this call from any thread; the new data is read on the next
        // onDraw.
        this.postInvalidate();
    }
}
