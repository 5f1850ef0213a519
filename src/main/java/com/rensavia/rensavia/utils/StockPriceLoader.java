/*
 * Loads quotes for every stock in AppApplication.stockDataMap and merges them into a shared map of
 * ItemSocket entries. The constructor registers with AppApplication.stockListLoader. Once the
 * stock list has loaded, the keys are split into batches of at most packageSize, and each batch
 * becomes one fetchStockPrices request. The replies are joined into one list and passed through
 * the API cache with a 300000 ms (five-minute) maximum age, and the result is written into the
 * sockets. hasLoaded records whether any response has been applied yet.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.domain.ItemSocket;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.cache.ApiClient;
import app.stock.core.data.cache.policy.CachePolicies;
import app.stock.core.data.cache.result.CacheResult;
import app.stock.core.data.cache.result.CacheSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class StockPriceLoader {

    private Map<String, ItemSocket> sockets;
	private Context context;
    // 每批查詢的股票數上限
    private static final int packageSize = 950;
	private boolean hasLoaded = false;

    public StockPriceLoader(Context context, Map<String, ItemSocket> sockets) {
		this.context = context;
        this.sockets = sockets;
		registerRefresh();
    }

    private <T> io.reactivex.SingleTransformer<T, CacheResult<T>> newTransformer() {
        return upstream -> fetchPrices(upstream);
    }

    private io.reactivex.Single[] buildBatches(List<String> stockNos) {
        // Ceiling division: 2000 stocks give 2000 / 950 = 2, plus 1 for the remainder of 100, so
        // three batches of 950, 950 and 100. An exact multiple adds no extra page.
        int pageCount = stockNos.size() / packageSize + (stockNos.size() % packageSize == 0 ? 0 : 1);
        io.reactivex.Single[] batchList = new io.reactivex.Single[pageCount];
        for (int page = 0; page < pageCount; page++) {
            String[] stockNums = pageOf(stockNos, page);
            batchList[page] = ApiClient.getInstance().getRepository().fetchStockPrices(stockNums);
        }
        return batchList;
    }

    private String[] pageOf(List<String> list, int start) {
        List<String> page = new ArrayList<>();
        // Page p starts at index p × 950 and stops at 950 items or at the end of the list, so page
        // 2 of 2000 covers indexes 1900 to 1999.
        for (int i = start * packageSize; page.size() < packageSize && list.size() > i; i++) {
            page.add(list.get(i));
        }
        return page.toArray(new String[page.size()]);
    }

    private io.reactivex.SingleSource fetchPrices(io.reactivex.Single upstream) {
        return upstream
                .toObservable()
                .compose(ApiClient.getInstance()
                .getCache()
                .fetch("StockPriceLoader",
                new TypeToken<List<RFStockPrice>>() {}.getType(),
                CachePolicies.maxAge(300000L)))
                .firstOrError();
    }

    private void loadPrices(List<String> stockNos) {
        io.reactivex.Single[] batchList = buildBatches(stockNos);
        // zipArray waits for every batch and concatenates their lists in batch order. If any batch
        // fails, the whole load goes to onError and nothing is applied.
        io.reactivex.Single<List<RFStockPrice>> xxx = io.reactivex.Single.zipArray(responses -> {
            List<RFStockPrice> items = new ArrayList<>();
            for (Object response : responses) {
                items.addAll((List<RFStockPrice>) response);
            }
            return (List<RFStockPrice>) items;
        }, batchList);

        xxx.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(newTransformer())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(new io.reactivex.SingleObserver<CacheResult<List<RFStockPrice>>>() {

					@Override
					public void onSuccess(CacheResult<List<RFStockPrice>> response) {
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(response.getTimestamp());

						// The first response is applied whatever its source. After that, only
						// responses whose getSource() is CacheSource.Remote are applied.
						if(!CacheSource.Remote.equals(response.getSource()) && hasLoaded) return;
						hasLoaded = true;

						synchronized (sockets) {
							// A symbol not yet in the map gets a new socket holding this quote,
							// with blank name and price strings. A socket without a quote takes
							// this one. Otherwise only bullBearRefPx, match and dayHighLow are
							// copied into the existing quote object, and its other fields keep
							// their earlier values.
							for (RFStockPrice result : response.getData()) {
								ItemSocket socket = sockets.get(result.symbol);
								if (socket == null) {
									socket = new ItemSocket();
									sockets.put(result.symbol, socket);
									socket.itemPC = result;
									socket.stockNum = result.symbol;
									socket.stockName = "";
									socket.stockPrice = "";
									socket.diffPrice = "";
								} else if (socket.itemPC == null) {
									socket.itemPC = result;
								} else {
									socket.itemPC.bullBearRefPx = result.bullBearRefPx;
									socket.itemPC.match = result.match;
									socket.itemPC.dayHighLow = result.dayHighLow;
								}
								// Runs for every symbol after the merge, parsing the stored quote
								// and then copying it onto the socket.
								LearnerUtils.parseStockPrice(socket.itemPC);
								LearnerUtils.applyStockPrice(socket.itemPC, socket);
							}
						}
					}

					@Override
					public void onSubscribe(io.reactivex.disposables.Disposable d) {

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}
				});
    }

	public void registerRefresh() {
		AppApplication.stockListLoader.load(this.context, Objects.requireNonNull(AppApplication.stockListLoader).new StockListLoadListener() {
			@Override
			public void runAfterLoad() {
				// The keys are copied into a new list because batching reads them by position.
				loadPrices(new ArrayList<>(AppApplication.stockDataMap.keySet()));
			}
		});
	}
}
