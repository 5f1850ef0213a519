package com.velrilio.capitalcertlib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One certificate request to the broker's mobile gateway: prepare it with queryCertCn,
 * applyCert, renewCert or checkCertStatus, then send. The request is a GET of
 * vorderGW/MobileGateway.aspx on the (test-)apgateway host with FUNC naming the operation and
 * IDNO, CN, CSR, CERTID as parameters; the reply is plain text with "|" between fields:
 * <ul>
 * <li>QueryCertCN: "66521|&lt;CN&gt;"</li>
 * <li>ApplyCert, RenewCert: "0|&lt;certificate, Base64 of the DER&gt;"</li>
 * <li>CheckCertStatus: "0|?|&lt;certificate&gt;|&lt;status: 0 valid, 20 revoked, 30 expired,
 * 31 expiring&gt;|?|?|?|&lt;opened: 0 not yet&gt;"</li>
 * </ul>
 * The callback runs on the request thread with the sequence number, the request code of the
 * prepared operation (the CapitalCert step its reply leads to) and the body, or "E999:" and the
 * reason when the connection fails.
 */
public class RequestMobileGateway {
    public static final int REQUEST_CERT_CN = 0;
    public static final int REQUEST_APPLY_CERT = 2;
    public static final int REQUEST_RENEW_CERT = 2;
    public static final int REQUEST_CERT_STATUS = 8;

    public interface MobileGatewayCallBack {
        void OnMobileGatewayCallBack(long seq, int requestCode, String resultStr);
    }

    private final boolean testMode;
    private final MobileGatewayCallBack callBack;
    private int requestCode;
    private String query;

    public RequestMobileGateway(boolean testMode, MobileGatewayCallBack callBack) {
        this.testMode = testMode;
        this.callBack = callBack;
    }

    public void queryCertCn(String idNo) {
        prepare(REQUEST_CERT_CN, "QueryCertCN", "&IDNO=" + encode(idNo));
    }

    /** certRequest is the CSR already URL-encoded by the caller, so it is sent as it is. */
    public void applyCert(String idNo, String commonName, String certRequest) {
        prepare(REQUEST_APPLY_CERT, "ApplyCert", "&IDNO=" + encode(idNo) + "&CN=" + encode(commonName) + "&CSR=" + certRequest);
    }

    /** certRequest is the CSR already URL-encoded by the caller, so it is sent as it is. */
    public void renewCert(String idNo, String commonName, String certRequest) {
        prepare(REQUEST_RENEW_CERT, "RenewCert", "&IDNO=" + encode(idNo) + "&CN=" + encode(commonName) + "&CSR=" + certRequest);
    }

    public void checkCertStatus(String idNo, String commonName, String certId) {
        prepare(REQUEST_CERT_STATUS, "CheckCertStatus", "&IDNO=" + encode(idNo) + "&CN=" + encode(commonName) + "&CERTID=" + encode(certId));
    }

    public void send() {
        String url = (testMode
                ? "https://test-apgateway.broker.example/vorderGW/MobileGateway.aspx?FUNC="
                : "https://apgateway.broker.example/vorderGW/MobileGateway.aspx?FUNC=") + query;
        final int code = requestCode;
        HttpRequest httpRequest = new HttpRequest("MobileGateway");
        httpRequest.setUrl(url);
        httpRequest.setGetMethod(true);
        httpRequest.setCallBackAddr(new HttpRequest.OnDataCallBack() {
            @Override
            public void OnCallback(long seq, String data) {
                callBack.OnMobileGatewayCallBack(seq, code, data);
            }
        });
        httpRequest.start();
    }

    private void prepare(int requestCode, String function, String parameters) {
        this.requestCode = requestCode;
        this.query = function + parameters;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
