/*
 * Pixel helpers for the tag view: dpToPx scales by display density and rounds to the nearest
 * pixel, so 15 dp at density 2.0 gives 30. measureTextBounds returns the text's tight width and
 * height at a given pixel size.
 */
package com.project.object.tag;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;

public class TagUtils {
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    public static int[] measureTextBounds(String text, int textSize) {
        int[] size = new int[2];
        TextPaint temp = new TextPaint();
        temp.setTextSize(textSize);
        Rect rect = new Rect();
        temp.getTextBounds(text, 0, text.length(), rect);
        size[0] = rect.width();
        size[1] = rect.height();
        return size;
    }
}
