package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The order screen's records after a buy and a sale on the day: orders (EntrustView), deals
 * (OrderListView), holdings (CapitalSummaryView) and realized and day-trade records with their
 * detail (OrderPanel3) with its date filter, as the stand-in works them out. The data file's second
 * client, whose account nothing else trades in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends UserActions {

    @Test
    public void aBuyAndASaleShowAsOrdersDealsHoldingsAndARealizedDayTrade() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity, "B223456789", "capital456");
        waitFor("the account", () -> "9183-0067890 陳美華".equals(OrderScreen.orderView(activity).accountDropdown.getText().toString()));
        // at the market: two lots bought, one sold
        tap(find(OrderScreen.panel(activity), "市"));
        OrderScreen.order(activity, "買進", "2");
        OrderScreen.openCertificate("79", "3", "15");
        OrderScreen.awaitAccepted("委託成功 買進 台積電 2000 股");
        run(1600);
        OrderScreen.order(activity, "賣出", "1");
        OrderScreen.awaitAccepted("委託成功 賣出 台積電 1000 股");

        tap(activity, "委託");
        EntrustView orders = find(activity, EntrustView.class);
        waitFor("the orders", () -> orders.replies != null && orders.replies.size() == 2);
        tap(activity, "成交");
        OrderListView deals = find(activity, OrderListView.class);
        waitFor("the deals", () -> deals.rows != null && deals.rows.size() == 2);
        assertEquals("2,000", deals.rows.get(0).get(3));
        assertEquals("1,000", deals.rows.get(1).get(3));

        tap(activity, "庫存");
        CapitalSummaryView holdings = find(activity, CapitalSummaryView.class);
        waitFor("the holdings", () -> holdings.rows != null && holdings.rows.size() == 1);
        assertNotNull(find(holdings, "台積電\n現股"));
        assertNotNull(find(holdings, "1,000\n1,000"));

        // the sale closed half the buy on its day: realized, and a day trade, each with its detail
        tap(activity, "帳務");
        OrderPanel3 records = find(activity, OrderPanel3.class);
        waitFor("the realized record", () -> records.realizedRows != null && records.realizedRows.size() == 1);
        assertEquals("現股", records.realizedRows.get(0).get(1));
        assertEquals("1,000", records.realizedRows.get(0).get(3));
        assertTrue(records.realizedRows.get(0).get(4).startsWith("-"));
        tap(find(records, "現股"));
        waitFor("the realized detail", () -> find(records, "收付金額") != null);

        tap(find(records, "現股當沖"));
        waitFor("the day trade", () -> find(records, "現沖") != null);
        assertEquals("1,000", records.realizedRows.get(0).get(3));
        tap(find(records, "現沖"));
        waitFor("the day-trade detail", () -> find(records, "已沖股數") != null);

        // the filter: another stock has no record, nor has yesterday; today's is the sale
        tap(find(records, "已實現損益"));
        waitFor("the realized record", () -> find(records, "現股") != null);
        records.searchIcon.performClick();
        records.dateRangeDialog.stockNoEdit.setText("2317");
        tap(records.dateRangeDialog, "查詢");
        waitFor("no record of 2317", () -> records.realizedRows.isEmpty());
        run(1600);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        records.searchIcon.performClick();
        records.dateRangeDialog.stockNoEdit.setText("");
        records.dateRangeDialog.secondModeRadio.performClick();
        records.dateRangeDialog.startDateText.setText(yesterday);
        records.dateRangeDialog.endDateText.setText(yesterday);
        tap(records.dateRangeDialog, "查詢");
        waitFor("no record", () -> records.realizedRows.isEmpty());
        run(1600);
        records.searchIcon.performClick();
        records.dateRangeDialog.firstModeRadio.performClick();
        tap(records.dateRangeDialog, "查詢");
        waitFor("today's record", () -> records.realizedRows.size() == 1);
    }
}
