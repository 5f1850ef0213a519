/*
 * Wraps a RequestManager and turns its ErrorListener events into two outcomes. On success the
 * response goes to the registered ResultListener on the main thread. On failure the manager shows
 * a retry dialog, unless the caller asked to leave errors alone. Each execute variant starts a
 * request through the manager, which records it as its current request. The error handlers fetch
 * that record with peekRequest, so they always refer to the manager's latest request. The variants
 * differ in HTTP method and in when the progress dialog is hidden.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.network.HttpClient.ErrorListener;
import app.network.RequestParams;

public class RequestDispatcher {
    /**
     * Bound to the main looper, so the result listener runs on the UI thread whatever thread the
     * client reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private RequestManager manager;
    private ResultListener listener;

    public RequestDispatcher(Context context) {
        manager = new RequestManager(context);
    }

    public RequestManager getManager() {
        return manager;
    }

    /**
     * POSTs params to url and hides progress on onFinish, while the error handlers only report.
     * With isLeaveAlonError true no error dialog appears, so a failed request is also never queued
     * for retry.
     */
    public void executeRequest(String url, RequestParams params, boolean isShowProgressDialog, boolean isLeaveAlonError) {
        manager.startRequest(url, params, isShowProgressDialog, new ErrorListener() {
            @Override
            public void onFinish() {
                manager.hideProgress();
            }

            @Override
            public void onException(String url, RequestParams params, ErrorListener errorListener, String exceptionInfo) {
                if (!isLeaveAlonError) {
                    manager.showExceptionError(manager.peekRequest(url, params, errorListener));
                }
            }

            @Override
            public void onSuccess(String data) {
                // Removing the URL from the retry queue first keeps a later retry button from
                // resending a request that already succeeded.
                manager.cancelRequest();
                if (listener != null) {
                    // A zero delay defers the call to a later main-loop turn. The listener is
                    // checked again inside because setListener may have cleared it in the
                    // meantime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(data, manager);
                            }
                        }
                    }, 0);
                }
            }

            @Override
            public void onTimeout(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showTimeoutError(manager.peekRequest(url, params, errorListener));
                }
            }

            @Override
            public void onHttpError(String url, RequestParams params, ErrorListener errorListener, int code) {
                if (!isLeaveAlonError) {
                    manager.showHttpError(manager.peekRequest(url, params, errorListener), code);
                }
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showNetworkStatusError(manager.peekRequest(url, params, errorListener));
                }
            }
        });
    }

    /**
     * Like executeRequest, except onFinish hides progress only when isDismiss is true. Exception,
     * timeout and HTTP errors hide it regardless, while the network-unavailable handler does not
     * hide it itself.
     */
    public void executeRequestAndDismiss(String url, RequestParams params, boolean isShowProgressDialog, boolean isLeaveAlonError, boolean isDismiss) {
        manager.startRequest(url, params, isShowProgressDialog, new ErrorListener() {
            @Override
            public void onException(String url, RequestParams params, ErrorListener errorListener, String exceptionInfo) {
                if (!isLeaveAlonError) {
                    manager.showExceptionError(manager.peekRequest(url, params, errorListener));
                }
                manager.hideProgress();
            }

            @Override
            public void onFinish() {
                if (isDismiss) {
                    manager.hideProgress();
                }
            }

            @Override
            public void onSuccess(String data) {
                manager.cancelRequest();
                if (listener != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(data, manager);
                            }
                        }
                    }, 0);
                }
            }

            @Override
            public void onTimeout(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showTimeoutError(manager.peekRequest(url, params, errorListener));
                }
                manager.hideProgress();
            }

            @Override
            public void onHttpError(String url, RequestParams params, ErrorListener errorListener, int code) {
                if (!isLeaveAlonError) {
                    manager.showHttpError(manager.peekRequest(url, params, errorListener), code);
                }
                manager.hideProgress();
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showNetworkStatusError(manager.peekRequest(url, params, errorListener));
                }
            }
        });
    }

    /**
     * Same handling as executeRequest, but through startSimpleRequest, which sends a GET without
     * parameters and sends nothing when url is null.
     */
    public void executeSimpleRequest(String url, boolean isShowProgressDialog, boolean isLeaveAlonError) {
        manager.startSimpleRequest(url, isShowProgressDialog, new ErrorListener() {
            @Override
            public void onFinish() {
                manager.hideProgress();
            }

            @Override
            public void onException(String url, RequestParams params, ErrorListener errorListener, String exceptionInfo) {
                if (!isLeaveAlonError) {
                    manager.showExceptionError(manager.peekRequest(url, params, errorListener));
                }
            }

            @Override
            public void onSuccess(String data) {
                manager.cancelRequest();
                if (listener != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(data, manager);
                            }
                        }
                    }, 0);
                }
            }

            @Override
            public void onTimeout(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showTimeoutError(manager.peekRequest(url, params, errorListener));
                }
            }

            @Override
            public void onHttpError(String url, RequestParams params, ErrorListener errorListener, int code) {
                if (!isLeaveAlonError) {
                    manager.showHttpError(manager.peekRequest(url, params, errorListener), code);
                }
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, ErrorListener errorListener) {
                if (!isLeaveAlonError) {
                    manager.showNetworkStatusError(manager.peekRequest(url, params, errorListener));
                }
            }
        });
    }

    public void setAuthHeader(String header, String key) {
        manager.setAuthHeader(header, key);
    }

    /**
     * Results already posted but not yet run read this field when they run, so replacing or
     * clearing it affects them too.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the raw response body and the manager that ran the request.
     */
    public interface ResultListener {
        void onSuccess(String response, RequestManager manager);
    }
}
