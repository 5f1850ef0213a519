/*
 * Holds three static lookup tables filled once by static initializers when the class loads: names
 * keyed by mipmap resource id, an integer keyed by a threshold, and HTTP status messages. All
 * three are public, mutable SparseArrays, so a change by any caller is seen everywhere.
 */
package com.rensavia.rensavia.utils;

import android.util.SparseArray;

import com.rensavia.rensavia.R;

public class StaticTables {

	/**
	 * 圖片資源與名稱的對照
	 */
	public static SparseArray peoNameById = new SparseArray<>();

	static {
		peoNameById.put(R.mipmap.ico_b_peo_1, "快手傑克");
		peoNameById.put(R.mipmap.ico_b_peo_2, "衝浪高手");
		peoNameById.put(R.mipmap.ico_b_peo_3, "九尾妖狐");
		peoNameById.put(R.mipmap.ico_b_peo_4, "獨孤求勝");
	}

	/**
	 * 門檻值與對應數值的對照
	 */
	public static SparseArray<Integer> rewardByThreshold = new SparseArray<>();

	static {
		rewardByThreshold.put(0, 1);
		rewardByThreshold.put(1000, 5);
		rewardByThreshold.put(5000, 10);
		rewardByThreshold.put(10000, 50);
		rewardByThreshold.put(50000, 100);
		rewardByThreshold.put(100000, 500);
	}

	/**
	 * 錯誤代碼與訊息的對照
	 */
	public static SparseArray<String> httpErrorMessages = new SparseArray<>();

	static {
		httpErrorMessages.put(400, "HTTP 400\n請求的網址參數不合法，請確認請求資料的正確性。");
		httpErrorMessages.put(401, "HTTP 401\n尚未認證或驗證碼已過期不合法，請重新認證。");
		httpErrorMessages.put(403, "HTTP 403\n無權存取指定請求，請確認有相關使用權限。");
		httpErrorMessages.put(404, "HTTP 404\n指定的請求不存在，請確認請求網址的正確性。");
		httpErrorMessages.put(500, "HTTP 500\n內部系統錯誤，請稍候再試。");
		httpErrorMessages.put(503, "HTTP 503\n伺服器維護中，請稍後再試。");
	}

}
