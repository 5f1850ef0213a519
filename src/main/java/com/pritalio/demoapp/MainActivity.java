/*
 * Sets up one PritalioView as the whole screen, configures it through a fixed series of setter
 * calls, and then feeds it three text assets read from the APK. The native library is loaded once,
 * when the class is first initialized, before onCreate can run. Pause and resume are passed on to
 * the view class so that it follows the activity lifecycle.
 */
package com.pritalio.demoapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.talrevex.pritalio.PritalioView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity {

    static {
        System.loadLibrary("marboapp");
    }

    /**
     * Reads an asset as UTF-8 and joins its lines with no separator, because readLine strips the
     * line ends; a three-line file comes back as one line.
     */
    String readAssetText(String path) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open(path), "UTF-8"));
            String temp;
            while ((temp = br.readLine()) != null)
                sb.append(temp);
        } catch (IOException e) {
            // On failure the method still returns normally, with whatever was read before the
            // error, or an empty string if the asset could not be opened.
            Log.w("loadJsonFromAsset", "Fail to load " + path);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PritalioView view = new PritalioView(this);
        this.setContentView(view);
        view.SetDisplayOptions(11);
        view.SetChartTypes(65);
        view.SetChartColor(0, Color.rgb(0, 255, 0));
        view.SetChartColor(1, Color.rgb(255, 0, 0));
        view.SetChartColor(13, Color.rgb(0, 255, 255));
        view.SetMAGroupTypes(0, 0, 2, 3);
        view.RemapChartColumnIndex(46, 12);
        view.RemapChartColumnIndex(47, 13);
        view.SetCostFillColor(0, 0, 1, Color.argb(10, 255, 255, 255));
        view.SetDisplayDateFormat(0, 2);
        view.SetAutoCrossLineType(1);
        view.SetCostTypes(0x07);
        for(int i=0; i<15; i++)
            view.SetCostColor(i, Color.rgb(255, 255, 255));
        for(int i=1; i<=6; i++)
            view.SetBubbleStyle(i, Color.argb(128, 255, 0, 0), 2);
        view.SetTrendAutoYScale(true, 1.0f);
        view.SetTrendTimeSpan(8, 0, 420);
        view.SetIconStyle(1, "round.png", 1.0f, 1);
        view.SetIconStyle(2, "round.png", 1.0f, 2);
        view.SetDisplayOptions(25);
        view.SetDetailListType(1);
        view.SetChartSlotTypes(new int[] { 16, 64, 32 });
        // Runs last, after every setting above has been applied; the three assets are read one
        // after another on the main thread.
        view.LoadReportData(readAssetText("incomes.txt"), readAssetText("seasons.txt"), readAssetText("dividends.txt"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Static calls, so they reach every PritalioView, not just this activity's.
        PritalioView.OnActivityPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PritalioView.OnActivityResume();
    }
}
