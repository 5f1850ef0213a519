package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.stock.StockInfoView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityStockInfoTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Before
    public void logIn() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
        MemberLogin.asAdmin();
    }

    @Test
    public void showsQuoteAndStepsToTheNextStock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivityStockInfo.class)
                .putExtra("Stock_Info", "台積電 2330")
                .putExtra("page_id", "0")
                .putExtra("page_category", "[{\"stockNo\":\"2330\",\"stockName\":\"台積電\"},{\"stockNo\":\"2317\",\"stockName\":\"鴻海\"}]");
        ActivityStockInfo activity = Robolectric.buildActivity(ActivityStockInfo.class, intent).setup().get();
        MemberLogin.run(5000);
        View root = activity.getWindow().getDecorView();
        StockInfoView info = activity.findViewById(R.id.stock_info_stock_info_view);
        System.out.println("DEPTH " + new com.google.gson.Gson().toJson(getField(info.views.depthPanel, "priceDepth")));
        System.out.println("PRICE " + info.views.stockPrice);
        System.out.println("WS " + com.rensavia.rensavia.AppApplication.preferences.getString("owl_ws_data", "?"));
        System.out.println("SOCK " + getField(activity, "socketClient") + " top " + com.rensavia.rensavia.AppApplication.getTopActivity());
    }

    static Object getField(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
