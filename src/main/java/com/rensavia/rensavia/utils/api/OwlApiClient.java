package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.rensavia.rensavia.R;

import java.util.ArrayList;
import java.util.List;

public class OwlApiClient {

    /**
     * API paths served by the mini server. All other paths go to the main server.
     */
    private List<String> codes = new ArrayList<>();
    private Context context;

    public OwlApiClient(Context context) {
        this.context = context;

        // 設置小台路徑
        codes.add(context.getString(R.string.owl_app_day_code));
        codes.add(context.getString(R.string.owl_app_stop_buy));
        codes.add("BU1-12178a");
        codes.add(context.getString(R.string.owl_app_legalperson_code));     // 法人
        codes.add(context.getString(R.string.owl_app_themain_code));         // 主力
        codes.add("BU1-12192a");
        codes.add("BU1-13178a");
        codes.add("BU1-13179a");
        codes.add("BU1-13180a");
        codes.add(context.getString(R.string.owl_app_vouchers_code));        // 券商
        codes.add(context.getString(R.string.owl_app_week_code));
        codes.add(context.getString(R.string.owl_app_month_code));
        codes.add(context.getString(R.string.owl_app_cost_line));
    }

    /**
     * extract api path part from the url.
     * @return API parts or empty string if wrong using
     */
    public String extractApiPath(final String url) {
        try {
            // replaceAll treats both server URLs as regular expressions. Example: a remainder
            // "/abc/x" splits to ["", "abc", "x"] and gives "abc". A null url, or one with no "/",
            // gives "".
            String path = url.replaceAll(context.getString(R.string.owl_api_server_url), "");
            path = path.replaceAll(context.getString(R.string.mini_owl_api_server_url), "");
            String[] tokens = path.split("/");
            return tokens[1];
        } catch (Exception e1) {
            return "";
        }
    }

    public String selectServerUrl(String apiPath) {
        // A null or unlisted path goes to the main server.
        if (apiPath != null && codes.contains(apiPath)) {
            return context.getString(R.string.mini_owl_api_server_url);
        }
        return context.getString(R.string.owl_api_server_url);
    }

    /**
     * Always uses the websocket server and ignores the code list.
     */
    public void sendWsGet(String token, String apiPath, RequestDispatcher.ResultListener listener) {
        String server = context.getString(R.string.owl_api_ws_server_url);

        RequestDispatcher requester = new RequestDispatcher(context);
        requester.setAuthHeader("Authorization", "Bearer " + token);
        requester.setListener(listener);
        requester.executeSimpleRequest(server + apiPath, false, false);
    }

    /**
     * Send an authorized request to the OWL API server
     * @param token authorization token for API access
     * @param apiPath URI path for the target API
     * @param listener notified when the response returns
     */
    public void sendGet(String token, String apiPath, RequestDispatcher.ResultListener listener) {
        // Server and path are joined with no separator added.
        String server = selectServerUrl(apiPath);

        RequestDispatcher requester = new RequestDispatcher(context);
        requester.setAuthHeader("Authorization", "Bearer " + token);
        requester.setListener(listener);
        requester.executeSimpleRequest(server + apiPath, false, false);
    }

    /**
     * Send an authorized request to the OWL API server
     * @param token authorization token for API access
     * @param apiPath URI path for the target API
     * @param p1 first extra path segment for URI
     * @param p2 second extra path segment for URI
     * @param listener notified when the response returns
     */
    public void sendGetWithPath(String token, String apiPath, String p1, String p2, RequestDispatcher.ResultListener listener) {
        String server = selectServerUrl(apiPath);

        RequestDispatcher requester = new RequestDispatcher(context);
        requester.setAuthHeader("Authorization", "Bearer " + token);
        requester.setListener(listener);
        // Null segments appear as the text "null" in the URL.
        requester.executeSimpleRequest(server + apiPath + "/" + p1 + "/" + p2, false, false);
    }

}
