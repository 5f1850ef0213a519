/*
 * Stand-in for the native PritalioView chart renderer (libmarboapp), which can't be had here:
 * keeps what it is given and draws it plainly.
 *
 * Every setter only records its arguments; none of them changes the plain drawing except the
 * chart colours (indices 0, 1, 2 colour the three report bands, index 0 also the price line) and
 * the first icon set (drawn before each band label). Report texts and chart data are the Gson form of an
 * ItemOwlData table ({"Title":[...],"Data":[[...],...]}): each report row is drawn as a bar of its
 * last cell, labelled by its first; the chart's "收盤價" (close) column is drawn as a line.
 */
package com.talrevex.pritalio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class PritalioView extends View {

    private static final Set<PritalioView> LIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<PritalioView, Boolean>()));
    private static volatile boolean activityPaused = false;

    private static final String[] BAND_NAMES = {"incomes", "seasons", "dividends"};
    private static final int[] BAND_DEFAULTS = {Color.GREEN, Color.RED, Color.CYAN};

    // Kept as given; only the colours and icons affect the drawing.
    private int displayOptions, chartTypes, costTypes, autoCrossLineType, detailListType;
    private final int[] dateFormat = new int[2];
    private final int[] maGroupTypes = new int[4];
    private final int[] trendTimeSpan = new int[3];
    private boolean trendAutoYScale;
    private float trendYScale;
    private int[] chartSlotTypes = new int[0];
    private final SparseIntArray chartColors = new SparseIntArray();
    private final SparseIntArray maColors = new SparseIntArray();
    private final SparseIntArray costColors = new SparseIntArray();
    private final SparseIntArray columnRemap = new SparseIntArray();
    private final List<int[]> costFillColors = new ArrayList<int[]>();
    private final SparseArray<int[]> bubbleStyles = new SparseArray<int[]>();
    private final SparseArray<String> iconNames = new SparseArray<String>();
    private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();

    // Data as given, plus what the drawing reads from it.
    private String chartJson = "";
    private boolean memoryChart;
    private float[] closes = new float[0];
    private final String[] reportTexts = {"", "", ""};
    private final List<List<String>> reportLabels = new ArrayList<List<String>>();
    private final List<float[]> reportValues = new ArrayList<float[]>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PritalioView(Context context) {
        super(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics()));
        LIVE.add(this);
    }

    // Static, so they reach every live instance: pause is only recorded, resume redraws them all.
    public static void OnActivityPause() { activityPaused = true; }

    public static void OnActivityResume() {
        activityPaused = false;
        synchronized (LIVE) {
            for (PritalioView v : LIVE) v.postInvalidate();
        }
    }

    public void onResume() { invalidate(); }

    public void SetDisplayOptions(int options) { displayOptions = options; }
    public void SetChartTypes(int types) { chartTypes = types; }
    public void SetCostTypes(int types) { costTypes = types; }
    public void SetAutoCrossLineType(int type) { autoCrossLineType = type; }
    public void SetDetailListType(int type) { detailListType = type; }
    public void SetDisplayDateFormat(int a, int b) { dateFormat[0] = a; dateFormat[1] = b; }
    public void SetMAGroupTypes(int a, int b, int c, int d) {
        maGroupTypes[0] = a; maGroupTypes[1] = b; maGroupTypes[2] = c; maGroupTypes[3] = d;
    }
    public void SetTrendAutoYScale(boolean auto, float scale) { trendAutoYScale = auto; trendYScale = scale; }
    public void SetTrendTimeSpan(int a, int b, int c) { trendTimeSpan[0] = a; trendTimeSpan[1] = b; trendTimeSpan[2] = c; }
    public void SetChartSlotTypes(int[] types) { chartSlotTypes = types == null ? new int[0] : types.clone(); }
    public void SetChartColor(int index, int color) { chartColors.put(index, color); invalidate(); }
    public void SetMAColor(int index, int color) { maColors.put(index, color); }
    public void SetCostColor(int index, int color) { costColors.put(index, color); }
    public void RemapChartColumnIndex(int column, int source) { columnRemap.put(column, source); }
    public void SetCostFillColor(int a, int b, int c, int color) { costFillColors.add(new int[] {a, b, c, color}); }
    public void SetBubbleStyle(int index, int color, int style) { bubbleStyles.put(index, new int[] {color, style}); }

    public void SetIconStyle(int index, String assetName, float scale, int type) {
        iconNames.put(index, assetName);
        Bitmap bmp = null;
        try {
            InputStream in = getContext().getAssets().open(assetName);
            try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception e) { /* no icon; the label is drawn without it */ }
        if (bmp != null) icons.put(index, bmp); else icons.remove(index);
        invalidate();
    }

    public void LoadChartData(String chartString, boolean memoryChart) {
        this.chartJson = chartString == null ? "" : chartString;
        this.memoryChart = memoryChart;
        float[] parsed = new float[0];
        try {
            JSONObject obj = new JSONObject(chartJson);
            JSONArray title = obj.optJSONArray("Title");
            int closeCol = 4;
            for (int i = 0; title != null && i < title.length(); i++)
                if ("收盤價".equals(title.optString(i))) closeCol = i;
            JSONArray rows = obj.getJSONArray("Data");
            float[] out = new float[rows.length()];
            int n = 0;
            for (int i = 0; i < rows.length(); i++) {
                try { out[n] = Float.parseFloat(rows.getJSONArray(i).getString(closeCol)); n++; } catch (Exception e) { }
            }
            parsed = Arrays.copyOf(out, n);
        } catch (Exception e) { /* "" or "null" or not a table: nothing to draw */ }
        closes = parsed;
        invalidate();
    }

    public void LoadReportData(String incomes, String seasons, String dividends) {
        String[] texts = {incomes, seasons, dividends};
        reportLabels.clear();
        reportValues.clear();
        for (int b = 0; b < 3; b++) {
            reportTexts[b] = texts[b] == null ? "" : texts[b];
            List<String> labels = new ArrayList<String>();
            List<Float> values = new ArrayList<Float>();
            try {
                JSONArray rows = new JSONObject(reportTexts[b]).getJSONArray("Data");
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.getJSONArray(i);
                    try {
                        values.add(Float.parseFloat(row.getString(row.length() - 1)));
                        labels.add(row.getString(0));
                    } catch (Exception e) { /* a row whose last cell is not a number: skipped */ }
                }
            } catch (Exception e) { /* "" or not a table: nothing to draw in this band */ }
            float[] arr = new float[values.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = values.get(i);
            reportLabels.add(labels);
            reportValues.add(arr);
        }
        invalidate();
    }

    public void ClearChartData() {
        chartJson = "";
        closes = new float[0];
        reportLabels.clear();
        reportValues.clear();
        for (int b = 0; b < 3; b++) reportTexts[b] = "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.BLACK);
        float text = paint.getTextSize(), pad = text / 2;
        boolean hasReport = false;
        for (float[] v : reportValues) hasReport |= v.length > 0;
        boolean hasChart = closes.length > 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        if (!hasReport && !hasChart) {
            canvas.drawText("PritalioView: no data", pad, pad + text, paint);
            return;
        }
        int bands = (hasReport ? 3 : 0) + (hasChart ? 1 : 0);
        float bandH = (float) h / bands;
        Bitmap icon = icons.size() > 0 ? icons.valueAt(0) : null;
        for (int b = 0; b < bands; b++) {
            float top = b * bandH, bottom = top + bandH - pad;
            boolean chartBand = !hasReport || b == 3;
            int color = chartBand ? chartColors.get(0, Color.GREEN) : chartColors.get(b, BAND_DEFAULTS[b]);
            float[] v = chartBand ? closes : reportValues.get(b);
            String label;
            if (chartBand) {
                label = "chart: " + v.length + " bars, last " + v[v.length - 1];
            } else {
                List<String> names = reportLabels.get(b);
                label = BAND_NAMES[b] + ": " + v.length + " rows"
                        + (v.length > 0 ? " (" + names.get(0) + " .. " + names.get(v.length - 1) + ")" : "");
            }
            float x = pad;
            if (icon != null) {
                canvas.drawBitmap(icon, null, new Rect((int) x, (int) (top + pad), (int) (x + text), (int) (top + pad + text)), null);
                x += text + pad / 2;
            }
            paint.setColor(Color.WHITE);
            canvas.drawText(label, x, top + pad + text * 0.85f, paint);
            float areaTop = top + 2 * pad + text;
            if (v.length == 0 || bottom <= areaTop) continue;
            paint.setColor(color);
            if (chartBand) {
                float min = v[0], max = v[0];
                for (float f : v) { min = Math.min(min, f); max = Math.max(max, f); }
                float span = max > min ? max - min : 1f, step = v.length > 1 ? (w - 2 * pad) / (v.length - 1) : 0f;
                paint.setStrokeWidth(Math.max(1f, text / 8));
                for (int i = 1; i < v.length; i++)
                    canvas.drawLine(pad + (i - 1) * step, bottom - (v[i - 1] - min) / span * (bottom - areaTop),
                            pad + i * step, bottom - (v[i] - min) / span * (bottom - areaTop), paint);
            } else {
                float maxAbs = 0f;
                for (float f : v) maxAbs = Math.max(maxAbs, Math.abs(f));
                if (maxAbs == 0f) maxAbs = 1f;
                float slot = (w - 2 * pad) / v.length;
                for (int i = 0; i < v.length; i++) {
                    float left = pad + i * slot;
                    canvas.drawRect(left + slot * 0.15f, bottom - Math.abs(v[i]) / maxAbs * (bottom - areaTop),
                            left + slot * 0.85f, bottom, paint);
                }
            }
        }
    }
}
