/*
 * Keeps two lists of stock numbers taken from StockPoolService streams and turns membership in
 * them into a colored HTML bullet. subscribe() replaces any earlier subscriptions and observes
 * both streams on the Android main thread. Each emission swaps the matching list whole and
 * notifies the ChangeListener, which can then call bulletFor again for fresh bullets. dispose()
 * ends the subscriptions.
 */
package com.rensavia.rensavia.object;

import android.content.Context;

import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.pool.StockPoolService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PoolMarker {
    private List<String> redCodes = new CopyOnWriteArrayList<>();
    private List<String> greenCodes = new CopyOnWriteArrayList<>();
    private CompositeDisposable disposables = new CompositeDisposable();
    private ChangeListener listener;

    public PoolMarker(Context context) {

    }

    public void dispose(){
        disposables.dispose();
    }

    private void setRedCodes(List redCodes) {
        this.redCodes = redCodes;
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    private void setGreenCodes(List greenCodes) {
        this.greenCodes = greenCodes;
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    /**
     * A number in redCodes gets a red dot even if it is also in greenCodes. A number in neither
     * list returns "" without padding; a number in either list gets the dot with HtmlUtils spacing
     * on both sides.
     */
    public String bulletFor(String stockNo) {
        // 0. 找出color
        String curColor = "";
        String bullet = "";
        if (redCodes.contains(stockNo)) {
            // red
            curColor = "#FF0000";
            bullet = HtmlUtils.wrapColor(curColor, "•");
        } else if (greenCodes.contains(stockNo)) {
            // green
            curColor = "#00FF00";
            bullet = HtmlUtils.wrapColor(curColor, "•");
        }
        // 1. 前後用Padding距離;
        if (!LearnerUtils.isEmptyValue(bullet)) {
            bullet = HtmlUtils.spaces(1) + bullet + HtmlUtils.space();
        }
        return bullet;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void subscribe(){
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // created here. Calling subscribe again therefore drops the old subscriptions instead of
        // stacking them.
        disposables.dispose();
        disposables = new CompositeDisposable();
        // red bullet
        disposables.addAll(
                StockPoolService.getInstance().getPoolStockNos()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setRedCodes)
                // green bullet
                , StockPoolService.getInstance().getShortPoolStockNos()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setGreenCodes)

        );
    }

    public interface ChangeListener {
        void onChanged();
    }
}
