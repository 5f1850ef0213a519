/*
 * Holds one request's URL, POST parameters (null selects GET on retry), error listener and
 * progress dialog.
 */
package com.rensavia.rensavia.utils.api;

import android.app.ProgressDialog;

import app.network.HttpClient.ErrorListener;
import app.network.RequestParams;

public class RequestInfo {
    public String url;
    public boolean showProgress = false;
    public RequestParams callback;
    public ErrorListener errorListener;
    public ProgressDialog progressDialog;
}
