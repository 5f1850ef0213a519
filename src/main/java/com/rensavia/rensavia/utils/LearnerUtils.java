/*
 * Static helpers for a stock-quote Android app: they parse comma-separated quote strings into
 * price objects, derive chart viewport ranges that snap to the price tick table, send and fetch
 * the user's favourite stock pools, and manage dialogs, the keyboard, preferences and the login
 * session. The pool requests share one pattern. A fresh instance collects request fields through
 * appendToBuffer, computeChecksum hashes them together with the txid, and the JSON body is
 * AES-encrypted with a key and IV derived from that same txid. Shared state lives in
 * AppApplication.groupPoolList and AppApplication.preferences, which several helpers read and
 * change in place. Many helpers cast their Context to Activity, so they must be given an Activity.
 */
package com.rensavia.rensavia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityMain;
import com.rensavia.rensavia.activity.ActivityPurchasing;
import com.rensavia.rensavia.activity.ActivityXFlash;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultSandPool;
import com.rensavia.rensavia.object.progress.ProgressView;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.chart2.PriceChartView;
import com.talrevex.graphview.chart.trend.TrendChartView;
import com.talrevex.graphview.chart.trend.TrendView;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Almost every member is static; the checksum helpers are instance methods because each request
 * builds its own instance, whose buffer holds only that request's fields.
 */
public class LearnerUtils {

    public static int maxWarnCount = 10;
    public static int defaultPageSize = 20;
    public static int maxPageSize = 50;
    public static int defaultMaxItems = 20;

    /**
     * Returns the pixel offset of the first visible child's top edge within the RecyclerView. The
     * value is negative when that child is partly scrolled off, and 0 when no child is found or a
     * lookup throws.
     */
    public static int getFirstVisibleItemTop(RecyclerView recyclerView){
        int height = 0, top = 0;

        try {
            View firstVisibleItem = null;

            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstVisibleItem =  layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            }
            else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                firstVisibleItem =  layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            }

            // Reached when the adapter is empty or the layout manager is neither type checked
            // above.
            if( firstVisibleItem == null ) return 0;

            height  = firstVisibleItem.getHeight();
            top     = firstVisibleItem.getTop();
        }
        catch (Exception e) {

        }
        return top;
    }

    /**
     * Groups digits by thousands and keeps up to two decimals, dropping trailing zeros, so 1234.5
     * formats as "1,234.5".
     */
    public static final DecimalFormat amountFormat = new DecimalFormat( "###,###,###,###.##" );

    /**
     * Picks the unit from the character count of the input, not from its numeric value.
     * "123456789" has 9 characters, so it is divided by 10^8 and gives "1.23億". "56789" has 5, so
     * it gives "5.68萬". Shorter, blank or non-numeric input is returned unchanged.
     */
    public static String formatLargeAmount(String num) {
        try {
            if(!isEmptyValue(num)) {
                double amount = Double.valueOf(num);

                // A decimal point or sign counts toward the length, so "12345.67" has 8 characters
                // and takes the 萬 branch.
                if (num.length() > 8) {
                    return amountFormat.format(amount / 100000000) + "億";
                } else if (num.length() > 4) {
                    return amountFormat.format(amount / 10000) + "萬";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return num;
    }

    /**
     * Positive change gives opaque red, negative gives opaque green and zero gives white; the
     * context is not read.
     */
    public static int getChangeColor(Context context, float change) {
        if (change>0)
            return 0xFFFF0000;  //  (deep) red
        else if (change<0)
            return 0xFF00FF00;  //  (deep) green
        else
            return 0xFFFFFFFF;  //  white
    }

    /**
     * Parses both yyyyMMdd strings as midnight in GMT+8 and returns {days, hours, minutes,
     * seconds} between them, or null when either fails to parse. Each slot is the whole difference
     * in its own unit, not a remainder. Two days apart gives {2, 48, 2880, 172800}.
     */
    public static long[] getDateDifference(String from, String to) {
        SimpleDateFormat df = new SimpleDateFormat( "yyyyMMdd" );
        df.setTimeZone( TimeZone.getTimeZone( "GMT+8:00" ) );

        try {
            long f = df.parse( from ).getTime();
            long t = df.parse( to ).getTime();

            long diff[] = new long[4]; // [0] days [1] hours [2] minutes [3] seconds
            // Integer division truncates toward zero, so a negative span (to before from) gives
            // negative totals.
            diff[3] = (t-f) / 1000L;
            diff[2] = diff[3] / 60L;
            diff[1] = diff[2] / 60L;
            diff[0] = diff[1] / 24L;

            return diff;
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a "yyyy/MM/dd kk:mm:ss" GMT+8 timestamp into a short relative label measured from the
     * current time. The label uses the largest non-zero unit: one day gives "昨天", more than a day
     * gives the date without its year, hours or minutes give the count plus a suffix such as
     * "3小時前", and seconds only give "剛剛".
     */
    public static String formatRelativeTime(String timeStamp) {
        Calendar c          = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat( "yyyy/MM/dd kk:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "GMT+8:00" ) );

        long now            = c.getTimeInMillis(), time = 0;
        long diff[]         = new long[4]; // [0] days [1] hours [2] minutes [3] seconds
        String unit[]       = new String[]{ "天前", "小時前", "分鐘前", "剛剛" };

        try {
            // A parse failure is only logged, so time stays 0 and the elapsed span becomes the
            // whole epoch, which takes the multi-day branch below.
            time = df.parse( timeStamp ).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        diff[3] = (now-time) / 1000;
        diff[2] = diff[3] / 60;
        diff[1] = diff[2] / 60;
        diff[0] = diff[1] / 24;

        // Scans from days down to seconds and stops at the first non-zero total. For 2 hours 10
        // minutes the totals are days 0, hours 2, minutes 130, so the result is "2小時前".
        for (int i = 0; i < diff.length; i++) {
            if (diff[i] != 0) {
                if( i == 0 ) {
                    if(diff[i] == 1) {
                        unit[ i ] = "昨天";
                        return unit[ i ];
                    }
                    else
                    {
                        try {
                            // Splits off the date part and keeps everything after its first slash,
                            // so "yyyy/MM/dd" becomes "MM/dd". If this throws, control falls
                            // through to the day-count label below.
                            String[] ts = timeStamp.split(" ");
                            String stamp = ts[0];
                            int compare = stamp.indexOf("/");
                            String th = stamp.substring(compare + 1, stamp.length());

                            return th;
                        }
                        catch (Exception e) {
                        }
                    }
                }

                // The seconds unit carries no count, so anything under a minute reads "剛剛".
                return i == 3 ? unit[ i ] : diff[ i ] + unit[ i ];
            }
        }

        // Reached only when every total is zero, meaning the timestamp falls in the current
        // second.
        return timeStamp;
    }

    /**
     * Looks up the tick size, in hundredths, for a price. The price is turned into an integer key
     * in cents, and the entry whose threshold key is at or just below that key is used.
     */
    public static int getTickSize(float price) {
        // Works on a clone because a temporary key is inserted below, and the shared table must
        // stay untouched.
        SparseArray<Integer> rewardByThreshold = StaticTables.rewardByThreshold.clone();
        int key = Math.round(price*100);

        //  return tick size
        int index = rewardByThreshold.indexOfKey(key);

        // SparseArray keeps its keys sorted. Inserting the missing key and stepping back one index
        // therefore lands on the next lower threshold. With thresholds 1000 and 5000, a price of
        // 12.34 gives key 1234, which sorts after 1000, so the value stored at 1000 is returned.
        if (index < 0) {
            //  insert the price to find the threshold just below it
            rewardByThreshold.put(key, 0);
            int below = rewardByThreshold.indexOfKey(key) - 1;
            return below >= 0 ? rewardByThreshold.valueAt(below) : rewardByThreshold.valueAt(0);
        }
        return rewardByThreshold.valueAt(index);
    }

    /**
     * Returns the weekday of a yyyyMMdd date as Monday 1 through Sunday 7, or -1 when the string
     * does not parse. Parsing uses the device's default time zone.
     */
    public static int getWeekdayIndex(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(dateStr));

            int day = c.get(Calendar.DAY_OF_WEEK);  //  SunDay(1)~Saturday(7)
            return day == 1 ? 7 : day - 1;  //  Monday(1) ~ Sunday(7)
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Closes the dialog only when the Activity is not finishing and the dialog is showing. cancel
     * also fires the dialog's cancel listener before dismissing, while dismiss does not. The
     * context must be an Activity or the cast throws.
     */
    public static void dismissDialogSafely(Context context, Dialog dialog, boolean cancel) {
        if( ((Activity)context).isFinishing() || dialog == null || !dialog.isShowing() ) return;

        if( cancel ) {
            dialog.cancel();
        }
        else {
            dialog.dismiss();
        }
    }

    /**
     * Sends the whole favourite pool list to the server as an encrypted, checksummed JSON body,
     * and the listener receives the outcome. If the global pool list is null, nothing is sent and
     * the listener is never called.
     */
    public static void uploadFavouritePools(Context ctx, String memberToken, RequestDispatcher.ResultListener onRequestListener) {
        RequestDispatcher dispatcher = new RequestDispatcher( ctx );
        String txid     = ctx.getString( R.string.api_favourite_commit );
        LearnerUtils du = new LearnerUtils();

        ItemResultSandPool resultUpload = new ItemResultSandPool();

        // The request object refers to the global list itself, so the default group added below
        // and the duplicate removal both change AppApplication.groupPoolList.
        resultUpload.pool = AppApplication.groupPoolList;

        if(resultUpload.pool == null) {
            return;
        }
        // An empty list still gets one default group so the upload never carries zero pools.
        if(resultUpload.pool.size() < 1) {
            ItemGroupPool groupPool = new ItemGroupPool();

            groupPool.groupName = "大學堂自選股群";
            resultUpload.pool.add(groupPool);
        }

        //  remove duplicate stocks
        removeDuplicateStocks();

        // The order of appendToBuffer calls fixes the checksum input: device token, device id, the
        // literal "A", then member token. A null value adds nothing and becomes "". The "A" goes
        // into the checksum but into no field of the body.
        resultUpload.deviceToken = du.appendToBuffer( getFirebaseToken() );
        resultUpload.deviceUUID  = du.appendToBuffer( DeviceUtils.getDeviceId( ctx ) );
        du.appendToBuffer( "A" );
        resultUpload.memberToken = du.appendToBuffer( memberToken );
        // Must come after every appendToBuffer call, because it appends the txid hash to the
        // buffer and hashes what has been collected so far.
        resultUpload.checksum    = du.computeChecksum( txid );

        RequestParams p = new RequestParams();
        String data     = new Gson().toJson( resultUpload );

        // The txid is both sent in clear and used to derive the AES key and IV, so the receiver
        // can decrypt with it.
        p.add( "data", encryptAes( data, txid ) );
        p.add( "txid", txid );

        dispatcher.setListener(onRequestListener);
        dispatcher.executeRequest(ctx.getString(R.string.server_domain), p, true, false);
    }

    /**
     * Requests the member's favourite pool list. It builds the same checksummed credential set as
     * uploadFavouritePools but sends no pools, and it passes false where the upload passes true to
     * executeRequest.
     */
    public static void fetchFavouritePools(Context ctx, String memberToken, RequestDispatcher.ResultListener onRequestListener) {
        RequestDispatcher dispatcher = new RequestDispatcher( ctx );
        String txid     = ctx.getString( R.string.api_favourite_list );
        LearnerUtils du = new LearnerUtils();

        ItemResultMember result = new ItemResultMember();
        result.deviceToken      = du.appendToBuffer( getFirebaseToken() );
        result.deviceUUID       = du.appendToBuffer( DeviceUtils.getDeviceId( ctx ) );
        // Keeps the checksum input in the same shape as the upload request even though the value
        // is stored in no field.
        du.appendToBuffer( "A" );

        result.memberToken      = du.appendToBuffer( memberToken );
        result.checksum         = du.computeChecksum( txid );

        RequestParams params    = new RequestParams();
        params.add( "data", encryptAes( new Gson().toJson( result ), txid ) );
        params.add( "txid", txid );

        dispatcher.setListener( onRequestListener );
        dispatcher.executeRequest( ctx.getString( R.string.server_domain ), params, false, false );
    }

    /**
     * Treats as empty: null, a blank or whitespace-only String, an ArrayList or
     * CopyOnWriteArrayList of size 0, an EditText whose trimmed text is blank, and an Activity
     * that is finishing. Any other non-null object counts as non-empty whatever its contents,
     * including other List types.
     */
    public static Boolean isEmptyValue(Object checkValue) {
        try {
            if (checkValue instanceof String) {
                if (checkValue != null && ((String) checkValue).trim().length() > 0) {
                    return false;
                }
            } else if (checkValue instanceof ArrayList) {
                if (checkValue != null && ((ArrayList) checkValue).size() > 0) {
                    return false;
                }
            } else if (checkValue instanceof CopyOnWriteArrayList) {
                if (checkValue != null && ((CopyOnWriteArrayList) checkValue).size() > 0) {
                    return false;
                }
            } else if (checkValue instanceof EditText) {
                if (checkValue != null && ((EditText) checkValue).getText().toString().trim().length() > 0) {
                    return false;
                }
            } else if (checkValue instanceof Activity) {
                if (checkValue != null && !((Activity) checkValue).isFinishing()) {
                    return false;
                }
            } else if (checkValue != null) {
                return false;
            }
        } catch (NullPointerException e) {
            return true;
        }
        return true;
    }

    /**
     * True when a pool holds 35 or more stocks; a null pool or a null or empty stock list is never
     * full.
     */
    public static boolean isPoolFull(Context context, ItemGroupPool pool) {
        return (pool!= null && !isEmptyValue(pool.stocks) && pool.stocks.size() >= 35);
    }

    /**
     * True when the symbol matches any MarketIndexCate field checked by findMarketIndexCate.
     */
    public static boolean isMarketIndex(String symbol) {
        return findMarketIndexCate(symbol) != null;
    }

    /**
     * The result depends only on newCount: 36 gives true and 35 gives false. Unlike isPoolFull,
     * reaching exactly 35 does not count as full here.
     */
    public static boolean isStockCountFull(Context ctx, int newCount) {
        int cur = countAllStocks();

        return newCount > 35 ? true : false;
    }

    public static void emptyAction(String from, String to) {
        //  as the name implies, this function will do nothing
    }

    /**
     * Opens the page in the native app when it is installed, and otherwise opens the web page in
     * whatever handles an https view intent.
     */
    public static void openFacebookPage(Context ctx) {
        try
        {
            // getPackageInfo throws NameNotFoundException when the app is absent. That exception,
            // or a failure to start the app's page, sends control to the browser fallback.
            ctx.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/1000000000000000")));
        }
        catch (Exception e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/example.page/")));
        }
    }

    /**
     * Removes repeated stock numbers within each pool of the global list and keeps the earliest
     * copy. Pools are checked separately, so the same stock may still appear in two pools.
     */
    public static void removeDuplicateStocks() {
        List<StockItem> removeList = new ArrayList<>();

        for(ItemGroupPool pool : AppApplication.groupPoolList) {
            removeList.clear();

            // Walking from the end lets each later copy find an earlier twin and be removed first.
            // When the scan reaches the earliest copy, its twins are gone and it stays. For [A, B,
            // A] the last A is removed and [A, B] remains.
            for (int current = pool.stocks.size() - 1; current >= 0; current--) {
                StockItem stockCurrent = pool.stocks.get(current);

                for (StockItem stockOther : pool.stocks) {
                    if (stockCurrent != stockOther && stockCurrent.stockNo.equals(stockOther.stockNo)) {
                        removeList.add(stockCurrent);
                    }
                }

                //  execute removal
                for(StockItem itemRemove : removeList) {
                    // removeList is cleared only per pool, so entries from earlier steps are
                    // removed again. remove(Object) returns false for an object already gone, so
                    // repeating it has no effect.
                    pool.stocks.remove(itemRemove);
                }
            }
        }
    }

    //  accumulates request fields for the checksum
    private String dataBuffer = "";

    /**
     * Adds a field to this instance's checksum buffer and returns it unchanged, so a caller can
     * assign and record a field in one expression. A null value is replaced by "" and nothing is
     * appended.
     */
    public String appendToBuffer(String buf) {
        if(buf == null) return "";

        dataBuffer += buf;
        return buf;
    }

    public String addField(String buf) {
        return appendToBuffer(buf);
    }

    /**
     * Appends the first 32 hex characters of SHA-256(key) to the buffer and returns the MD5 hex of
     * the whole buffer. Because the buffer keeps growing, a second call on the same instance
     * returns a different value. Any hashing failure returns "".
     */
    public synchronized String computeChecksum(String key) {
        try {
            dataBuffer += sha256Key(key);

            return md5Hex(dataBuffer);
        }
        catch (Exception e) {
            return "";
        }
    }

    public String makeChecksum(String key) {
        return computeChecksum(key);
    }

    /**
     * Opens an email composer addressed to support, with the given subject and the message plus a
     * device information block. If no mail app can take the intent, an alert is shown instead.
     */
    public static void sendFeedbackEmail(Context ctx, String title, String message) {
        int myVersion = Build.VERSION.SDK_INT;
        String myOSVer = "";
        SharedPreferences pref = AppApplication.preferences;

        try {
            myOSVer = Build.VERSION.RELEASE + " (" + myVersion + ")";
        }
        catch (Exception e) {
            myOSVer = String.valueOf(myVersion);
        }

        String append = "";
        try {
            // Fills the mail_info resource template with model, the app's version name and code
            // literals, OS version, stored account, device id and push token. If the template does
            // not match the arguments, the block is left empty.
            append      = String.format(ctx.getString(R.string.mail_info), Build.MODEL + " (Android)",
                    "1.24.0",
                    String.valueOf(121),
                    myOSVer,
                    pref.getString("member_account", ""),
                    DeviceUtils.getDeviceId( ctx ),
                    getFirebaseToken());
        }
        catch (Exception e) {}

        Intent i = new Intent();
        // ACTION_SENDTO with a bare mailto: URI is matched only by email apps.
        i.setAction(Intent.ACTION_SENDTO);
        i.setData( Uri.parse("mailto:") );
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@company.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        i.putExtra(Intent.EXTRA_TEXT, message + append);

        // startActivity throws ActivityNotFoundException when no app handles the intent; the alert
        // text says no email app is installed.
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            new DialogHelper().showConfirm(ctx, ctx.getString(R.string.alert_button_ok), null, null, null, "此裝置未安裝電子郵件(Email)，請於安裝後再使用。");
        }
    }

    /**
     * Copies a parsed quote into the socket item and derives the change label, colour code (resBG)
     * and change figures from price against reference. It returns the same itemSk. On an
     * exception, such as a non-numeric reference, the item keeps whatever was set before the
     * failure.
     */
    public static ItemSocket applyStockPrice(RFStockPrice itemPC, ItemSocket itemSk) {
        try {
            itemSk.price        = itemPC.price;
            itemSk.bullBearBuy  = itemPC.bullBearBuy;
            itemSk.bullBearSell = itemPC.bullBearSell;
            itemSk.reference    = itemPC.reference;

            // Removes every ".00" in the total, so "1234.00" becomes "1234". This also changes
            // itemPC, because the field is reassigned there.
            if( itemPC.totalAmount.contains(".00") ) {
                itemPC.totalAmount = itemPC.totalAmount.replace( ".00", "" );
            }

            itemSk.totalAmount  = itemPC.totalAmount;
            itemSk.singleVolume = itemPC.singleVolume;
            itemSk.itemPC       = itemPC;

            itemSk.stockNum     = itemPC.symbol;	//股票代碼
            itemSk.stockName    = itemPC.name;		//股票名稱
            itemSk.stockPrice   = itemPC.price;		//股票最新成交價
            itemSk.minPrice     = itemPC.minPrice;
            itemSk.maxPrice     = itemPC.maxPrice;

            float pc, p;

            itemSk.openingPrice = itemPC.openingPrice;

            pc = Float.valueOf( itemSk.reference );
            p  = Float.valueOf( itemSk.stockPrice );

            // A zero last price is replaced by the reference, so the change works out to zero.
            if( 0 == p ){
                itemSk.stockPrice = itemSk.reference;
                p = pc;
            }
            // Reference 100 and price 103 give resBG 1, diffPrice "+3.00 (+3.00%)▲", spread "3.00"
            // and rate "3.00". Price 97 takes the else branch and gives resBG 2 and " -3.00 (
            // -3.00%)▼".
            if ( 0 < p - pc){
                itemSk.resBG = 1;
                itemSk.diffPrice = String.format("+%.2f (+%.2f", (p-pc), 100 * (p-pc)/pc)+"%)▲";
            }else{
                pc = Float.valueOf(itemSk.reference);
                p = Float.valueOf(itemSk.stockPrice);
                itemSk.resBG = 2;
                itemSk.diffPrice = String.format(" %.2f ( %.2f", (p-pc), 100 * (p-pc)/pc)+"%)▼";
            }
            // A flat price first passes through the falling branch, then is overwritten here with
            // resBG 0 and a neutral label.
            if(0 == p - pc){
                itemSk.resBG = 0;
                itemSk.diffPrice = "0.00 (0.00%)" + " - ";
            }
            // Checks the original price field, not stockPrice, so a zero trade still shows "--"
            // even after stockPrice was swapped to the reference.
            if(0 == Float.valueOf(itemSk.price)){
                itemSk.resBG = 0;
                itemSk.diffPrice = "--" + "";
            }
            // When pc is 0 the rate divides by zero and Java float formatting gives NaN or
            // Infinity rather than throwing.
            itemSk.spread = String.format("%.2f", (p-pc));
            itemSk.rate = String.format("%.2f", 100 * (p-pc)/pc);

        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        return itemSk;
    }

    /**
     * Fills an RFStockPrice from its raw comma-separated fields: match, bullBearRefPx and
     * dayHighLow. Prices are formatted with exactly two decimals. Returns false when any field is
     * short or non-numeric; fields set before the failure keep their new values.
     */
    public static Boolean parseStockPrice(RFStockPrice itemPC) {
        try {
            String[] match = itemPC.match.split("\\,");
            DecimalFormat df = new DecimalFormat("#.##");
            df.applyPattern("0.00");

            // A four-field match has no opening price or best bid and ask. Any other length must
            // have at least seven fields, or the index access throws and the method returns false.
            if(match.length == 4)
            {
                itemPC.price = df.format(Float.valueOf(match[0]));			//0 成交價
                itemPC.singleVolume = match[1];		//1 單量(量)
                itemPC.totalAmount = match[2];			//2 總量(量)
                itemPC.openingPrice = "";					//開盤價
                itemPC.updateTime = match[3];		//3 更新時間
            } else {
                itemPC.price = df.format(Float.valueOf(match[0]));			//0 成交價
                itemPC.singleVolume = match[1];		//1 單量(量)
                itemPC.totalAmount = match[2];			//2 總量(量)
                itemPC.openingPrice = df.format(Float.valueOf(match[3]));					//3 開盤價
                itemPC.updateTime = match[4];		//4 更新時間
                itemPC.bestBuy = match[5];		//5 最佳買價
                itemPC.bestSell = match[6];		//6 最佳賣價
            }

            // Field 2 is the reference price, and fields 0 and 1 are read as the bear-sell and
            // bull-buy limits further down.
            String bullBearValue[] = itemPC.bullBearRefPx.split( "\\," );

            //  parse market change
            itemPC.reference        = df.format(Float.valueOf(bullBearValue[2]));
            // Same rule as applyStockPrice: a zero price falls back to the reference, so spread
            // and rate come out as zero.
            if( Float.valueOf(itemPC.price) == 0){
                itemPC.price = itemPC.reference;
            }
            // Price "51.5" and reference "50" give price "51.50", spread "1.50" and rate "3.00".
            float priceChange = Float.valueOf( itemPC.price ) - Float.valueOf( itemPC.reference );
            itemPC.spread = df.format(priceChange);
            itemPC.rate          = df.format(priceChange / Float.valueOf( itemPC.reference ) * 100f);

            String[] dhl        = itemPC.dayHighLow.split( "\\," ); //  day high low
            itemPC.maxPrice     = dhl[0];    //  day high
            itemPC.minPrice     = dhl[1];    //  day low

            //  parse bull bear value
            itemPC.bullBearBuy  = Float.valueOf( bullBearValue[ 1 ]);    //  bull buy
            itemPC.bullBearSell = Float.valueOf( bullBearValue[ 0 ]);   //  bear sell

            // Extends match with the sequence number. A second parse of the same object sees one
            // more field and does not take the same branch, so each match string should be parsed
            // once.
            itemPC.match += ( "," + itemPC.seq );
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the four depth lists from the buy and sell strings, which alternate price,amount.
     * "10.5,200,10.4,150" gives prices ["10.50","10.40"] and amounts ["200","150"]. The lists are
     * replaced first, so a null or empty side leaves empty lists. A non-numeric price stops
     * parsing, leaves the lists partly filled and is silently ignored.
     */
    public static void parsePriceDepth(ItemPriceDepth depth) {
        try {
            depth.pricesBuy     = new ArrayList<>();
            depth.pricesSell    = new ArrayList<>();
            depth.amountsBuy    = new ArrayList<>();
            depth.amountsSell   = new ArrayList<>();

            DecimalFormat df = new DecimalFormat("#.##");
            df.applyPattern("0.00");

            if( depth.depthBuy != null && !"".equals( depth.depthBuy ) ) {
                String[] buys = depth.depthBuy.split("\\,");

                for (int i = 0; i < buys.length; i++) {
                    if (i % 2 == 0) depth.pricesBuy.add(df.format(Float.valueOf(buys[i])));
                    if (i % 2 == 1) depth.amountsBuy.add(buys[i]);
                }
            }

            if( depth.depthSell != null && !"".equals( depth.depthSell ) ) {
                String[] sells = depth.depthSell.split("\\,");

                for (int i = 0; i < sells.length; i++) {
                    if (i % 2 == 0) depth.pricesSell.add(df.format(Float.valueOf(sells[i])));
                    if (i % 2 == 1) depth.amountsSell.add(sells[i]);
                }
            }
        }
        catch ( Exception e ) {

        }
    }

    /**
     * Delegates unchanged to updateTrendView.
     */
    public static void updateTrendRange(RFStockPrice market, float max, float min, PriceChartView view) {
        updateTrendView(market, max, min, view);
    }

    /**
     * Loads an image into the view and sizes the view to a width taken from stored screen metrics,
     * with a height that keeps the bitmap's aspect ratio. Sizing waits for a separate decoded
     * fetch, so the view may first draw at its old size. The context must be an Activity for the
     * UI-thread call.
     */
    public static void loadResizedImage(Context ctx, Uri imgUri, SimpleDraweeView imgView) {
        SharedPreferences pref = AppApplication.preferences;
        com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(imgUri).build();

        com.facebook.datasource.DataSource
                dataSource =
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(request, ctx);
        dataSource.subscribe(new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
            @Override
            public void onFailureImpl(com.facebook.datasource.DataSource dataSource) {
                if (dataSource != null) dataSource.close();
            }

            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                // Only a finished data source with a bitmap triggers resizing; intermediate or
                // empty results are skipped.
                if (dataSource.isFinished() && bitmap != null) {
                    try {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();

                                ViewGroup.LayoutParams lp = imgView.getLayoutParams();
                                if (lp == null) {
                                    lp = new ViewGroup.LayoutParams(0, 0);
                                }

                                // Width is the stored screen width minus 35 times the stored
                                // margin value minus 15dp. Both preferences default to 0 when
                                // missing.
                                lp.width = (int) (pref.getFloat(PreferenceKeys.SCREEN_WIDTH, 0) - (pref.getFloat(PreferenceKeys.MARGIN_DP, 0) * 35) - DeviceUtils.dpToPx(15, ctx));
                                // Height follows the bitmap ratio, so a 500x250 bitmap at a width
                                // of 1000 gets a height of 500.
                                lp.height = (int) ((float) (lp.width * height) / width);

                                imgView.setLayoutParams(lp);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The data source is closed after each result so the fetch does not hold the
                // decoded image.
                if (dataSource != null) dataSource.close();
            }
        }, com.facebook.common.executors.CallerThreadExecutor.getInstance());

        com.facebook.drawee.controller.AbstractDraweeControllerBuilder actualRequest = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        actualRequest.setImageRequest(request);

        // Separately attaches a controller so the view loads the same request itself; the fetch
        // above is only used to learn the dimensions.
        imgView.setController(((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) actualRequest).build());
    }

    /**
     * Shows the keyboard for focusView when InputMode is true, and otherwise hides it using that
     * view's window token, so focusView must be attached to hide.
     */
    public static void toggleSoftKeyboard(Context context, View focusView, boolean InputMode) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if( imm == null ) return;

        if( InputMode ) {
            imm.showSoftInput( focusView, InputMethodManager.SHOW_IMPLICIT );
        }
        else {
            imm.hideSoftInputFromWindow( focusView.getWindowToken(), 0 );
        }
    }

    /**
     * Sets the socket item's chart viewport, either between the bull and bear limits or centred on
     * the reference with a margin of at least 3%. Any parsing failure is silently ignored and the
     * chart keeps its previous range.
     */
    public static void updateSocketTrend(ItemSocket itemSk, TrendView trendView, boolean forceBullBear){

        float max, min, up, down, pc, p, margin ;
        boolean ret;

        //  update trend
        if ( itemSk == null ) return;
        if ( trendView == null ) return;

        //  parse trending conditions
        try{
            // Limit mode centres the view on the midpoint of the two limits, with each limit as an
            // edge.
            if(forceBullBear)
            {
                trendView.setPriceDisplayMode(TrendChartView.PriceDisplayMode.BY_LIMIT);
                ret = trendView.updateViewport( (Float.valueOf(itemSk.bullBearSell) + Float.valueOf(itemSk.bullBearBuy)) / 2, itemSk.bullBearSell, itemSk.bullBearBuy, true);
            } else {
                {
                    up = Float.valueOf(itemSk.bullBearSell);
                    down = Float.valueOf(itemSk.bullBearBuy);
                    pc = Float.valueOf(itemSk.reference);

                    max = Float.valueOf(itemSk.maxPrice);
                    min = Float.valueOf(itemSk.minPrice);

                    // Below a reference of 1, the day high and low are replaced by the limits.
                    if (1 > pc) {
                        max = up;
                        min = down;
                    }

                    // The margin is the larger distance of the day high or low from the reference,
                    // so the range is symmetric about the reference.
                    margin = Math.abs( max - pc) > Math.abs(min - pc) ? Math.abs(max - pc) : Math.abs(min - pc);

                    // Grows the margin one price tick at a time until it reaches 3% of the
                    // reference. At reference 100 with a 1.0 margin and a tick of 50 hundredths,
                    // the top edge steps 101.5, 102, 102.5, 103 and stops at a margin of 3.0.
                    while(margin / pc < .03f) {
                        p = pc + margin;
                        p = adjustPriceByTicks(p, 1);
                        margin = p - pc;
                    }

                    trendView.setPriceDisplayMode(TrendChartView.PriceDisplayMode.BY_REFERENCE);
                    ret = trendView.updateViewport(pc, pc + margin, pc - margin, true);
                }
            }
            // When updateViewport returns false, a redraw is requested explicitly.
            if ( !ret ) trendView.postInvalidate();
        } catch (Exception e ) {
        }
    }

    /**
     * Same 3% tick-snapped rule as updateSocketTrend, but centred on the midpoint of the given max
     * and min instead of the reference. Market indexes skip the widening loop. For max 105 and min
     * 95 the median is 100 and the margin 5, already 5%, so the viewport is 95 to 105.
     */
    public static void updateTrendView(RFStockPrice market, float max, float min, PriceChartView trendView) {
        if( market == null ) return;
        if( trendView == null ) return;

        float median, margin;

        //  get middle
        median = ( max + min ) / 2;

        //  parse trending conditions
        try {
            // A median below 1 swaps in the bull and bear limits as the range ends; the median
            // itself stays as computed from the arguments.
            max = 1 > median ? Float.valueOf(market.bullBearSell) : max;
            min = 1 > median ? Float.valueOf(market.bullBearBuy) : min;

            margin = Math.abs(max - median) > Math.abs(min - median) ? Math.abs(max - median) : Math.abs(min - median);

            // Indexes are excluded because their levels are not snapped to the tick table.
            while (!isMarketIndex(market.symbol) && margin / median < .03f) {
                float p = adjustPriceByTicks(median + margin, 1);
                margin = p - median;
            }

            trendView.setPriceDisplayMode(PriceChartView.PriceDisplayMode.BY_REFERENCE);

            if (!trendView.updateViewport(median, median + margin, median - margin, true))
                trendView.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a null context or a finishing Activity. A non-null context that is not an Activity
     * fails the cast and throws.
     */
    public static Boolean isActivityGone(Context ctx) {
        return isEmptyValue(ctx) || ((Activity)ctx).isFinishing();
    }

    public static void updatePriceTrend(RFStockPrice market, TrendView trendView, boolean refresh) {
        updatePriceTrendWithMode(market, trendView, refresh, null);
    }

    /**
     * Removes the member fields from preferences and restarts the main Activity in a fresh task,
     * so any screens on the back stack are closed.
     */
    public static void clearMemberSession(Context ctx) {
        SharedPreferences.Editor editor = AppApplication.preferences.edit();
        editor.remove( "member_token" );
        editor.remove( "member_type" );
        editor.remove( "member_image" );
        editor.remove( "member_name" );
        editor.remove( "member_status" );
        editor.remove( "is_member_login" );
        // commit writes synchronously, so the cleared session is stored before the new task
        // starts.
        editor.commit();

        Intent intent = new Intent(ctx, ActivityMain.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        ctx.startActivity( intent );
    }

    /**
     * Same rule as updateSocketTrend but driven by an RFStockPrice. Refresh mode uses the limits
     * unless they equal the literal pair tested below. Otherwise the view is centred on the
     * reference, with indexes excluded from widening and the display mode taken from the argument
     * or BY_REFERENCE when null.
     */
    public static void updatePriceTrendWithMode(RFStockPrice market, TrendView trendView, boolean refresh, TrendChartView.PriceDisplayMode priceDisplayMode){
        float max, min, up, down, pc, p, margin ;
        boolean ret;

        if ( market == null ) return;
        if ( trendView == null ) return;

        //  parse trending conditions
        try {
			// Exact float comparison against the two literals; when both match, refresh mode is
			// skipped and the reference-centred range is used.
			boolean narrowMode = 9995.0f == market.bullBearSell && 0.01f == market.bullBearBuy;

            if( refresh && !narrowMode ) {
                //  refresh trend
                trendView.setPriceDisplayMode( TrendChartView.PriceDisplayMode.BY_LIMIT );
                ret = trendView.updateViewport((Float.valueOf(market.bullBearSell) + Float.valueOf(market.bullBearBuy)) / 2, Float.valueOf(market.bullBearSell), Float.valueOf(market.bullBearBuy), true);
            }
            else {
                up = Float.valueOf(market.bullBearSell);
                down = Float.valueOf(market.bullBearBuy);
                pc = Float.valueOf(market.reference);

                max = Float.valueOf(market.maxPrice);
                min = Float.valueOf(market.minPrice);

                if (1 > pc) {
                    max = up;
                    min = down;
                }

                margin = Math.abs(max - pc) > Math.abs(min - pc) ? Math.abs(max - pc) : Math.abs(min - pc);

                // The loop needs a positive tick size from getTickSize to make progress.
                while (!isMarketIndex(market.symbol) && margin / pc < .03f) {
                    p = pc + margin;
                    p = adjustPriceByTicks(p, 1);
                    margin = p - pc;
                }

                trendView.setPriceDisplayMode(null == priceDisplayMode ? TrendChartView.PriceDisplayMode.BY_REFERENCE : priceDisplayMode);
                ret = trendView.updateViewport(pc, pc + margin, pc - margin, true);
            }

            if ( !ret ) trendView.postInvalidate();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Gives two lowercase hex characters per byte, padding single digits with "0", so 0x0A becomes
     * "0a" and -1 becomes "ff".
     */
    public static String bytesToHex(byte[] data) {
        String hexStr = "";

        for ( int i = 0; i < data.length; i++ ){
            String st = Integer.toHexString((int) (data[i] & 0xff));
            if (st.length() == 1)
                hexStr += "0";
            hexStr += st;
        }

        return hexStr;
    }

    /**
     * Shows the 35-stock limit alert and returns true when isPoolFull holds, so callers can stop
     * before adding.
     */
    public static boolean checkPoolFullWithAlert(Context ctx, ItemGroupPool pool) {
        if (isPoolFull(ctx, pool)) {
            new DialogHelper().showConfirm(ctx, ctx.getString(R.string.alert_button_ok), null, null, null, "自選股數已達上限35檔！");
            return true;
        }
        return false;
    }

    /**
     * Returns the stored member token, or "" when there is none. An empty token also brings up an
     * alert whose button clears the session and returns to the main screen. The caller still
     * receives "" and must check it.
     */
    public static synchronized String getMemberTokenOrLogin(Context context) {
        String memberToken = AppApplication.preferences.getString("member_token", "");
        if ("".equals(memberToken) && !((Activity) context).isFinishing()) {
            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                    clearMemberSession(context);
                }
            }, null, null, context.getString(R.string.alert_token_empty));
        }
        return memberToken;
    }

    /**
     * Integer.valueOf rejects surrounding whitespace, decimals and null, so " 12" and "1.0" both
     * give false.
     */
    public static boolean isInteger(String in) {
        try {
            Integer.valueOf(in);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Double.valueOf trims whitespace and accepts forms such as "1e3", "NaN" and "1d", so those
     * give true. Null throws and gives false.
     */
    public static boolean isDouble(String in) {
        try {
            Double.valueOf(in);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isFloat(String in) {
        try {
            Float.valueOf(in);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isLong(String in) {
        try {
            Long.valueOf(in);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the 35-stock limit alert when isStockCountFull reports the count over the limit, and
     * returns true in that case.
     */
    public static boolean checkStockLimit(Context context, int count) {
        if (isStockCountFull(context, count)) {
            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "自選股數已達上限35檔！");
            return true;
        }
        return false;
    }

    /**
     * Asks the server for version status, then either forces an update or continues to the next
     * screen. Only the success path is handled here.
     */
    public static void checkAppVersion(final Context ctx) {
        final SharedPreferences pref = AppApplication.preferences;

        ServerRequests.checkVersion( ctx, true, new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String txid, RequestManager manager) {
                ApiResponseParser arp   = new ApiResponseParser( ctx, manager );
                Intent intent;

                // A forced update shows a dialog whose button opens the app's store page and
                // finishes the Activity. The method returns before any further screen is started.
                if( arp.checkVersion( txid, ctx.getString( R.string.api_forcibly_update_app ) ) ) {
                    new DialogHelper().showConfirm(ctx, ctx.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                        @Override
                        public void onPressed(Dialog confirmDialog) {
                            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.rensavia.rensavia" ) );
                            ctx.startActivity( updateIntent );
                            ( (Activity) ctx ).finish();
                        }
                    }, null, null, ctx.getString(R.string.alert_button_update));
                    return;
                }

                // Stores the version value reported by the server under "use_service" before
                // choosing the next screen.
                pref.edit().putString( "use_service", arp.getCached( "verifyVersion" ) ).commit();

                // When the server's version value equals this build's version name literal, the
                // purchasing screen opens; any other value opens the flash screen.
                if( "1.24.0".equals( arp.getCached( "verifyVersion" ) ) ) {
                    intent = new Intent( ctx, ActivityPurchasing.class );
                }
                else {
                    intent = new Intent( ctx, ActivityXFlash.class );
                }

                ctx.startActivity( intent );
            }
        });
    }

    /**
     * Moves a price by a number of ticks on the grid for its price band. The price in cents is
     * first floored to a multiple of the tick, then ticks is added, so an off-grid price moves to
     * the next grid point.
     */
    public static float adjustPriceByTicks(float p, int ticks){
        int key = Math.round(p*100);
        int reward = getTickSize(p);

        // Price 12.34 with a tick of 5 gives 1234/5=246, plus 1 is 247, times 5 is 1235, so 12.35.
        // Price 12.35 goes to 12.40.
        return Float.valueOf(reward * ((key / reward) + ticks)) / 100;
    }

    /**
     * Writes len bytes starting at index as lowercase hex. The mask removes the sign bits of
     * negative bytes, so 0xAB becomes "ab".
     */
    static String bytesToHexRange(byte[] bytes, int index, int len) {
        StringBuilder hex = new StringBuilder();
        int x, y;
        while (len-- > 0) {
            x = bytes[index++];
            y = (x >> 4) & 0xf;
            // Adding 0x30 maps 0 to 9 onto the ASCII digits, and adding 0x57 maps 10 to 15 onto
            // 'a' to 'f'.
            y += y < 10 ? 0x30 : 0x57;
            hex.append((char) y);
            y = x & 0xf;
            y += y < 10 ? 0x30 : 0x57;
            hex.append((char) y);
        }//  endwhile
        return hex.toString();
    }

    /**
     * Returns only the first 32 of the 64 hex characters of the key's SHA-256 digest.
     */
    private static String sha256Key(String key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] bytes = key.getBytes("UTF-8");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        bytes = digest.digest(bytes);
        StringBuilder hash = new StringBuilder(bytesToHex(bytes));
        hash = hash.delete(32, hash.length());
        return hash.toString();
    }

    /**
     * Builds the 16-byte IV from the last 16 hex characters of SHA-256(aesKey), taken as ASCII
     * bytes. Paired with createAesKey, the same token always gives the same key and IV, which
     * decryptAes relies on.
     */
    private static AlgorithmParameterSpec createIv(String aesKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] tmpBytes = aesKey.getBytes("UTF-8");
        MessageDigest aesMD = MessageDigest.getInstance("SHA-256");
        // digest resets the MessageDigest, so the next line hashes the same bytes again and gets
        // the same result; this result is not used.
        aesMD.digest(tmpBytes);
        String tmpStr = bytesToHex(aesMD.digest(tmpBytes));
        String kk = tmpStr.substring(tmpStr.length() - 16, tmpStr.length());
        return new IvParameterSpec(kk.getBytes());
    }

    /**
     * Builds a 128-bit AES key from the first 16 hex characters of SHA-256(aesKey), taken as ASCII
     * bytes.
     */
    private static SecretKeySpec createAesKey(String aesKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] tmpBytes = aesKey.getBytes("UTF-8");
        MessageDigest aesMD = MessageDigest.getInstance("SHA-256");
        String tmpStr = bytesToHex(aesMD.digest(tmpBytes));
        String kk = tmpStr.substring(0, 16);
        return new SecretKeySpec(kk.getBytes(), "AES");
    }

    /**
     * Reads a UTF-8 asset and returns its text. Read or open errors return whatever was read so
     * far, and a missing file returns "".
     */
    public static String readAssetText(Context context, String filePath) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            final String encode = "UTF-8";
            InputStream is = context.getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(is, encode));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so the line breaks of the asset are lost.
                sb.append(line);
            }
        } catch (IOException e) {
            //  return what was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //  ignore close failure
                }
            }
        }
        String val = sb.toString();
        return val;
    }

    /**
     * Maps levels 0 to 8 to icon resources, with -1 sharing the level-0 icon. Any other value
     * returns 0, which is no resource.
     */
    public static int getBatteryIcon(int val){
        int ic_res = 0;

        switch (val){
            case 8: ic_res = R.mipmap.icon_battery_8; break;
            case 7: ic_res = R.mipmap.icon_battery_7; break;
            case 6: ic_res = R.mipmap.icon_battery_6; break;
            case 5: ic_res = R.mipmap.icon_battery_5; break;
            case 4: ic_res = R.mipmap.icon_battery_4; break;
            case 3: ic_res = R.mipmap.icon_battery_3; break;
            case 2: ic_res = R.mipmap.icon_battery_2; break;
            case 1: ic_res = R.mipmap.icon_battery_1; break;
            case -1:
            case 0: ic_res = R.mipmap.icon_battery_0; break;
        }

        return ic_res;
    }

    /**
     * Column titles for the price-history table, in order: date, stock code, open, high, low,
     * close and volume.
     */
    public static ItemOwlData createHistoryTitles() {
        ItemOwlData titles = new ItemOwlData();

        titles.addTitle("日期");
        titles.addTitle("股票代號");
        titles.addTitle("開盤價");
        titles.addTitle("最高價");
        titles.addTitle("最低價");
        titles.addTitle("收盤價");
        titles.addTitle("成交量");

        return titles;
    }

    /**
     * Returns the first enum constant whose id, starwave id, name or exchange equals the symbol,
     * or null when none matches, including for a null symbol.
     */
    public static MarketIndexCate findMarketIndexCate(String symbol) {
        for( MarketIndexCate mark : MarketIndexCate.values() ) {
            if( mark.id.equals( symbol ) || mark.starwaveId.equals( symbol ) || mark.name.equals( symbol ) || mark.exchange.equals( symbol ) ) {
                return mark;
            }
        }

        return null;
    }

    /**
     * Sums stock counts across all pools and returns 0 when the global list is null.
     */
    public static int countAllStocks() {
        int n = 0;

        if(AppApplication.groupPoolList == null) return n;

        for(ItemGroupPool pool : AppApplication.groupPoolList) {
            n += pool.stocks.size();
        }

        return n;
    }

    /**
     * Returns the push token, or "" while none is available, so checksum and request code never
     * see null. The log line records only whether the token exists.
     */
    public static String getFirebaseToken() {
        final String token = FirebaseInstanceId.getInstance().getToken();

        Log.d("DEV", token == null ? "token = null" : "token received");

        return token == null ? "" : token;
    }

    public static String getDeviceToken() {
        return getFirebaseToken();
    }

    /**
     * Builds a loading dialog that back press and outside touches cannot close; the caller must
     * close it.
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog loadingDialog = new Dialog(context, R.style.dialogBgStyle);

        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(new ProgressView(context));

        return loadingDialog;
    }

    /**
     * Shows a loading dialog when the Activity is not finishing and returns it whether or not it
     * was shown. A negative timeout turns off auto-cancel.
     */
    public static Dialog showLoadingDialog(final Context context, final int timeoutInMilliSeconds) {
        final Dialog loadingDialog = createLoadingDialog( context );

        if( !((Activity)context).isFinishing() ) {
            loadingDialog.show();
        }

        if ( timeoutInMilliSeconds >= 0 ) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // with one, normally the UI thread.
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    if( !((Activity)context).isFinishing() && loadingDialog.isShowing() ) {
                        loadingDialog.cancel();
                    }
                }
            }, timeoutInMilliSeconds );
        }

        return loadingDialog;
    }

    /**
     * Skips a null dialog, one already showing, or a finishing Activity, so repeated calls never
     * show the dialog twice.
     */
    public static void showDialogSafely(Context context, Dialog dialog) {
        if( ((Activity)context).isFinishing() || dialog == null || dialog.isShowing() ) return;

        dialog.show();
    }

    /**
     * Encrypts the string with AES/CBC/PKCS5Padding using the key and IV derived from token, and
     * returns Base64 without line breaks. The same value and token always give the same output.
     */
    public static synchronized String encryptAes(String value, String token) {
        String result = "";
        AlgorithmParameterSpec ivSpec;
        Cipher cipher;
        SecretKeySpec skeySpec;
        byte[] encrypted = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            skeySpec = createAesKey( token );
            ivSpec = createIv( token );
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            encrypted = cipher.doFinal( value.getBytes() );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // NO_WRAP keeps the result on one line, so it can go into a request parameter as is.
        result = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        return result;
    }

    public static String encodeData(String value, String token) {
        return encryptAes(value, token);
    }

    /**
     * Reverses encryptAes with the same token-derived key and IV. DEFAULT decoding also accepts
     * input with line breaks. Crypto and encoding failures are thrown to the caller.
     */
    public static synchronized String decryptAes(String encrypted, String token)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, createAesKey(token), createIv(token));
        byte[] result = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        if (result == null) return "";

        // Trimming drops surrounding whitespace from the decrypted text.
        return new String(result).trim();
    }

    /**
     * Returns the MD5 of the string as 32 lowercase hex characters, or null if the platform has no
     * MD5.
     */
    public static synchronized String md5Hex(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = null;
            md.update(key.getBytes());
            digest = md.digest();
            String hex = bytesToHexRange(digest, 0, digest.length);
            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
