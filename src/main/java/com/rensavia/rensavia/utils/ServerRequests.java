/*
 * Static helpers that send the app's API calls to the server_domain endpoint, using a fresh
 * RequestDispatcher for each call. Each helper builds a request object and passes every field
 * value through a new LearnerUtils instance's appendToBuffer in a fixed order, with a bare "A" fed
 * in right after deviceUUID. It then takes computeChecksum for that call's txid and sends the Gson
 * JSON, encrypted with the txid, as "data" next to the plain "txid". Results arrive through the
 * caller's ResultListener. promptAppUpdate is the one helper that supplies its own listener, and
 * it does so on top of checkVersion.
 */
package com.rensavia.rensavia.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultAppVersion;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultType;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DialogHelper;
import app.ui.DeviceUtils;
import app.network.RequestParams;

import java.lang.reflect.Type;

public class ServerRequests {
	/**
	 * @param isManual
	 *            - 為 true 時不顯示載入中與最新版本提示，更新對話框也不提供取消
	 */
	static public void promptAppUpdate(final Context context, final boolean isManual) {
		// Passing !isManual as isShowLoading shows the loading indicator only for non-manual
		// checks.
		checkVersion(context, !isManual, new RequestDispatcher.ResultListener() {
			@Override
			public void onSuccess(String result, RequestManager request) {
				final ApiResponseParser apiRespParser = new ApiResponseParser(context, request);
				// The server's forced-update flag is the starting answer. For non-manual checks,
				// the version comparison below can only raise it to true, never clear it.
				boolean isForcedToUpdate = apiRespParser.checkVersion(result,
						context.getString(R.string.api_forcibly_update_app));

				// commit() writes the cached verifyVersion value synchronously, before any dialog
				// is shown.
				AppApplication.preferences
						.edit()
						.putString("use_service", apiRespParser.getCached("verifyVersion"))
						.commit();

				// 如果強制更新訊息不是由背景服務發出檢查時
				if (!isManual) {
					try {
						String newVersion = apiRespParser.getCached("store_shelves");

						String[] newVersionDigt = newVersion.split("\\.");
						String[] oldVersionDigt = "1.24.0".split("\\.");

						// The if/else keeps the smaller of the two part counts, so neither array
						// is indexed past its end.
						int maxLength = newVersionDigt.length;

						if (maxLength > oldVersionDigt.length) {
							maxLength = oldVersionDigt.length;
						} else {
							maxLength = newVersionDigt.length;
						}

						boolean status = isForcedToUpdate;
						boolean isOlder = false;
						for (int i = 0; i < maxLength; i++) {
							int newVersionNum = Integer.valueOf(newVersionDigt[i]);
							int oldVersionNum = Integer.valueOf(oldVersionDigt[i]);
							int result1 = newVersionNum - oldVersionNum;

							if (result1 > 0) {
								status = true;
								break;
							} else if (result1 < 0) {
								isOlder = true;
								break;
							}
						}

						if (!status && !isOlder && newVersionDigt.length > oldVersionDigt.length) {
							status = true;
						}

						isForcedToUpdate = status;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// The confirm button cancels the dialog and opens the store page for this package.
				// Manual checks pass null as the cancel label.
				if (isForcedToUpdate) {
					final DialogHelper dialogHelper = new DialogHelper();
					dialogHelper.showConfirm(context,
							context.getString(R.string.alert_button_ok),
							new DialogHelper.ButtonCallback() {
								@Override
								public void onPressed(Dialog dialog) {
									dialog.cancel();
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.rensavia.rensavia")
									);
									context.startActivity(goToMarket);
								}
							},
							isManual ? null : context.getString(R.string.alert_button_cancel),
							null,
							context.getString(R.string.alert_button_update)
					);
				} else if (!isManual) {
					// Only a non-manual check that found no update reports that the app is already
					// current.
					final DialogHelper dialogHelper = new DialogHelper();
					dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "此軟體為最新版本。");
				}
			}
		});
	}

	/**
	 * 送出購買請求
	 */
	static public void requestPurchase(Context context, String memberToken, String type,
	                                   String id, RequestDispatcher.ResultListener listener) {
		// Feeds device token, device UUID, "A", member token, type and id in that order before
		// taking the checksum. The third executeRequest argument is true, the slot that
		// checkVersion fills with isShowLoading.
		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		final String txid = context.getString(R.string.api_buy);

		ItemResultType itemRequestSubmit = new ItemResultType();
		itemRequestSubmit.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemRequestSubmit.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemRequestSubmit.memberToken = checksumUtil.appendToBuffer(memberToken);
		itemRequestSubmit.type = checksumUtil.appendToBuffer(type);
		itemRequestSubmit.id = checksumUtil.appendToBuffer(id);
		itemRequestSubmit.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemRequestSubmit), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, true, false);
	}

	/**
	 * 檢查版本
	 **/
	static public void checkVersion(Context context, boolean isShowLoading, RequestDispatcher.ResultListener listener) {
		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		final String txid = context.getString(R.string.api_forcibly_update_app);

		final ItemResultAppVersion itemResultAppVersion = new ItemResultAppVersion();
		// The hard-coded "1.24.0" is fed first as deviceVersion, ahead of the device token and
		// UUID. It is the same string that promptAppUpdate compares against.
		itemResultAppVersion.deviceVersion = checksumUtil.appendToBuffer("1.24.0");
		itemResultAppVersion.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemResultAppVersion.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemResultAppVersion.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultAppVersion), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, isShowLoading, false);
	}

	/**
	 * 取得點數資訊
	 **/
	static public void getPoint(Context context, String memberToken, Type type,
	                            RequestDispatcher.ResultListener listener) {
		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		// A type of String.class selects api_get_point, and any other Type, such as a list type,
		// selects api_get_point_list. The chosen txid is also what computeChecksum and encryptAes
		// receive.
		final String txid = context.getString(type == String.class ? R.string.api_get_point : R.string.api_get_point_list);

		final ItemResultMember itemResultMember = new ItemResultMember();
		itemResultMember.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemResultMember.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemResultMember.memberToken = checksumUtil.appendToBuffer(memberToken);
		itemResultMember.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultMember), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, true, false);
	}

	/**
	 * request push list
	 */
	static public void requestPushList(Context context, String type, boolean showLoading,
										  RequestDispatcher.ResultListener listener) {
		// With no member token the method returns before any dispatcher exists, so the listener is
		// never called.
		final String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
		if (LearnerUtils.isEmptyValue(memberToken)) return;

		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		final String txid = context.getString(R.string.api_push_list);

		final ItemResultType itemResultType = new ItemResultType();
		itemResultType.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemResultType.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemResultType.memberToken = checksumUtil.appendToBuffer(memberToken);
		itemResultType.type = checksumUtil.appendToBuffer(type);
		itemResultType.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultType), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, showLoading, false);
	}

	/**
	 * 檢查排序功能狀態
	 **/
	static public void getSortFuncStatus(Context context, RequestDispatcher.ResultListener listener) {
		final String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
		if (LearnerUtils.isEmptyValue(memberToken)) return;

		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		final String txid = context.getString(R.string.api_get_sort_func_status);

		final ItemResultMember itemRequestSubmit = new ItemResultMember();
		// Unlike the other helpers, this one feeds the member token before the device token and
		// UUID, and it passes false in the loading slot.
		itemRequestSubmit.memberToken = checksumUtil.appendToBuffer(memberToken);
		itemRequestSubmit.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemRequestSubmit.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemRequestSubmit.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemRequestSubmit), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, false, false);
	}

	/**
	 * Sends the current member token in the same device-then-member order that getPoint uses, with
	 * the loading slot set to true.
	 */
	static public void queryAdmin(Context context, RequestDispatcher.ResultListener listener) {
		final RequestDispatcher requestDispatcher = new RequestDispatcher(context);
		final RequestParams requestParams = new RequestParams();
		final LearnerUtils checksumUtil = new LearnerUtils();
		final String txid = context.getString(R.string.api_query_admin);

		final ItemResultMember itemResultMember = new ItemResultMember();
		itemResultMember.deviceToken = checksumUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
		itemResultMember.deviceUUID = checksumUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
		checksumUtil.appendToBuffer("A");
		itemResultMember.memberToken = checksumUtil.appendToBuffer(LearnerUtils.getMemberTokenOrLogin(context));
		itemResultMember.checksum = checksumUtil.computeChecksum(txid);

		requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultMember), txid));
		requestParams.add("txid", txid);

		requestDispatcher.setListener(listener);
		requestDispatcher.executeRequest(context.getString(R.string.server_domain), requestParams, true, false);
	}
}
