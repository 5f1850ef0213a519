/*
 * Manages one user's signing certificate from login to signing. initCert fetches an RSA public
 * key, encrypts the password with it and hands off to requestLogin, which picks an account and
 * starts processStep(-1). processStep loads or creates the `.key` and `.cert` files under
 * filesDir/certDirName. It also talks to RequestMobileGateway for the CN, the certificate
 * application or renewal, and the status query. queryCertStatus then decides whether to ask for
 * activation, renew, or wipe the files and start over. All steps share the instance's mutable
 * fields, and the initialized and ready flags gate getSign, so initCert must run first to set
 * filesDir, context, idNumber and callback.
 */
package com.velrilio.capitalcertlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilio.capitalcertlib.callback.CertCallback;
import com.velrilio.capitalcertlib.callback.SignCallback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import pki.core.encoding.ByteEncoder;
import pki.core.crypto.cert.CertCrypto;
import pki.core.crypto.key.KeyHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Holds all certificate state for one logged-in ID. Every asynchronous step reads and writes these
 * public fields, so a later step relies on the fields that earlier steps left behind.
 */
public class CapitalCert {
    /**
     * Selects test or production gateway URLs in every request and picks the certificate directory
     * name in the constructor.
     */
    public final boolean testMode;
    public final CertCrypto crypto;
    /**
     * Singleton slot filled lazily by getInstance; it is public and static, so any caller can
     * replace it.
     */
    public static CapitalCert instance;

    /**
     * Static setter that also returns the value, called from anonymous callbacks as
     * setReady(CapitalCert.this, ...); getSign refuses to sign until this is true.
     */
    public static boolean setReady(CapitalCert cert, boolean ready){
        cert.ready = ready;
        return ready;
    }
    /**
     * Same pattern as setReady for the initialized flag; requestLogin sets it once an account
     * number is found.
     */
    public static boolean setInitialized(CapitalCert cert, boolean initialized){
        cert.initialized = initialized;
        return initialized;
    }

    /**
     * testMode matters only on the first call; later calls return the existing instance even if a
     * different testMode is passed.
     */
    public static CapitalCert getInstance(boolean testMode) {
        if (instance == null) {
            instance = new CapitalCert(testMode);
        }
        return instance;
    }

    public boolean initialized = false;//撈到帳號後才會變true
    public boolean ready = false;//憑證開通才會變true

    /**
     * getSign passes this text back as the failure message while ready is false. deleteCertFiles
     * and queryCertStatus overwrite it as the status changes.
     */
    public String statusText = "";//憑證狀態,未開通時簽章回傳用

    /**
     * Subdirectory of filesDir, either "TestCert" or "Cert", so test and production certificates
     * never share files.
     */
    public String certDirName;//憑證要放的資料夾
    /**
     * Also the base name of the `.key` and `.cert` files, so each ID has its own pair, and getSign
     * compares its id argument against it.
     */
    public String idNumber;//回傳時候用
    public String accountNo;//開通時候用
    public String brokerId;//開通時候用
    /**
     * Holds the key text that follows the CN line in the `.key` file. saveKeyFile sets it, and
     * getSign loads it with crypto.loadKey.
     */
    public String keyData = "";//私鑰資料,簽章時會用
    /**
     * First line of both the `.key` and `.cert` files. It is used as the CN in the CSR subject and
     * is sent with every gateway request.
     */
    public String commonName = "";//先看本地有沒有,有的話會用來比對是否為當前登入者
    /**
     * Certificate text that follows the CN line in the `.cert` file. It is the source for the
     * certificate ID, the validity dates and the binary field in getSign.
     */
    public String certData = "";//憑證資料,簽章時回傳
    /**
     * Derived from certData by crypto.getCertId at the start of queryCertStatus and sent as the
     * certificate identifier in the status check.
     */
    public String encodedCert = "";//憑證ID,撈憑證狀態時會用

    /**
     * Set from context.getFilesDir() in initCert. Every certificate path is built from it, so file
     * operations need initCert to have run.
     */
    public File filesDir;
    public Context context;
    /**
     * Stays null until initCert or openCert assigns it. Every network callback reports through it.
     */
    public CertCallback callback = null;

    /**
     * Only fixes the mode, the directory name and the crypto helper. Files, context and user data
     * are filled in later by initCert.
     */
    public CapitalCert(boolean testMode) {
        this.testMode = testMode;
        certDirName = (testMode ? "TestCert" : "Cert");
        crypto = new CertCrypto();
    }


    /**
     * Removes the PEM header only when a newline directly follows it, and removes the footer. It
     * then Base64-decodes the rest into an X.509 SubjectPublicKeyInfo and builds an RSA PublicKey
     * that initCert uses to encrypt the password.
     */
    public final PublicKey parsePublicKey(String publicKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String replace = publicKeyString.replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", "");
        byte[] keyBytes = Base64.decode(replace, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    /**
     * Posts UI work back to the thread that owns the handler. It holds the CapitalCert through a
     * WeakReference so a pending message does not keep the object alive. Only message code 2077 is
     * acted on.
     */
    public static class MsgHandler extends Handler {
        public final WeakReference<CapitalCert> certRef;
        public MsgHandler(CapitalCert reference) {
            certRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CapitalCert certObj = certRef.get();
            switch (msg.what){
                case 2077://顯示開通視窗
                    // Runs on the handler's Looper thread, so the dialog is built there rather
                    // than on the network callback thread that sent the message.
                    certObj.showStartupDialog(certObj.idNumber);
                    break;
                default:break;
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * CapitalCert. That thread must have a Looper, normally the main thread.
     */
    public final Handler handler = new MsgHandler(this);

    /**
     * Deletes both certificate files for the current idNumber and clears every derived field.
     * statusText becomes "no certificate", so a later getSign reports that state.
     */
    public final void deleteCertFiles() {
        File certDir = new File(filesDir, certDirName);
        File keyFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
        if (keyFile.exists()) {
            keyFile.delete();
        }
        File certFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
        if (certFile.exists()) {
            certFile.delete();
        }

        commonName = "";
        keyData = "";
        certData = "";
        encodedCert = "";
        statusText = "無憑證";
    }

    /**
     * Dispatches on step. Any negative value inspects the local files, 0 generates a key and
     * applies for a certificate, 2 and 8 query status, 7 renews, and 6 shows the activation
     * dialog. Any other value only makes sure the directory exists. Several branches call back
     * into processStep, some directly and some from gateway callbacks, to move to the next step.
     */
    public final void processStep(int step) {
        File certDir = new File(filesDir, certDirName);
        // Creates the directory first so the FileWriter calls in later steps have a parent to
        // write into.
        if (!certDir.exists()) {
            certDir.mkdirs();
        }

        // Determine which process to execute based on the step
        if (step < 0) {
            // Both readers are attempted independently. A missing file leaves its reader null, and
            // the four combinations of null and non-null choose the branch below.
            FileReader keyFileReader = null, certFileReader = null;
            try {
                keyFileReader = new FileReader(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                certFileReader = new FileReader(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            // With no local files, the CN is fetched from the gateway. The callback then continues
            // with the request code the gateway reports, so the next step is whatever queryCertCn
            // associated with the request.
            if (certFileReader == null && keyFileReader == null) {//沒有憑證檔 撈憑證CN
                RequestMobileGateway requestMobileGateway = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                    @Override
                    public void OnMobileGatewayCallBack(long seq, int requestCode, String resultStr) {
                        // An empty reply or one containing "E999:" is treated as a connection
                        // failure with code 999; any other unexpected reply gives 998.
                        if (resultStr == null || resultStr.isEmpty() || resultStr.contains("E999:")) {
                            callback.onFailure(idNumber, 999, "憑證CN取得連線失敗");
                            return;
                        }
                        String[] result = resultStr.split("\\|");
                        // The reply is pipe-separated. For a reply "66521|X", commonName becomes
                        // "X" trimmed; any other first field or a single field fails with 998.
                        if (result.length >= 2 && result[0].equals("66521")) {
                            commonName = result[1].trim();
                            processStep(requestCode);
                        } else {
                            callback.onFailure(idNumber, 998, "憑證CN取得失敗");
                        }
                    }
                });
                requestMobileGateway.queryCertCn(idNumber);//依照提供方法走 生產 或 測試
                requestMobileGateway.send();
            } else {
                // A certificate without its key can't be used for signing. Both files are removed,
                // and processStep(-1) then finds neither file and starts the CN query.
                if (certFileReader != null && keyFileReader == null) {//沒有私鑰檔 刪除已有資料
                    try {
                        certFileReader.close();
                        deleteCertFiles();
                        processStep(-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // A key without a certificate is kept only if its stored CN belongs to the current
                // ID. In that case queryCertStatus can supply the certificate body and save the
                // `.cert` file.
                if (certFileReader == null) {//只有私鑰檔
                    try {
                        // The file layout is one CN line followed by the key text. Each later line
                        // is re-joined with "\n", so the key keeps its line structure with a
                        // trailing newline.
                        BufferedReader line_reader = new BufferedReader(keyFileReader);
                        StringBuilder stringBuilder = new StringBuilder();
                        String CN = "";
                        boolean isFirstLine = true;
                        while (true) {
                            String line = line_reader.readLine();
                            if (line == null) break;
                            if (isFirstLine) {
                                isFirstLine = false;
                                CN = line;
                            } else {
                                stringBuilder.append(line).append("\n");
                            }
                        }
                        line_reader.close();

                        // This is a substring test. A CN of "ABC-X1" passes for idNumber "X1", and
                        // an empty or whitespace-only CN always fails.
                        if (!CN.trim().equals("") && CN.contains(idNumber)) {//比對CN是否為當前登入ID
                            commonName = CN;
                            keyData = stringBuilder.toString();
                            queryCertStatus();
                            return;
                        }
                        //CN比對錯誤 使用者本地有ID不同的憑證  刪除檔案 執行 撈CN流程
                        File keyFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
                        if (keyFile.exists()) {
                            keyFile.delete();
                        }
                        File certFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
                        if (certFile.exists()) {
                            certFile.delete();
                        }
                        processStep(-1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                //私鑰檔與憑證檔都有 直接做狀態查詢
                try {
                    BufferedReader line_reader = new BufferedReader(keyFileReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String CN = "";
                    boolean isFirstLine = true;
                    while (true) {
                        String line = line_reader.readLine();
                        if (line == null) break;
                        if (isFirstLine) {
                            isFirstLine = false;
                            CN = line;
                        } else {
                            stringBuilder.append(line).append("\n");
                        }
                    }
                    line_reader.close();
                    commonName = CN;
                    keyData = stringBuilder.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    BufferedReader line_reader = new BufferedReader(certFileReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String CN = "";
                    boolean isFirstLine = true;
                    while (true) {
                        String line = line_reader.readLine();
                        if (line == null) break;
                        if (isFirstLine) {
                            isFirstLine = false;
                            CN = line;
                        } else {
                            stringBuilder.append(line).append("\n");
                        }
                    }
                    line_reader.close();
                    commonName = CN;
                    certData = stringBuilder.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Goes through step 8, which is queryCertStatus, to learn whether the loaded
                // certificate is still valid and activated.
                processStep(8);
            }
        } else if (step == 0) {//產生私鑰與CSR 取得憑證後存檔 再做狀態查詢
            // Replaces keyData with a freshly generated key before the CSR is built, so the CSR
            // always matches the key now on disk.
            saveKeyFile();
            String subjectDN = "CN=" + commonName;
            String certRequest = "";
            try {
                // Passes the new key, its password, the subject "CN=<commonName>" and two numeric
                // options to createCsr. The result is URL-encoded with UTF-8 because it travels as
                // a request parameter.
                certRequest = URLEncoder.encode(crypto.createCsr(
                        keyData,
                        "KEY_PASSWORD_PLACEHOLDER",
                        subjectDN, 4, 0), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                callback.onFailure(idNumber, 998, "產生憑證請求檔案失敗:編碼失敗");
            }
            RequestMobileGateway requestMobileGateway = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                @Override
                public void OnMobileGatewayCallBack(long l, int i, String s) {
                    if (s == null || s.isEmpty() || s.contains("E999:")) {
                        callback.onFailure(idNumber, 999, "產生憑證請求檔案連線失敗");
                        return;
                    }
                    String[] results = s.split("\\|");
                    // A first field of "0" means success, and the second field is the issued
                    // certificate. It is saved as "CN\ncertificate", the same layout the step
                    // below -1 reads back.
                    if (results.length >= 2 && results[0].equals("0")) {
                        certData = results[1].trim();
                        try { //產生憑證後 在私鑰旁邊也存一份 第一行為CN
                            File certDir = new File(filesDir, certDirName);
                            FileWriter certFileWriter = new FileWriter(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
                            certFileWriter.write(commonName + "\n" + certData);
                            certFileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onFailure(idNumber, 998, "產生憑證請求檔案失敗");
                        }
                        // Step 2 forwards to step 8, so a newly issued certificate is immediately
                        // checked for activation.
                        processStep(2);
                    } else {
                        callback.onFailure(idNumber, 998, "產生憑證請求檔案失敗");
                    }
                }
            });
            requestMobileGateway.applyCert(idNumber, commonName, certRequest);//依照提供方法走 生產 或 測試
            requestMobileGateway.send();
        } else if (step == 2) {
            processStep(8);
        } else if (step == 7) {//憑證展延
            File keyFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
            if (keyFile.exists()) {
                keyFile.delete();
            }
            File certFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
            if (certFile.exists()) {
                certFile.delete();
            }
            saveKeyFile();
            String subjectDN = "CN=" + commonName;
            String certRequest = "";
            try {
                certRequest = URLEncoder.encode(crypto.createCsr(
                        keyData,
                        "KEY_PASSWORD_PLACEHOLDER",
                        subjectDN, 4, 0), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                callback.onFailure(idNumber, 998, "憑證展延失敗:編碼失敗");
            }
            RequestMobileGateway requestMobileGateway = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                @Override
                public void OnMobileGatewayCallBack(long l, int i, String s) {
                    if (s == null || s.isEmpty() || s.contains("E999:")) {
                        callback.onFailure(idNumber, 999, "憑證展延連線失敗");
                        return;
                    }
                    String[] results = s.split("\\|");
                    // The response format matches step 0: "0|certificate" on success. Any other
                    // reply is reported with the raw response appended to the message.
                    if (results.length >= 2) {
                        if (results[0].equals("0")) {
                            certData = results[1].trim();
                            try { //產生憑證後 在私鑰旁邊也存一份 第一行為CN
                                File certDir = new File(filesDir, certDirName);
                                FileWriter certFileWriter = new FileWriter(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
                                certFileWriter.write(commonName + "\n" + certData);
                                certFileWriter.close();
                            } catch (IOException e) {
                                // Unlike step 0, a write failure here is only logged, and the flow
                                // continues to the status query with certData in memory.
                                e.printStackTrace();
                            }
                            processStep(2);
                        } else {
                            callback.onFailure(idNumber, 998, "憑證展延失敗 " + s);
                        }
                    } else {
                        callback.onFailure(idNumber, 998, "憑證展延失敗 " + s);
                    }
                }
            });
            requestMobileGateway.renewCert(idNumber, commonName, certRequest);//依照提供方法走 生產 或 測試
            requestMobileGateway.send();
        } else if (step == 6) {//顯示開通視窗
            // Calls the dialog directly, so this step must run on a thread that can show UI.
            // queryCertStatus uses the handler instead.
            showStartupDialog(idNumber);
        } else if (step == 8) {
            queryCertStatus();
        }

    }

    /**
     * Casts context to Activity, so initCert must have been given an Activity. The dialog is
     * skipped if that Activity is finishing, to avoid showing a window on a dying Activity.
     */
    public final void showAlert(String message, DialogInterface.OnClickListener alertListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("警告").setMessage(message).setPositiveButton("確認", alertListener);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            dialog.create().show();
        }
    }

    //憑證開通
    public final void reportCertOpen(String birthday, String brokerId, String acno) {
        try {
            String idNo = idNumber;
            String UDATA = idNo + "," + birthday + "," + brokerId + "," + acno + ",OF";

            String pUrl = testMode
                    ? "https://test-apgateway.broker.example/vorderGW/NetCertCheckFlag.aspx?RETTYPE=comma"
                    : "https://apgateway.broker.example/vorderGW/NetCertCheckFlag.aspx?RETTYPE=comma";

            String LINE = "0105";
            // Stays empty if no suitable address is found or if listing the interfaces throws a
            // SocketException.
            String CID = "";
            // Retrieve the device IP address
            boolean isFind = false;
            try {
                // The isFind condition in both loops stops the scan at the first IPv4 address that
                // is neither loopback nor link-local.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && !isFind; ) {
                    NetworkInterface networkInterface = en.nextElement();
                    for (Enumeration<InetAddress> enumIP = networkInterface.getInetAddresses(); enumIP.hasMoreElements() && !isFind; ) {
                        InetAddress inetAddress = enumIP.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                            CID = inetAddress.getHostAddress();
                            isFind = true;
                        }
                    }
                }
            } catch (SocketException e) {
            }

            pUrl = pUrl + "&LINE=" + LINE + "&CID=" + CID + "&IDNO=" + idNo + "&TYPE=02&CERTID=" + crypto.getCertId(certData) + "&UDATA=" + UDATA;

            HttpRequest httpRequest = new HttpRequest("憑證開通");
            httpRequest.setUrl(pUrl);
            httpRequest.setGetMethod(true);
            httpRequest.setCallBackAddr(new HttpRequest.OnDataCallBack() {
                @Override
                public void OnCallback(long l, String s) {
                    if (s == null || s.isEmpty()) {
                        callback.onFailure(idNumber, 999, "憑證開通連線失敗");
                    } else {
                        // The check is a plain substring test, so any reply containing "999"
                        // anywhere is treated as rejection. The raw reply is then passed on with
                        // code 300.
                        if (s.contains("999")) {
                            callback.onFailure(idNumber, 300, s);
                        } else {
                            statusText = "憑證狀態正常";
                            // Activation success is the second place ready becomes true, besides
                            // an already activated status in queryCertStatus.
                            setReady(CapitalCert.this, true);
                            callback.onSuccess(idNumber);
                        }
                    }
                }
            });
            httpRequest.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //憑證狀態查詢
    public final void queryCertStatus() {
        // certData starts as "", so on the key-only path encodedCert comes from an empty string.
        if (certData != null)
            encodedCert = crypto.getCertId(certData);
        RequestMobileGateway requestMobileGateway = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
            @Override
            public void OnMobileGatewayCallBack(long l, int i, String s) {
                if (s == null || s.isEmpty() || s.contains("E999:")) {
                    callback.onFailure(idNumber, 999, "憑證狀態查詢連線失敗");
                } else {
                    String[] results = s.split("\\|");

                    File certDir = new File(filesDir, certDirName);
                    File certFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".cert");
                    // Saves the returned certificate only when no `.cert` file exists, which
                    // covers the key-only path. This runs before the length check, so a reply with
                    // three to seven fields still writes the file.
                    if (results.length > 2 && !certFile.exists()) {
                        certData = results[2];
                        String certContent = commonName + "\n" + certData;
                        try {
                            FileWriter certFileWriter = new FileWriter(certFile);
                            certFileWriter.write(certContent);
                            certFileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Needs at least eight fields because [7] is read. A shorter reply or a first
                    // field other than "0" fails with 998.
                    if (results.length >= 8) {
                        if (results[0].equals("0")) {
                            if (results[3].equals("0")) {//0是正常
                                if (results[7].equals("0")) {//0是未開通 顯示開通視窗
                                    statusText = "憑證未開通";
                                    // The dialog is requested through the handler because this
                                    // callback may not run on the UI thread. MsgHandler turns
                                    // message 2077 into showStartupDialog.
                                    Message msg = handler.obtainMessage(2077);
                                    handler.sendMessage(msg);
                                } else {//已開通 只顯示正常
                                    statusText = "憑證狀態正常";
                                    setReady(CapitalCert.this, true);
                                    callback.onSuccess(idNumber);
                                }
                            } else if (results[3].equals("31")) {
                                statusText = "憑證將到期";
                                processStep(7);
                            } else {
                                // Code 20 sets "revoked" and 30 sets "expired". Any other unlisted
                                // code leaves statusText unchanged but still deletes both files
                                // and restarts from step -1.
                                if (results[3].equals("20")) {
                                    statusText = "憑証已註銷";
                                } else if (results[3].equals("30")) {
                                    statusText = "憑證逾期";
                                }
                                //刪除憑證檔 重走CN與產生私鑰檔
                                File keyFile = new File(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
                                if (keyFile.exists()) {
                                    keyFile.delete();
                                }
                                if (certFile.exists()) {
                                    certFile.delete();
                                }
                                // Restarting at -1 finds no files, so it fetches a fresh CN and
                                // then follows the gateway's chosen step.
                                processStep(-1);
                            }
                        } else {
                            callback.onFailure(idNumber, 998, "憑證狀態查詢失敗");
                        }
                    } else {
                        callback.onFailure(idNumber, 998, "憑證狀態查詢失敗");
                    }
                }
            }
        });
        requestMobileGateway.checkCertStatus(idNumber, commonName, encodedCert);//依照提供方法走 生產 或 測試
        requestMobileGateway.send();
    }

    //跳出憑證開通彈窗，填入生日，狀態查詢為未開通時使用
    public final void showStartupDialog(String idText) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_certstartup, null);
        TextView txtID = dialogView.findViewById(R.id.certstartup_txt_ID);
        txtID.setText(idText);
        final EditText yearEdit = dialogView.findViewById(R.id.certstartup_edit_Year);
        final EditText monthEdit = dialogView.findViewById(R.id.certstartup_edit_Month);
        final EditText dayEdit = dialogView.findViewById(R.id.certstartup_edit_day);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("憑證開通").setView(dialogView).setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String idData;
                if (yearEdit.getText().length() == 0) {
                    idData = "請輸入生日年份";
                } else if (monthEdit.getText().length() == 0) {
                    idData = "請輸入生日月份";
                } else if (dayEdit.getText().length() == 0) {
                    idData = "請輸入生日日期";
                } else {
                    try {
                        String year = yearEdit.getText().toString().trim(), month = monthEdit.getText().toString().trim(), day = dayEdit.getText().toString().trim();
                        // The year is entered in the ROC calendar and converted by adding 1911, so
                        // "80" becomes 1991. Text that is not a number throws here and is reported
                        // as failure 998.
                        int rocYear = Integer.valueOf(year) + 1911;
                        year = String.valueOf(rocYear);
                        // Pads to two digits, so month "3" and day "7" with year "80" give
                        // birthday "19910307". A field left as whitespace passes the empty check,
                        // trims to "", and becomes "00".
                        if (month.length() == 1) {
                            month = "0" + month;
                        } else if (month.length() == 0) month = "00";
                        if (day.length() == 1) {
                            day = "0" + day;
                        } else if (day.length() == 0) day = "00";
                        String birthday = year + month + day;
                        // Uses the brokerId and accountNo that requestLogin stored, so this dialog
                        // is only meaningful after a successful login.
                        reportCertOpen(birthday, brokerId, accountNo);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(idText, 998, "憑證開通失敗");
                        return;
                    }
                }
                showAlert(idData, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showStartupDialog(idText);
                    }
                });
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onFailure(idText, 300, "未開通");
            }
        }).setCancelable(false).create();
        dialog.setCancelable(false);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    //用加密後的密碼登入並取得帳號
    public final void requestLogin(final String ID, String encodePassword, String KeyName) {
        RequestLoginData loginData = new RequestLoginData();
        loginData.LoginID = ID;
        loginData.Password = encodePassword;
        loginData.KeyName = KeyName;
        loginData.Source = "R";

        Gson gson = new Gson();
        String post = gson.toJson(loginData);

        HttpRequest httpRequest = new HttpRequest("CapitalCert");
        String url = testMode ? "https://test-api.broker.example/Gateway/Login.ashx" : "https://api.broker.example/Gateway/Login.ashx";
        httpRequest.setPostData(url, post);

        httpRequest.setCallBackAddr(new HttpRequest.OnDataCallBack() {
            @Override
            public void OnCallback(long l, String s) {
                if (s == null || s.isEmpty() || s.contains("E999:")) {
                    callback.onFailure(idNumber, 999, "密碼驗證連線失敗");
                } else {
                    try {
                        JsonElement jsonElement = new JsonParser().parse(s);
                        // get("Code").toString() returns the JSON text of the value including
                        // quotes, so the comparison is against "\"000\"". The Message strings
                        // passed to the callback below also keep their quotes.
                        if (jsonElement.getAsJsonObject().get("Code").toString().equals("\"000\"")) {//api狀態
                            if (jsonElement.getAsJsonObject().get("datas") != null) {
                                JsonElement dataElement = jsonElement.getAsJsonObject().get("datas");
                                Gson gson = new Gson();

                                ReceivedLoginData.Account[] list = gson.fromJson(dataElement.getAsJsonObject().get("Account"), ReceivedLoginData.Account[].class);
                                // If no account has both values non-empty, the loop ends holding
                                // the last account's values. With an empty list the fields keep
                                // whatever they held before.
                                for (ReceivedLoginData.Account account : list) {
                                    accountNo = account.Acno;
                                    brokerId = account.BrokerID;
                                    if (accountNo != null && brokerId != null) {
                                        if (!accountNo.isEmpty() && !brokerId.isEmpty()) {
                                            break;
                                        }
                                    }
                                }

                                // Only accountNo is required here, so a login can proceed with an
                                // empty or null brokerId left from the last account checked.
                                if (accountNo != null && !accountNo.isEmpty()) {//帳號為null空字串防呆
                                    setInitialized(CapitalCert.this, true);
                                    processStep(-1);
                                } else {
                                    callback.onFailure(idNumber, 200, "無可用帳號");
                                }
                            } else {
                                callback.onFailure(idNumber, 998, jsonElement.getAsJsonObject().get("Message").toString());
                            }

                        } else if (jsonElement.getAsJsonObject().get("Code").toString().equals("\"999\"")) {
                            // A "999" code from the login API is reported as 100, a different
                            // failure code from other errors, so callers can tell them apart.
                            callback.onFailure(idNumber, 100, jsonElement.getAsJsonObject().get("Message").toString());
                        } else {
                            callback.onFailure(idNumber, 998, jsonElement.getAsJsonObject().get("Message").toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(idNumber, 998, "密碼驗證失敗");
                    }
                }
            }
        });
        httpRequest.start();
    }

    /**
     * Generates a new 2048-bit key protected by the fixed password and overwrites the `.key` file
     * with "commonName\nkey". The write uses commonName as it stands, so callers set it first. A
     * write failure is only logged, and keyData still holds the new key.
     */
    public final void saveKeyFile() {
        keyData = crypto.generateKey(2048, "KEY_PASSWORD_PLACEHOLDER", 0);
        File certDir = new File(filesDir, certDirName);
        try {
            FileWriter certFileWriter = new FileWriter(certDir.getAbsolutePath() + File.separator + idNumber + ".key");
            certFileWriter.write(commonName + "\n" + keyData);
            certFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean getInitStatus() {
        return initialized;
    }

    /**
     * Signs msg with the stored private key. It fails with 100 if not initialized or if id differs
     * from idNumber, and with 200 plus statusText if not ready. On success it returns the
     * signature together with certificate details. A null signature from any step yields failure
     * 999.
     */
    public void getSign(String id, String msg, String dateFormat, SignCallback returnInfo) {
        if (!initialized || !id.equals(idNumber)) {
            returnInfo.onFailure(idNumber, 100, "憑證未初始化");
            return;
        }

        if (!ready) {
            returnInfo.onFailure(idNumber, 200, statusText);
            return;
        }

        PrivateKey privateKey;
        String sign = null;
        byte[] signMessage;
        signMessage = null;
        // Uses the platform default charset, so the signed bytes depend on the device's default
        // encoding.
        byte[] msgBytes = msg.getBytes();
        KeyHolder keyHolder = crypto.loadKey(keyData, "KEY_PASSWORD_PLACEHOLDER");
        if (keyHolder != null) {
            privateKey = crypto.getPrivateKey(keyHolder);
            if (privateKey != null) {
                // The algorithm name comes from the crypto helper for option 4, the same value
                // passed to createCsr when the certificate request was built.
                String algorithm = CertCrypto.getSignatureAlgorithm(4);
                try {
                    Signature signObj = Signature.getInstance(algorithm);
                    signObj.initSign(privateKey);
                    signObj.update(msgBytes);
                    signMessage = signObj.sign();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (signMessage != null) {
            sign = ByteEncoder.encode(signMessage);
        }

        String certEncoded = "";
        String issuerDN = "";
        String subjectDN = "";
        String notAfter = "";
        String notBefore = "";

        if (sign != null) {
            String idNum = idNumber;
            String orderID = msg;
            String CName = commonName;

            if (certData != null && !certData.equals("")) {
                certEncoded = crypto.getCertId(certData);
            }

            String authenticityID = certData;
            String customizeFormat;
            // An empty or null dateFormat falls back to "yyyy-MM-dd HH:mm:ss". Both validity dates
            // are formatted with Locale.TAIWAN.
            if (dateFormat == null || dateFormat.isEmpty()) {
                customizeFormat = "yyyy-MM-dd HH:mm:ss";
            } else customizeFormat = dateFormat;
            SimpleDateFormat format = new SimpleDateFormat(customizeFormat, Locale.TAIWAN);
            if (certData != null && !certData.equals("")) {
                notBefore = format.format(crypto.getNotBefore(certData));
            }

            if (dateFormat == null || dateFormat.isEmpty()) {
                customizeFormat = "yyyy-MM-dd HH:mm:ss";
            } else customizeFormat = dateFormat;
            format = new SimpleDateFormat(customizeFormat, Locale.TAIWAN);
            if (certData != null && !certData.equals("")) {
                notAfter = format.format(crypto.getNotAfter(certData));
            }

            // Both DNs are fixed text rather than read from the certificate; only the CN part of
            // subjectDN comes from commonName.
            issuerDN = "C=TW,O=TAIWAN-CA.COM Inc.,OU=Certification Service Provider,CN=TaiCA Secure CA";
            subjectDN = "C=TW,O=TaiCA Secure CA,O=Certification Service Provider,OU=RA-ExampleBroker,OU=Example Broker Group,E=@@,CN=" + commonName;

            // Encodes the certificate text's bytes with the crypto helper using Base64.NO_WRAP.
            // Arrays.toString then renders them as a bracketed list of signed decimal byte values,
            // such as "[77, 73]".
            byte[] signMessageBinary = certData.getBytes();
            byte[] sn = crypto.encodeBytes(signMessageBinary, Base64.NO_WRAP);
            String signMessageBinaryStr = Arrays.toString(sn);

            returnInfo.onSigned(idNum, orderID, sign, CName, certEncoded, authenticityID, notBefore, notAfter, issuerDN, subjectDN, signMessageBinaryStr);
        } else {
            returnInfo.onFailure(idNumber, 999, "憑證壓簽錯誤");
        }


    }


    /**
     * Entry point; its setup must come before any other call. It stores filesDir, idNumber,
     * context and callback, then requests the RSA public key used to encrypt the password. The
     * rest of the flow chains from here through requestLogin into processStep.
     */
    public void initCert(String idNo, String password, Context context, CertCallback certCallback) {
        filesDir = context.getFilesDir();

        idNumber = idNo;
        this.context = context;
        callback = certCallback;

        RequestLoginData loginData = new RequestLoginData();
        loginData.Source = "R";

        Gson gson = new Gson();
        String post = gson.toJson(loginData);

        HttpRequest httpRequest = new HttpRequest("CapitalCert");

        String url = testMode ? "https://test-api.broker.example/Gateway/GetRSAPublicKey.ashx" : "https://api.broker.example/Gateway/GetRSAPublicKey.ashx";
        httpRequest.setPostData(url, post);
        httpRequest.setCallBackAddr(new HttpRequest.OnDataCallBack() {
            @Override
            public void OnCallback(long l, String s) {
                if (s == null || s.isEmpty() || s.contains("E999:")) {
                    callback.onFailure(idNumber, 999, "密碼驗證前置作業連線失敗");
                } else {
                    try {
                        JsonElement jsonElement = new JsonParser().parse(s);
                        if (jsonElement.getAsJsonObject().get("Code").toString().equals("\"000\"")) {
                            if (jsonElement.getAsJsonObject().get("datas") != null) {
                                JsonElement dataElement = jsonElement.getAsJsonObject().get("datas");
                                Gson gson = new Gson();
                                // This local keyData shadows the field of the same name. It holds
                                // the server's public key and key name, not the private key used
                                // for signing.
                                ReceivedLoginData.KeyData keyData = gson.fromJson(dataElement, ReceivedLoginData.KeyData.class);
                                PublicKey publicKey = parsePublicKey(keyData.PublicKey_PEM);
                                // Encrypts the raw password bytes with RSA PKCS#1 v1.5 padding
                                // under the server key. Base64.DEFAULT output includes line
                                // breaks, and it is sent as is to requestLogin.
                                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                                byte[] encrypted = cipher.doFinal(password.getBytes());
                                String encodePassword = Base64.encodeToString(encrypted, Base64.DEFAULT);
                                requestLogin(idNo, encodePassword, keyData.KeyName);
                            } else {
                                callback.onFailure(idNumber, 998, jsonElement.getAsJsonObject().get("Message").toString());
                            }
                        } else {
                            callback.onFailure(idNumber, 998, jsonElement.getAsJsonObject().get("Message").toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(idNumber, 998, "密碼驗證前置作業失敗");
                    }
                }
            }
        });
        httpRequest.start();
    }


    /**
     * Reports activation without the dialog, using caller-supplied broker, account and ROC
     * birthday parts. The year conversion and zero padding follow showStartupDialog's rules, so
     * year "80", month "3" and day "7" become "19910307".
     */
    public void openCert(String idNo, String brokerId, String acno, String year, String month, String day, CertCallback certCallback) {
        callback = certCallback;
        int rocYear = Integer.valueOf(year) + 1911;
        String nYear = String.valueOf(rocYear);
        if (month.length() == 1) {
            month = "0" + month;
        } else if (month.length() == 0) month = "00";
        if (day.length() == 1) {
            day = "0" + day;
        } else if (day.length() == 0) day = "00";
        String birthday = nYear + month + day;
        // reportCertOpen reads idNumber and certData from the instance, so an earlier initCert
        // must have loaded the certificate.
        reportCertOpen(birthday, brokerId, acno);
    }

}
