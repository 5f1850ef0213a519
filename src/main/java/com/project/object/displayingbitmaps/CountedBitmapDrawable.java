/*
 * BitmapDrawable that counts how many places display it and recycles its bitmap once the display
 * and cache counts are both zero or below, but only if it has been displayed at least once and the
 * bitmap is still unrecycled.
 */
package com.project.object.displayingbitmaps;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CountedBitmapDrawable extends BitmapDrawable {
    private int cacheRefCount = 0;
    private int displayRefCount = 0;
    private boolean hasBeenDisplayed = false;

    public void setDisplaying(boolean isDisplaying) {
        synchronized (this) {
            if (isDisplaying) {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else {
                displayRefCount--;
            }
        }

        // Called outside the block; recycleIfUnused takes the same lock itself.
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
