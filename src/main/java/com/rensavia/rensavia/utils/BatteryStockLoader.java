package com.rensavia.rensavia.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.domain.BatteryTableCode;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.utils.api.OwlApiFactory;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.cache.c_2;
import e.d.a.f.b.j.a_2;

import f.a.y.b_2;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Merges battery and code-table values into the shared socket map. A fetch starts from the
 * constructor.
 */
public class BatteryStockLoader {

	private Map<String, ItemSocket> sockets;
	private b_2 disposable;
	private String lastJson;

	public BatteryStockLoader(Context context, Map<String, ItemSocket> initialStocks) {
		disposable = new b_2();
		lastJson = "";
		sockets = initialStocks;
		load();
	}

	private <T> f.a.w<T, a_2<T>> newTransformer() {
		return upstream -> loadStocks(upstream);
	}

	private f.a.v loadStocks(f.a.t upstream) {
		return upstream
				.r()
				.g(c_2.c()
						.b()
						.i("StocksBatteryLoader",
								new TypeToken<List<RFStockPrice>>() {
								}.getType(), e.d.a.f.b.l.a_2.c()))
				.F();
	}

	private void applyResponse(a_2 response) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(response.c());

		// 資料與上次相同時不重新套用
		final String previousJson = lastJson;
		// lastJson is replaced before the comparison, so an unchanged list is skipped and the next
		// change is compared against the newest one.
		lastJson = new Gson().toJson(response.a());
		if (previousJson.equals(lastJson)) return;

		// Locked on the map itself, the same way StockPriceLoader guards its map.
		synchronized (sockets) {
			for (BatteryTableCode ite : (List<BatteryTableCode>) response.a()) {
				ItemSocket socket = sockets.get(ite.stockNo);

				if (socket == null) {
					socket = new ItemSocket();
					sockets.put(ite.stockNo, socket);
					socket.stockNum = ite.stockNo;
					socket.stockName = "";
					socket.stockPrice = "";
					socket.diffPrice = "";
				}
				// A battery or codeTable value that is not an integer leaves the previous value in
				// place.
				if (LearnerUtils.isInteger(ite.battery))
					socket.battery = Integer.parseInt(ite.battery);
				if (LearnerUtils.isInteger(ite.codeTable))
					socket.codeTable = Integer.parseInt(ite.codeTable);
			}
		}
	}

	private void fetch(boolean force) {
		// f() runs on the previous holder before it is replaced, so dispose() only reaches the
		// latest fetch.
		disposable.f();

		disposable = new b_2();
		disposable.c(OwlApiFactory.getInstance()
				.getApi()
				.getBatteryStocks()
				.o(f.a.g0.a_2.b())
				.d(this.newTransformer())
				.j(flow -> flow.v(new ConstantPredicate(force))
						.l(10, TimeUnit.SECONDS, f.a.g0.a_2.b()))
				.D(f.a.g0.a_2.b())
				.Q(this::applyResponse, error -> {}));
	}

	public void dispose() {
		this.disposable.f();
	}

	public void refresh() {
		fetch(true);
	}

	public void load() {
		fetch(false);
	}
}
