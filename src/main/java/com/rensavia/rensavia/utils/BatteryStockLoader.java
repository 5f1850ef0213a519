/*
 * Fetches a battery table from OwlApiFactory's API, runs each response through the shared API
 * cache with a forced refresh, and merges the per-stock battery and codeTable numbers into a
 * caller-supplied map of ItemSocket entries. The constructor starts loading at once. load()
 * fetches once, while refresh() fetches and then repeats every 10 seconds, and dispose() stops
 * whichever fetch is current. Each fetch replaces the CompositeDisposable, so a new call drops the
 * earlier subscription. Errors are swallowed, so a failed request simply ends that fetch.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.domain.BatteryTableCode;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.utils.api.OwlApiFactory;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.cache.ApiClient;
import app.stock.core.data.cache.policy.CachePolicies;
import app.stock.core.data.cache.result.CacheResult;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BatteryStockLoader {

	/**
	 * The map is shared with the caller, and entries are created and updated in place under a lock
	 * on this map object.
	 */
	private Map<String, ItemSocket> sockets;
	private CompositeDisposable disposable;
	private String lastJson;

	public BatteryStockLoader(Context context, Map<String, ItemSocket> initialStocks) {
		disposable = new CompositeDisposable();
		lastJson = "";
		sockets = initialStocks;
		load();
	}

	private <T> io.reactivex.SingleTransformer<T, CacheResult<T>> newTransformer() {
		return upstream -> loadStocks(upstream);
	}

	private io.reactivex.SingleSource loadStocks(io.reactivex.Single upstream) {
		return upstream
				.toObservable()
				.compose(ApiClient.getInstance()
						.getCache()
						.fetch("StocksBatteryLoader",
								new TypeToken<List<RFStockPrice>>() {
								}.getType(), CachePolicies.forceRefresh()))
				.firstOrError();
	}

	private void applyResponse(CacheResult response) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(response.getTimestamp());

		// 資料與上次相同時不重新套用
		final String previousJson = lastJson;
		// lastJson is overwritten before the comparison, so it holds the newest response data even
		// when that response is skipped.
		lastJson = new Gson().toJson(response.getData());
		if (previousJson.equals(lastJson)) return;

		synchronized (sockets) {
			// A stockNo with no socket gets a new one with blank name and price strings. battery
			// and codeTable are overwritten only when their strings pass LearnerUtils.isInteger,
			// so a non-numeric value keeps the previous number.
			for (BatteryTableCode ite : (List<BatteryTableCode>) response.getData()) {
				ItemSocket socket = sockets.get(ite.stockNo);

				if (socket == null) {
					socket = new ItemSocket();
					sockets.put(ite.stockNo, socket);
					socket.stockNum = ite.stockNo;
					socket.stockName = "";
					socket.stockPrice = "";
					socket.diffPrice = "";
				}
				if (LearnerUtils.isInteger(ite.battery))
					socket.battery = Integer.parseInt(ite.battery);
				if (LearnerUtils.isInteger(ite.codeTable))
					socket.codeTable = Integer.parseInt(ite.codeTable);
			}
		}
	}

	private void fetch(boolean force) {
		// Its dispose() runs on the previous holder before it is replaced, so dispose() only reaches the
		// latest fetch.
		disposable.dispose();

		disposable = new CompositeDisposable();
		disposable.add(OwlApiFactory.getInstance()
				.getApi()
				.fetchBatteryTable()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.compose(this.newTransformer())
				.repeatWhen(flow -> flow.filter(new ConstantPredicate(force))
						.delay(10, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.io()))
				.observeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(this::applyResponse, error -> {}));
	}

	public void dispose() {
		this.disposable.dispose();
	}

	public void refresh() {
		fetch(true);
	}

	public void load() {
		fetch(false);
	}
}
