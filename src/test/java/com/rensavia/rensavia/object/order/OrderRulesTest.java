package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;
import com.talrevex.starwave_meta.params.RFStockPrice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The order price and quantity rules: PriceStepperView's steps (a tick of the price's band,
 * LearnerUtils.getTickSize, within the day's limits) and what OrderPanel accepts before it asks
 * for confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest extends UserActions {

    @Test
    public void thePriceStepsOneTickOfItsBandWithinTheLimitsAndTheQuantityByWholeUnits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriceStepperView price = new PriceStepperView(activity);
        price.bindPriceStepListeners();
        // a stock at 500 whose day runs from 450 to 550
        price.setRFStockPrice(quote("500.00", 450, 550));
        assertEquals("501.00", step(price, "500", 1));
        assertEquals("500.00", step(price, "499.5", 1));
        assertEquals("499.00", step(price, "499.5", -1));
        assertEquals("499.00", step(price, "500", -1));
        assertEquals("502.00", step(price, "501.3", 1));
        assertEquals("550.00", step(price, "550", 1));
        assertEquals("450.00", step(price, "450", -1));
        assertEquals("500.00", step(price, "", 1));
        // and one at 10: ticks of 0.01 below 10 and of 0.05 from 10
        price.setRFStockPrice(quote("10.00", 9, 11));
        assertEquals("10.00", step(price, "9.99", 1));
        assertEquals("10.05", step(price, "10", 1));
        assertEquals("9.98", step(price, "9.99", -1));

        PriceStepperView quantity = new PriceStepperView(activity);
        assertEquals("3", step(quantity, "2", 1));
        assertEquals("0", step(quantity, "0", -1));
        assertEquals("1.5", step(quantity, "1.5", 1));
    }

    @Test
    public void anOrderNeedsALimitPriceOnATickWithinTheDaysLimitsAndAQuantity() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderPanel panel = OrderScreen.panel(activity);
        // 2330's day on the stand-in: reference 880, limits 792 and 968, ticks of 1
        assertEquals(792f, panel.latestPrice.bullBearBuy, 0);
        assertEquals(968f, panel.latestPrice.bullBearSell, 0);
        assertEquals("請輸入有效的委託價格", buy(activity, "884.5", "1"));
        assertEquals("請輸入有效的委託價格", buy(activity, "969", "1"));
        assertEquals("請輸入有效的委託價格", buy(activity, "884.001", "1"));
        assertEquals("請輸入有效的委託數量", buy(activity, "884.000", "0"));
        assertEquals("請輸入有效的委託數量", buy(activity, "884", "1.5"));
        assertEquals("請確認買進下單資料", buy(activity, "884", "3"));
        assertEquals("單位 1,000 股 , 約 2,652,000 元", panel.trade.unitHint.getText().toString());
        Dialog confirm = dialog("請確認買進下單資料");
        assertNotNull(find(confirm, "884.00"));
        assertNotNull(find(confirm, "3 個單位"));
    }

    private static RFStockPrice quote(String price, float limitDown, float limitUp) {
        RFStockPrice quote = new RFStockPrice();
        quote.price = price;
        quote.bullBearBuy = limitDown;
        quote.bullBearSell = limitUp;
        return quote;
    }

    private static String step(PriceStepperView view, String from, int direction) {
        view.priceEdit.setText(from);
        tap(direction > 0 ? view.increaseButton : view.reduceButton);
        return view.priceEdit.getText().toString();
    }

    /** Types price and units and taps 買進: the message it shows (which the test then closes). */
    private static String buy(ActivityOrder activity, String price, String units) throws InterruptedException {
        OrderPanel panel = OrderScreen.panel(activity);
        panel.trade.priceInput.priceEdit.setText(price);
        panel.trade.quantityInput.priceEdit.setText(units);
        // the buttons take one tap in 1.5 s
        run(1600);
        tap(activity, "買進");
        String shown = dialogText("請.*");
        if (!shown.startsWith("請確認")) tap(dialog(shown), "確定");
        return shown;
    }
}
