/*
 * Sends an HTTP GET or POST on a background thread and reports the outcome to an ErrorListener on
 * the thread that built this client. get and post store the url, params and listener in fields and
 * check connectivity. They then start a worker that opens the connection (HTTPS sockets go through
 * TlsSocketFactory), applies the optional header and timeout, reads the body and sends one coded
 * Message to the Handler. The Handler turns that code into one listener callback followed by
 * onFinish. setHeader and setTimeout must be called before get or post, because the worker reads
 * those fields when it runs.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient{
    
    /**
     * Message.what codes passed from the worker threads to the handler. EXCEPTION is sent for
     * socket timeouts and dispatches onTimeout, while ERROR carries the exception text for any
     * other failure.
     */
    private final static int SUCCESS = 0x00000000;
    private final static int NONETWORK = 0x00000001;
    private final static int HTTPERROR = 0x00000002;
    private final static int ERROR = 0x00000003;
    private final static int EXCEPTION = 0x00000004;
    
    /**
     * Set by get and post and read later by both the worker thread and the handler, so a new call
     * replaces the values that a still pending callback reports.
     */
    private String url;
    private ErrorListener listener;
    private RequestParams params;
    /**
     * Used as both the read and the connect timeout. It stays 0 unless setTimeout is called, and
     * HttpURLConnection treats 0 as no timeout.
     */
    private int timeoutMillis;
    /**
     * Only one extra request header is kept, and it is sent only when the name is non-null and
     * non-empty.
     */
    private String headerName;
    private String headerValue;
    private Context context = null;
    
    public HttpClient(Context context) {
        this.context = context;
    }
    /**
     * Built with no Looper argument, so it binds to the thread that constructs this client, and
     * every listener call runs there rather than on the worker. Messages are only sent when a
     * listener is set, and onFinish follows every code, unknown ones included.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            
            switch(msg.what){
                case SUCCESS:
                    listener.onSuccess((String) msg.obj);
                    break;
                case NONETWORK:
                    listener.onNetworkUnavailable(url, params, listener);
                    break;
                case HTTPERROR:
                    // msg.obj is the boxed response code, which the cast unboxes.
                    listener.onHttpError(url, params, listener, (int)msg.obj);
                    break;
                case ERROR:
                    listener.onException(url, params, listener, (String)msg.obj);
                    break;
                case EXCEPTION:
                    listener.onTimeout(url, params, listener);
                    break;
                default:
                    break;
            }
            listener.onFinish();
        }
    };
    
    /**
     * Gets one outcome callback per request and then onFinish. The failure callbacks receive the
     * url, params and listener, so an implementation can resubmit the same request.
     */
    public interface ErrorListener{
        public void onSuccess(String data);
        public void onNetworkUnavailable(String url, RequestParams params, ErrorListener listener);
        public void onHttpError(String url, RequestParams params, ErrorListener listener, int status);
        public void onTimeout(String url, RequestParams params, ErrorListener listener);
        public void onException(String url, RequestParams params, ErrorListener listener, String data);
        public void onFinish();
    }

    /**
     * Returns false when there is no active network at all, as well as when the active one reports
     * it is not available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().
                isAvailable();
    }
    
    //强制使用TLSv1.1或TLSv1.2
    private HttpsURLConnection configureTls(URLConnection conn){
        // The cast holds only for HTTPS URLs, and get and post call this only in that case. The
        // connection's existing factory becomes the delegate, so only the enabled protocol
        // versions change.
        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        SSLSocketFactory ssl;
            ssl = new TlsSocketFactory(httpsConn.getSSLSocketFactory());
            httpsConn.setSSLSocketFactory(ssl);
        return httpsConn;
    }

    //httpCode返回response状态码，如果不等于200，均属于非正常情况
    public static boolean isSuccessCode(int httpCode){
        // Only 200 counts as success. A 201 or 204 returns false, so get and post report it
        // through onHttpError and do not read the body.
        if(httpCode == HttpURLConnection.HTTP_OK)
            return true;
        else
            return false;
    }
    
    /**
     * Joins pairs with '&' in insertion order, URL-encoding key and value as UTF-8, and turns a
     * null value into an empty one. For example, (a, "1 2") and (b, null) give a=1+2&b=. A pair
     * whose key is application/json is written as its raw value with no key or '=', so a single
     * such pair sends a JSON body. A null params throws NullPointerException, which post reports
     * as ERROR.
     */
    public String encodeParams(RequestParams params) throws UnsupportedEncodingException{
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        String value;
        for(Pair<String,String> pair:params.getPairs()){
            //只有在第一次时，不加&符号，在第二次循环及以后才加上&符号
            if(first)
                first = false;
            else
                sb.append("&");
            if("application/json".equals(pair.first))
                value = pair.second;
            else{
                //key加上=和value都需要urlencode
                sb.append(URLEncoder.encode(pair.first, "UTF-8"));
                sb.append("=");
                value = URLEncoder.encode((pair.second!=null)?pair.second:"", "UTF-8");
            }
            sb.append(value);
        }
        return sb.toString();
    }
    
    /**
     * Returns at once, and the result arrives later through the handler. With no network,
     * NONETWORK is posted and no thread is started.
     */
    public void get(String url, HttpClient.ErrorListener listener){
        this.listener = listener;
        this.url = url;
        //此处对网络进行判断
        if (isNetworkAvailable(context)) {
            Thread getThread = new Thread(){
                @Override
                public void run(){
                    
                    HttpURLConnection conn = null;
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try{
                        // This local URL shadows the field, so HttpClient.this.url is needed to
                        // reach the stored string.
                        URL url = new URL(HttpClient.this.url);
                        //如果使用https请求
                        if(url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https"))
                            conn = configureTls(url.openConnection());
                        else
                            conn = (HttpURLConnection)url.openConnection();
                        //判断头部,header不为空且不为空字符串
                        if(headerName != null && !"".equals(headerName))
                            conn.setRequestProperty(headerName, headerValue);
                        //超时设置
                        conn.setReadTimeout(timeoutMillis);
                        conn.setConnectTimeout(timeoutMillis);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        // Thread.interrupted clears the flag. The thrown InterruptedException
                        // reaches the generic catch and is reported as ERROR.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        if (!isSuccessCode(conn.getResponseCode())) {
                            if (HttpClient.this.listener != null) {
                                // The body of a non-200 response is never read; only the status
                                // code is passed on.
                                handler.obtainMessage(HTTPERROR, conn.getResponseCode()).sendToTarget();
                            }
                        }
                        else {
                            //返回response
                            isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                            br = new BufferedReader(isr);
                            String line;
                            StringBuilder sb = new StringBuilder();
                            // readLine drops line terminators, so a multi-line body arrives joined
                            // with no separators: "a\nb" becomes "ab".
                            while((line = br.readLine()) != null)
                                sb.append(line);
                            if (HttpClient.this.listener != null)
                                handler.obtainMessage(SUCCESS, sb.toString()).sendToTarget();
                        }
                    }
                    catch(SocketTimeoutException e){
                        // SocketTimeoutException is an IOException, so it must be caught first for
                        // timeouts to map to EXCEPTION rather than ERROR.
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(EXCEPTION).sendToTarget();
                    } catch(IOException e){
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(ERROR, e.toString()).sendToTarget();
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(ERROR, e.toString()).sendToTarget();
                    } finally{
                        /*
                        finally语句块，目的是为了执行最后可能需要执行的代码，不管try语句中是否出现异常
                        都要执行代码，主要是退出当前方法，所以return之前一定先执行finally语句块中的内容
                        */
                        closeInputStreamReader(isr);
                        closeBufferedReader(br);
                        //关闭http连接
                        disconnect(conn);
                    }
                }
            };
            getThread.start();
        }
        else {
            // Checks the parameter rather than the field, but both hold the same value at this
            // point.
            if (listener != null)
                handler.obtainMessage(NONETWORK).sendToTarget();
        }
    }
    
    /**
     * Same flow as get, except that the encoded params are written as the request body before the
     * response code is read.
     */
    public void post(String url, RequestParams params, HttpClient.ErrorListener listener){
        this.url = url;
        this.params = params;
        this.listener = listener;
        // 此处对网络进行判断
        if (isNetworkAvailable(context)) {
            Thread postThread = new Thread(){
                @Override
                public void run(){
                    
                    HttpURLConnection conn = null;
                    OutputStream os = null;
                    BufferedWriter bw = null;
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try{
                        URL url = new URL(HttpClient.this.url); 
                        //如果使用https,使用TLSv1.1或TLSv1.2
                        if(url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https"))
                            conn = configureTls(url.openConnection());
                        else
                            conn = (HttpURLConnection)url.openConnection();
                        //判断头部,header不为空且不为空字符串
                        if(headerName != null && !"".equals(headerName))
                            conn.setRequestProperty(headerName, headerValue);
                        //超时设置
                        conn.setReadTimeout(timeoutMillis);
                        conn.setConnectTimeout(timeoutMillis);
                        conn.setRequestMethod("POST");
                        // Android's connection sends a body for POST by itself; the JDK's needs doOutput.
                        conn.setDoOutput(true);
                        // getOutputStream opens the connection itself, so the body is sent before
                        // connect(), which then has no effect on the already open connection.
                        os = conn.getOutputStream();
                        bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        //参数编码，写入到os流中
                        bw.write(encodeParams(HttpClient.this.params));
                        // Flushing pushes the buffered UTF-8 text into the connection's stream
                        // before the response is requested. Closing happens only in finally.
                        bw.flush();
                        conn.connect();
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        if (!isSuccessCode(conn.getResponseCode())) {
                            if (HttpClient.this.listener != null) {
                                handler.obtainMessage(HTTPERROR, conn.getResponseCode()).sendToTarget();
                            }
                        }
                        else {
                            //返回response
                            isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                            br = new BufferedReader(isr);
                            String line;
                            StringBuilder sb = new StringBuilder();
                            while((line = br.readLine()) != null)
                                sb.append(line);
                            if (HttpClient.this.listener != null)
                                handler.obtainMessage(SUCCESS, sb.toString()).sendToTarget();
                        }
                    }
                    catch(SocketTimeoutException e){
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(EXCEPTION).sendToTarget();
                    } catch(IOException e){
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(ERROR, e.toString()).sendToTarget();
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (HttpClient.this.listener != null)
                            handler.obtainMessage(ERROR, e.toString()).sendToTarget();
                    } finally{
                        // The writer is closed before the stream under it. Each helper ignores
                        // null, so resources never opened because of an early failure are skipped.
                        closeWriter(bw);
                        closeStream(os);
                        closeInputStreamReader(isr);
                        closeBufferedReader(br);
                        disconnect(conn);
                    }
                }
            };
            postThread.start();
        } else {
            if (listener != null)
                handler.obtainMessage(NONETWORK).sendToTarget();
        }
    }
    
    /**
     * The close helpers print and swallow IOException, so one failing close in a finally block
     * does not stop the closes after it.
     */
    public void closeBufferedReader(BufferedReader br){
        if(br != null)
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    public void closeWriter(BufferedWriter bw){
        if(bw != null)
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    public void closeInputStreamReader(InputStreamReader isr){
        if(isr != null)
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    public void closeStream(OutputStream os){
        if(os != null)
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    public void disconnect(HttpURLConnection conn){
        if(conn != null)
            conn.disconnect();
    }
    
    public void setHeader(String headerName, String headerValue){
        this.headerName = headerName;
        this.headerValue = headerValue;
    }
    
    /**
     * Milliseconds, used for both connect and read. It applies to requests started after this
     * call.
     */
    public void setTimeout(int timeoutMillis){
        this.timeoutMillis = timeoutMillis;
    }

}
