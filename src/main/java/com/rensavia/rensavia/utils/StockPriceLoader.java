package com.rensavia.rensavia.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.domain.ItemSocket;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.cache.c_2;
import e.d.a.f.b.j.a_2;
import e.d.a.f.b.j.b_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Loads prices for every known stock in batches and merges them into the shared socket map.
 */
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

    private <T> f.a.w<T, a_2<T>> newTransformer() {
        return upstream -> fetchPrices(upstream);
    }

    private f.a.t[] buildBatches(List<String> stockNos) {
        // Ceiling division: 1900 stocks give 2 batches, and 1901 give 3 with a single stock in the
        // last. An empty list gives none.
        int pageCount = stockNos.size() / packageSize + (stockNos.size() % packageSize == 0 ? 0 : 1);
        f.a.t[] batchList = new f.a.t[pageCount];
        for (int page = 0; page < pageCount; page++) {
            String[] stockNums = pageOf(stockNos, page);
            batchList[page] = c_2.c().d().c(stockNums);
        }
        return batchList;
    }

    /**
     * start is a page index, not an item index. Page 2 covers items 1900 to 2849.
     */
    private String[] pageOf(List<String> list, int start) {
        List<String> page = new ArrayList<>();
        for (int i = start * packageSize; page.size() < packageSize && list.size() > i; i++) {
            page.add(list.get(i));
        }
        return page.toArray(new String[page.size()]);
    }

    private f.a.v fetchPrices(f.a.t upstream) {
        return upstream
                .r()
                .g(c_2.c()
                .b()
                .i("StockPriceLoader",
                new TypeToken<List<RFStockPrice>>() {}.getType(),
                e.d.a.f.b.l.a_2.b(300000L)))
                .F();
    }

    private void loadPrices(List<String> stockNos) {
        f.a.t[] batchList = buildBatches(stockNos);
        // Batch results are joined in batch order into one list.
        f.a.t<List<RFStockPrice>> xxx = f.a.t.v(responses -> {
            List<RFStockPrice> items = new ArrayList<>();
            for (Object response : responses) {
                items.addAll((List<RFStockPrice>) response);
            }
            return (List<RFStockPrice>) items;
        }, batchList);

        xxx.o(f.a.g0.a_2.b())
                .d(newTransformer())
                .i(f.a.g0.a_2.b())
				.b(new f.a.u<a_2<List<RFStockPrice>>>() {

					@Override
					public void onSuccess(a_2<List<RFStockPrice>> response) {
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(response.c());

						// The first response is applied whatever its source. After that, only
						// responses whose b() equals b_2.Remote are applied.
						if(!b_2.Remote.equals(response.b()) && hasLoaded) return;
						hasLoaded = true;

						synchronized (sockets) {
							for (RFStockPrice result : response.a()) {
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
								// Runs for every result, new or merged, so the socket fields
								// follow the latest quote.
								LearnerUtils.parseStockPrice(socket.itemPC);
								LearnerUtils.applyStockPrice(socket.itemPC, socket);
							}
						}
					}

					@Override
					public void c(f.a.y.c_2 d) {

					}

					@Override
					public void b(Throwable e) {
						e.printStackTrace();
					}
				});
    }

	/**
	 * Called from the constructor. Each time the stock list finishes loading, all prices are
	 * fetched again.
	 */
	public void registerRefresh() {
		AppApplication.stockListLoader.load(this.context, Objects.requireNonNull(AppApplication.stockListLoader).new OnStocksLoaded() {
			@Override
			public void onLoaded() {
				// Keys come from AppApplication.stockDataMap, not this loader's map, and are
				// copied into a new list.
				loadPrices(new ArrayList<>(AppApplication.stockDataMap.keySet()));
			}
		});
	}
}
