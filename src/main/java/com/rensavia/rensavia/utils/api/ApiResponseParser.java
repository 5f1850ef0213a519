/*
 * Turns server responses into app data. Most methods pass the raw response and a txid through
 * decryptResponse, which unwraps an optional response_data field and decrypts the text with
 * LearnerUtils, then read a result code in which "0" means success. On success they map the
 * payload into domain items with Gson or by hand; on other codes most pass the server's message to
 * showMessage, which shows it through the RequestManager. Values needed later, such as tokens,
 * messages and version flags, go into this instance's cache map and are read back with getCached,
 * so a caller must read them from the same parser after the parse call. Some methods also update
 * shared state on AppApplication or SharedPreferences, and login starts dialogs, version checks
 * and billing queries that finish after it returns.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityPhoneCert;
import com.rensavia.rensavia.activity.ActivityPurchasing;
import com.rensavia.rensavia.activity.ActivityXFlash;
import com.rensavia.rensavia.domain.ItemGoldInfo;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemInAppBilling;
import com.rensavia.rensavia.domain.ItemIndustry;
import com.rensavia.rensavia.domain.ItemIndustryStock;
import com.rensavia.rensavia.domain.ItemMarketValueKbar;
import com.rensavia.rensavia.domain.ItemPerformance;
import com.rensavia.rensavia.domain.ItemProduct;
import com.rensavia.rensavia.domain.ItemResearch;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.domain.ItemVideo;
import com.rensavia.rensavia.domain.ItemWaringStock;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultPoolStock;
import com.rensavia.rensavia.domain.result.ItemResultVote;
import com.rensavia.rensavia.object.InAppPurchaseManager;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.NullSafeConcurrentMap;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.billing.BillingHelper;
import com.rensavia.rensavia.utils.billing.BillingResult;
import com.rensavia.rensavia.utils.billing.Inventory;
import com.rensavia.rensavia.utils.billing.Purchase;

import app.ui.DialogHelper;
import app.ui.core.json.JsonArrayReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser {
	/**
	 * Used for string resources, dialogs and starting activities. In login's outdated-version
	 * branch it is cast to Activity, so it must be one on that path.
	 */
	private Context						context				= null;
	/**
	 * The request whose response is being parsed. showMessage does nothing when this is null, and
	 * parseTxidResponse and parseWarningStocks read its callback parameters.
	 */
	private RequestManager				request				= null;
	/**
	 * Holds values saved by the parse methods for later reads through getCached. It lives as long
	 * as this parser, and each put replaces the earlier value under that key, so "message" holds
	 * only the text from the latest call.
	 */
	private Map<String, String>			cache				= new HashMap<>();
	
	public ApiResponseParser(Context context, RequestManager request) {
		this.context = context;
		this.request = request;
	}
	
	/**
	 * Shows the server message with a fixed confirm label. The header is the result code; it is
	 * looked up in translateMessage, and a non-empty result from there would replace the message.
	 */
	private void showMessage(String header, String message) {
		String value = translateMessage(header);
		if (!"".equals(value)) {
			message = value;
		}
		// With no request there is nowhere to show the message, so it is dropped without notice.
		if (request != null) {
			if (message.contains("(")) {
				message.contains(")");
			}
			
			request.showMessage("確定", message);
		}
	}
	
	// No local translations: the server's message is shown as it is.
	private String translateMessage(String msgNo) {
		return "";
	}

	/**
	 * Decodes the data parameter of the given request's callback and maps it to clazz with Gson.
	 * When getDecodedData returns null because of a JSON error, Gson also yields null.
	 */
	public <T> T fromRequest(RequestManager request, Class<T> clazz) {
		String data = getDecodedData(request);
		return (new Gson()).fromJson(data, clazz);
	}
	
	public String getDecodedData(RequestManager request) {
		
		// Reads the data and txid parameters of the current request and decrypts the first with
		// the second. A JSONException while unwrapping gives null instead of throwing.
		try {
			return decryptResponse(getParam(request, "data"), this.getTxid(request));
		}
		catch (JSONException exception) {
			exception.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Searches the callback's pairs in order, and the first pair whose key matches wins; null
	 * means no pair has that key. Example: pairs (txid, a), (data, b), (data, c) with key data
	 * give b.
	 */
	public String getParam(RequestManager request, String key) {
		List<Pair<String, String>> params = getParams(request);
		for (Pair<String, String> param : params) {
			if (key.equals(param.first)) { return param.second; }
		}
		
		return null;
	}
	
	public List<Pair<String, String>> getParams(RequestManager request) {
		return request.getCurrentRequest().callback.getPairs();
	}
	
	public String getTxid(RequestManager request) {
		return getParam(request, "txid");
	}
	
	/**
	 * Accepts either a bare encrypted string or a JSON object that wraps it under response_data.
	 * The check is a substring test, so any response text that contains that word is parsed as
	 * JSON first.
	 */
	public String decryptResponse(String response, String txid) throws JSONException {
		JsonArrayReader reader = new JsonArrayReader();
		if (response.contains("response_data")) {
			JSONObject json = new JSONObject(response);
			response = reader.getString(json, "response_data");
		}
		
		// If decryption throws, the error is only printed and the text from the step before is
		// returned, so a plain JSON response still reaches the caller's JSONObject parser.
		try {
			response = LearnerUtils.decryptAes(response, txid);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Returns the empty string for a key that was never stored, so callers can compare against a
	 * missing key without a null check.
	 */
	public String getCached(String key) {
		if (cache.containsKey(key)) {
			String value = cache.get(key);
			return value;
		}
		
		return "";
	}
	
	/**
	 * Returns true only when the result is "0" and isUpdate is "1". It also caches verifyVersion
	 * and store_shelves, and login's version-check callback reads verifyVersion back after this
	 * call.
	 */
	public boolean checkVersion(String response, String txid) {
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				cache.put("verifyVersion", reader.getString(json, "verifyVersion") );
				cache.put("store_shelves", reader.getString(json, "store_shelves") );
				return reader.getString(json, "isUpdate").equals("1");
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the result is "0" and isOpen is "1". A JSON error or any other code
	 * gives false; for another code, the server message is shown first.
	 */
	public boolean isOpen(String response, String txid) {
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				return reader.getString(json, "isOpen").equals("1");
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Builds one ItemGroupPool per pool entry and maps each of its stocks to StockItem with Gson.
	 * The result code is cached under result before any check, so callers can tell a failure from
	 * an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemGroupPool> parseGroupPools(String response, String txid) {
		List<ItemGroupPool> pools = new CopyOnWriteArrayList<ItemGroupPool>();
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);

			cache.put("result", reader.getString(json, "result"));
			if ("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "pool");
				// A success that has no pool array falls through to the fallback below instead of
				// returning the empty list.
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemGroupPool pool = new ItemGroupPool();
						pool.groupName = json.getString("groupName");
						JSONArray stocks = reader.getArray(json, "stocks");
						if(stocks != null) {
							for (int j = 0; j < stocks.length(); j++) {
								json = stocks.getJSONObject(j);
								StockItem stock = new Gson().fromJson(json.toString(), StockItem.class);
								pool.stocks.add(stock);
							}
						}
						pools.add(pool);
					}
					
					return pools;
				}
				
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// On failure, including a missing array or an exception, the list kept in
		// AppApplication.groupPoolList is returned. The local list is returned only when that
		// shared list is null, and it may then hold the pools added before an exception.
		if (AppApplication.groupPoolList != null) {
			return AppApplication.groupPoolList;
		}

		return pools;
	}
	
	/**
	 * Returns the point field on success, or an empty string on failure or a JSON error. A null
	 * txid means the response is already plain JSON, so decryption is skipped. The message is
	 * cached in both outcomes.
	 */
	public String fetchPoint(String response, String txid) {
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = response;
			if (txid != null) {
				data = decryptResponse(response, txid);
			}

			JSONObject json = new JSONObject(data);
			if("0".equals(reader.getString(json, "result"))) {
				cache.put("message", reader.getString(json, "message"));
				return reader.getString(json, "point");
			}

			cache.put("message", reader.getString(json, "message"));
			showMessage(reader.getString(json, "result"), reader.getString(json, "message"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Maps each memberPoint entry to ItemGoldInfo. It returns null for a failed result, a missing
	 * array or any exception, so callers must treat null as "no data", not as an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemGoldInfo> parseGoldInfo(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "memberPoint");
				if(array != null) {
					List<ItemGoldInfo> infos = new ArrayList<ItemGoldInfo>();
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemGoldInfo info = new Gson().fromJson(json.toString(), ItemGoldInfo.class);
						infos.add(info);
					}
					return infos;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Unlike most parsers here, a failed result only caches the message and shows nothing, so the
	 * caller must read it through getCached.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemProduct> parseProducts(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "productList");
				if(array != null) {
					List<ItemProduct> infos = new ArrayList<ItemProduct>();

					// Two fixed products are always listed before the server's ones
					ItemProduct gemOne = new ItemProduct();
					gemOne.android_product_id = "com.rensavia.gem_1";
					gemOne.price = "60";
					gemOne.tag = "每筆";
					infos.add(gemOne);
					ItemProduct gemFive = new ItemProduct();
					gemFive.android_product_id = "com.rensavia.gem_5";
					gemFive.price = "300";
					gemFive.tag = "每筆";
					infos.add(gemFive);

					// Server products are added after the two fixed ones, so in a returned list
					// indexes 0 and 1 always hold the fixed items.
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemProduct info = new Gson().fromJson(json.toString(), ItemProduct.class);
						infos.add(info);
					}
					return infos;
				}
				
			}
			else {
				cache.put("message", reader.getString(json, "message"));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Maps each media entry to ItemVideo. Returns null for a failed result, a missing array or an
	 * exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemVideo> parseVideos(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "media");
				if(array != null) {
					List<ItemVideo> list = new ArrayList<ItemVideo>();
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemVideo info = new Gson().fromJson(json.toString(), ItemVideo.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Collects each warning's type and content into one ItemWaringStock. The stock number comes
	 * from this parser's request parameters, not from the response, and the result is stored in
	 * AppApplication.waringStockMap under that number.
	 */
	@SuppressWarnings("unchecked")
	public ItemWaringStock parseWarningStocks(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			
			String data = decryptResponse(response, txid);
			
			JSONObject json = new JSONObject(data);
			
			if ("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "warningList");
				if (array != null) {
					ItemWaringStock warningStock = new ItemWaringStock(); 
					
					// Uses the request given to the constructor, so the parser must have been made
					// with the request that produced this response. If that request's data
					// parameter cannot be decoded, the null stock makes the next line throw, and
					// the method returns null.
					ItemResultPoolStock stock = fromRequest(request, ItemResultPoolStock.class);
					
					warningStock.stockNo = stock.stockNo;
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						String type = reader.getString(json, "type");
						warningStock.type.add(type);
						warningStock.content.add(reader.getString(json, "content"));
						// each warning type adds 2^type to the level
						warningStock.levelST = (int) (warningStock.levelST + Math.pow(2, Integer.parseInt(type)));
					}
					
					// The shared map is updated only when it exists; the parsed item is returned
					// either way.
					if (AppApplication.waringStockMap != null) {
						AppApplication.waringStockMap.put(warningStock.stockNo, warningStock);
					}
					
					return warningStock;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Maps each industryFirst entry to ItemIndustry. A success without that array still returns
	 * null, not an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemIndustry> parseIndustries(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<ItemIndustry> list = new ArrayList<ItemIndustry>();
				JSONArray array = reader.getArray(json, "industryFirst");
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemIndustry info = new Gson().fromJson(json.toString(), ItemIndustry.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Works like parseIndustries but reads the industrySecond array. It also stamps each item with
	 * the response's first_id and computes the item's change from history to real_time.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemIndustry> parseSecondIndustries(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				String first_id = reader.getString(json, "first_id");
				
				List<ItemIndustry> list = new ArrayList<ItemIndustry>();
				JSONArray array = reader.getArray(json, "industrySecond");
				
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemIndustry info = new Gson().fromJson(json.toString(), ItemIndustry.class);
						info.first_id = first_id;
						// Example: real_time 110 and history 100 give diff 10 and rate 10, a ten
						// percent rise. A history of 0 gives an infinite or NaN rate through float
						// division rather than an exception. A missing or non-numeric value
						// throws, and the method returns null.
						info.diff = Float.valueOf(info.real_time) - Float.valueOf(info.history);
						info.rate = info.diff * 100 / Float.valueOf(info.history);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Maps each stock entry to ItemIndustryStock. Returns null for a failed result, a missing
	 * array or an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemIndustryStock> parseIndustryStocks(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<ItemIndustryStock> list = new ArrayList<ItemIndustryStock>();
				JSONArray array = reader.getArray(json, "stock");
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemIndustryStock info = new Gson().fromJson(json.toString(), ItemIndustryStock.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns true only for result "0", after caching the member token, name, uuid and status
	 * flags for the caller to read with getCached. Other codes return false at once, but some
	 * first start dialogs or a version check whose callbacks run after this method has returned.
	 */
	public boolean login(String response, String txid, final InAppPurchaseManager manager) {
		
		try {
			final SharedPreferences preferences = AppApplication.preferences;
			final SharedPreferences.Editor editor = preferences.edit();
			String data;
			JsonArrayReader reader = new JsonArrayReader();
			data = decryptResponse(response, txid);
			
			JSONObject json = new JSONObject(data);
			// The mobile number is saved before the result is checked, so it is stored for failed
			// logins too. commit writes it synchronously.
			String mobile = reader.getString(json, "mobile");
			editor.putString("member_phone", mobile).commit();
			
			if ("0".equals(reader.getString(json, "result"))) {
				cache.put("memberToken", reader.getString(json, "memberToken"));
				cache.put("name", reader.getString(json, "name"));
				cache.put("uuid", reader.getString(json, "uuid"));
				cache.put("pwd_status", reader.getString(json, "pwd_status"));
				cache.put("is_pay", reader.getString(json, "is_pay"));
				cache.put("mustEditPwd", reader.getString(json, "mustEditPwd"));
				cache.put("memberUid", reader.getString(json, "memberUid"));
				
				return true;
			}
			else {
				// Code 903 stores the returned token and asks the user to finish phone
				// verification. Pressing OK opens ActivityPhoneCert with Lock_OTP set to false.
				if ("903".equals(reader.getString(json, "result"))) {
					editor.putString("member_token", reader.getString(json, "memberToken"))
							.commit();
					
					DialogHelper dialogHelper = new DialogHelper();
					dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {

						@Override
						public void onPressed(Dialog dialog) {
							Intent intentCert = new Intent(context, ActivityPhoneCert.class);
							intentCert.putExtra("Lock_OTP", false);
							context.startActivity(intentCert);
							
							dialog.dismiss();
						}
					}, null, null, "請完成手機驗證 !");

				}
				else if ("999".equals(reader.getString(json, "result"))) {

					// Code 999 keeps the server message for the dialogs below. It stores the
					// token, the member id and a member_status of "0" before a version check
					// decides which screen to offer.
					final String message = reader.getString(json, "message");
					editor.putString("member_token", reader.getString(json, "memberToken"))
							.putString("member_id", reader.getString(json, "memberUid"))
							.putString("member_status", "0").commit();
					
					// The check completes through a callback. That callback builds a new parser
					// bound to the check's own request, so the cached verifyVersion it reads comes
					// from that parser, not from this one.
					ServerRequests.checkVersion(context, true, new RequestDispatcher.ResultListener() {
						
						@Override
						public void onSuccess(String response, RequestManager request) {
							ApiResponseParser parser = new ApiResponseParser(context, request);
							// The api_forcibly_update_app resource string is passed as the txid,
							// which decryptResponse hands to the decryption.
							boolean outdate = parser.checkVersion(response, context.getString(R.string.api_forcibly_update_app));
							// An outdated app is sent to the store page and the current screen is
							// finished, which needs context to be an Activity. Nothing else in
							// this callback runs after that.
							if(outdate) {
								
								DialogHelper dialogHelper = new DialogHelper();
								dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {

									@Override
									public void onPressed(Dialog dialog) {
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rensavia.rensavia"));
										context.startActivity(browserIntent);
										
										((Activity) context).finish();
									}
								}, null, null, context.getString(R.string.alert_button_update));

								
								return;
							}
							
							// The server's verifyVersion is saved as use_service whether or not it
							// matches the check below.
							preferences.edit().putString("use_service", parser.getCached("verifyVersion")).commit();
							
							
							// Only this exact version string leads to the billing path. Any other
							// value, including the empty string for a missing key, shows the
							// ActivityXFlash dialog instead.
							if ("1.24.0".equals(parser.getCached("verifyVersion"))) {
								// Without a billing manager that has finished setup, the inventory
								// cannot be queried, so the purchase screen is offered directly.
								if (manager == null || manager.isSetupDone() == false) {
									
									DialogHelper dialogHelper = new DialogHelper();
									dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {

										@Override
										public void onPressed(Dialog dialog) {
											Intent intentPurchasing = new Intent(context, ActivityPurchasing.class);
											context.startActivity(intentPurchasing);
											
											dialog.cancel();
										}
									}, null, null, message);
									
									return;
								}
								
								// Looks for earlier purchases that the store still reports. The
								// purchase dialog opens only when the query fails or finds no
								// valid purchase.
								manager.queryInventory(new BillingHelper.QueryInventoryFinishedListener() {
									
									@Override
									public void onInventoryReceived(BillingResult result, Inventory inventory) {
										
										boolean openPurchasing = true;
										if (result.isSuccess()) {
											
											List<Purchase> purchasesList = inventory.getAllPurchases();
											if (purchasesList != null && purchasesList.size() > 0) {
												
												List<String> oldDataSignatures = new ArrayList<>();
												List<ItemInAppBilling> itemInAppBillings = new ArrayList<>();
												List<String> oldOrderIds = new ArrayList<>();
												String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
												for (Purchase purchase : purchasesList) {
													
													Log.d("KF", "Purchases_Item = " + purchase.getData());
													
													// Only valid purchases are collected. The three
													// lists grow together, so the same index refers to
													// one purchase in each.
													if (purchase.isValid()) {
														openPurchasing = false;
														
														oldDataSignatures.add(purchase.getProductId());
														ItemInAppBilling itemInAppBilling = new ItemInAppBilling();
														try {
															// Data and signature are Base64-encoded from their
															// UTF-8 bytes without line breaks. If encoding
															// throws, the item is still added with whatever
															// fields were set.
															itemInAppBilling.data = new String(Base64.encode(
																	purchase.getData().getBytes("UTF-8"), Base64.NO_WRAP));
															itemInAppBilling.signature = new String(Base64.encode(
																	purchase.getSignature().getBytes("UTF-8"), Base64.NO_WRAP));
														} catch (Exception ex) {
															ex.printStackTrace();
														}
														itemInAppBillings.add(itemInAppBilling);
														oldOrderIds.add(purchase.getOrderId());
													}
												}
												
												// Only the last valid purchase is sent to the
												// manager again, with the member token. The purchase
												// dialog stays hidden even when the manager is null.
												if (oldDataSignatures.size() > 0) {
													if (manager != null) {
														manager.purchase(
																memberToken,
																oldDataSignatures.get(oldDataSignatures.size() - 1),
																oldOrderIds.get(oldOrderIds.size() - 1),
																itemInAppBillings.get(itemInAppBillings.size() - 1),
																null);
													}
													
													openPurchasing = false;
												}
											}
										}
										
										if (openPurchasing) {
											
											DialogHelper dialogHelper = new DialogHelper();
											dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {

												@Override
												public void onPressed(Dialog dialog) {
													Intent intentPurchasing = new Intent(context, ActivityPurchasing.class);
													context.startActivity(intentPurchasing);
													
													dialog.cancel();
												}
											}, null, null, message);
										}
									}
								});
								
							}
							else {

								DialogHelper dialogHelper = new DialogHelper();
								dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {

									@Override
									public void onPressed(Dialog dialog) {
										Intent intentXFlash = new Intent(context, ActivityXFlash.class);
										context.startActivity(intentXFlash);
										
										dialog.cancel();
									}
								}, null, null, message);
							}
						}
					});
				}
				else if(context.getString(R.string.api_device_login).equals(txid)
						&& "-1".equals(reader.getString(json, "result"))){
					// A -1 result from the device login request shows the server message. Pressing
					// OK opens ActivityDuty with a disclaimer title, an empty header and the
					// duty_info text.
					DialogHelper dialogHelper = new DialogHelper();
					dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
						
						@Override
						public void onPressed(Dialog dialog) {
							dialog.dismiss();
							Intent intentDuty = new Intent(context, ActivityDuty.class);
							intentDuty.putExtra( "Title_String", "免責聲明 ");
							intentDuty.putExtra( "Header_String", "");
							intentDuty.putExtra( "Content_String",  context.getString(R.string.duty_info));
							context.startActivity(intentDuty);
						}
					}, null, null, reader.getString(json, "message"));
					
				}else {
					// Every other failure code only shows the server message.
					showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
				}
			}
			
		}
		catch (JSONException e) {
			// A JSON error returns false without any dialog, though the mobile number may already
			// have been written.
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Maps each stock entry to ItemMarketValueKbar. Returns null for a failed result, a missing
	 * array or an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemMarketValueKbar> parseMarketValues(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<ItemMarketValueKbar> list = new ArrayList<ItemMarketValueKbar>();
				JSONArray array = reader.getArray(json, "stock");
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemMarketValueKbar info = new Gson().fromJson(json.toString(), ItemMarketValueKbar.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Decrypts with the txid parameter of this parser's own request, so it suits only parsers made
	 * with the request that produced the response.
	 */
	public <T> T parseTxidResponse(String response, Class<T> clazz) {
		return parseResponse(response, clazz, this.getTxid(request));
	}
	
	/**
	 * On success, maps the whole decoded object, including result and message, to clazz with Gson.
	 * Returns null on failure or on any exception; a failed result first caches the message and
	 * shows it. A null txid means the response is already plain JSON.
	 */
	public <T> T parseResponse(String response, Class<T> clazz, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = response;
			if(txid != null){
				data = decryptResponse(response, txid);
			}

			JSONObject json = new JSONObject(data);
			if("0".equals(reader.getString(json, "result"))) {
				return new Gson().fromJson(json.toString(), clazz);
			}
			else {
				cache.put("message", reader.getString(json, "message"));
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Maps each performance entry to ItemPerformance. Returns null for a failed result, a missing
	 * array or an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemPerformance> parsePerformance(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<ItemPerformance> list = new ArrayList<ItemPerformance>();
				JSONArray array = reader.getArray(json, "performance");
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemPerformance info = new Gson().fromJson(json.toString(), ItemPerformance.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * On success, caches the new push_status for getCached and returns true. A failure shows the
	 * message and returns false.
	 */
	public boolean updatePushStatus(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if ("0".equals(reader.getString(json, "result"))) {
				cache.put("push_status", reader.getString(json, "push_status"));
				return true;
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Turns the isAdmin flag into a string suffix: a fixed suffix when the flag is "1", otherwise
	 * the empty string. The empty string is also returned for failures and exceptions.
	 */
	public String getAdminFlag(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				return "1".equals(reader.getString(json, "isAdmin")) ? "_KeKeKe" : "";
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Fills an ItemResearch by hand from the top-level fields and maps each stock entry to
	 * ItemStockData. A success without a stock array returns null, discarding the fields already
	 * read.
	 */
	@SuppressWarnings("unchecked")
	public ItemResearch parseResearch(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if ("0".equals(reader.getString(json, "result"))) {
				ItemResearch info = new ItemResearch();
				info.id = reader.getString(json, "id");
				info.title = reader.getString(json, "title");
				info.content = reader.getString(json, "content");
				info.releaseTime = reader.getString(json, "releaseTime");
				info.images = reader.getString(json, "images");
				
				info.stock = new ArrayList<ItemStockData>();
				JSONArray array = reader.getArray(json, "stock");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemStockData stock = new Gson().fromJson(json.toString(), ItemStockData.class);
						info.stock.add(stock);
					}
					return info;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Maps each report entry to ItemResearch with Gson. Returns null for a failed result, a
	 * missing array or an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemResearch> parseResearchList(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<ItemResearch> list = new ArrayList<ItemResearch>();
				JSONArray array = reader.getArray(json, "report");
				if(array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						ItemResearch info = new Gson().fromJson(json.toString(), ItemResearch.class);
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * On success, caches message and status and returns true. On failure it caches the message and
	 * shows it, unless the txid is the api_check_member resource, so that check can fail without a
	 * dialog.
	 */
	public boolean checkStatus(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = response;
			if(txid != null){
				data = decryptResponse(response, txid);
			}

			JSONObject json = new JSONObject(data);
			if("0".equals(reader.getString(json, "result"))) {
				cache.put("message", reader.getString(json, "message"));
				cache.put("status", reader.getString(json, "status"));
				return true;
			}
			
			cache.put("message", reader.getString(json, "message"));
			if(!context.getString(R.string.api_check_member).equals(txid)){
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}


		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Works like checkStatus but never shows a dialog; callers read the cached message themselves.
	 */
	public boolean parseStatus(String response, String txid) {

		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = response;
			if(txid != null){
				data = decryptResponse(response, txid);
			}

			JSONObject json = new JSONObject(data);
			if("0".equals(reader.getString(json, "result"))) {
				cache.put("message", reader.getString(json, "message"));
				cache.put("status", reader.getString(json, "status"));
				return true;
			}

			cache.put("message", reader.getString(json, "message"));

		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Parses an unencrypted stock list into a map keyed by stock number. It also rebuilds
	 * AppApplication.stockDataList with the same items in response order.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ItemStockData> parseStocks(String response) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			JSONObject json = new JSONObject(response);
			
			if ("0".equals(reader.getString(json, "result"))) {
				JSONArray array = reader.getArray(json, "stocks");
				Map<String, ItemStockData> map = new NullSafeConcurrentMap<String, ItemStockData>();
				
				// The shared list is cleared before the array is checked, so a success without
				// stocks leaves it empty and returns null.
				AppApplication.stockDataList.clear();
				
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						
						ItemStockData data = new ItemStockData();
						data.stockNo = reader.getString(json, "stockNo");
						data.stockName = reader.getString(json, "stockName");
						data.marketType = reader.getString(json, "marketType");
						// A repeated stock number replaces the earlier map entry, but both entries
						// stay in the shared list, so the map and the list can differ in size.
						map.put(data.stockNo, data);
						
						AppApplication.stockDataList.add(data);
					}
					
					return map;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Rate labels that parseVotes hands out by position, repeating every five entries.
	 */
	private static String[] rates = { "1%~3%", "2%~5%", "5%~7%", "7%~9%", "9%以上" };
	
	/**
	 * Returns a flat list that mixes String section headers with ItemResultVote items.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> parseVotes(String response, String txid) {
		
		try {
			JsonArrayReader reader = new JsonArrayReader();
			String data = decryptResponse(response, txid);
			JSONObject json = new JSONObject(data);
			
			if("0".equals(reader.getString(json, "result"))) {
				List<Object> list = new ArrayList<Object>();
				JSONArray array = reader.getArray(json, "vote");
				if (array != null) {
					String type = "";
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						// a new robot type starts a section header
						if (type.equals(json.optString("rebotType")) == false) {
							// Entries are grouped only when equal types are next to each other, so
							// a type that comes back after another type gets a second header.
							// optString gives the empty string for a missing type, which equals
							// the starting value, so untyped entries at the start get no header.
							type = json.optString("rebotType");
							list.add(type);
						}
						
						ItemResultVote info = new Gson().fromJson(json.toString(), ItemResultVote.class);
						// The index counts vote entries, not headers. With types A, A, B, the B
						// entry at index 2 gets 5%~7%, and the sixth entry wraps back to 1%~3%.
						info.rate = rates[i % 5];
						list.add(info);
					}
					return list;
				}
			}
			else {
				showMessage(reader.getString(json, "result"), reader.getString(json, "message"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
