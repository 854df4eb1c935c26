/*
 * Sends JSON bodies by HTTPS POST to one of two server addresses, using a new thread for each
 * request, and hands the first line of the reply, or the failure, to a callback. Requests that
 * need a session first check how long ago a token was last obtained. After two minutes, or with no
 * token, they log in with the account saved in AuthPrefs and only then send, with the fresh token
 * set. The token and its time are static and shared by every instance. The reply callbacks are
 * per-instance fields that the worker thread reads when the reply arrives. Callbacks run on that
 * worker thread, so screen feedback is posted through MainToast.
 */
package com.garmetra.edismart;

import android.content.Context;
import android.widget.Toast;

import api.model.BaseTokenRequest;
import api.model.RequestTokenRequest;
import api.model.TokenResponse;
import app.data.AppLog;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.sdk.LifeManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import prefs.AuthPrefs;
import app.util2.JsonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

public class CloudApi {
    /**
     * Shared by all instances. It is written only by a successful token reply and cleared by
     * clearSession.
     */
    private static String token;
    /**
     * Callback for ordinary requests. doPost reads it only when the reply comes, so a second call
     * on the same instance before then also replaces the target of the first reply.
     */
    private ErrorCallback callback;
    /**
     * Used by doPost only while callback is null, which postWithPending arranges for token
     * requests.
     */
    private ErrorCallback pendingCallback;

    public interface TokenCallback {
        void onResult(boolean success, String error);
    }

    public interface ErrorCallback {
        void onResponse(String response, Exception errorMsg);
    }


    /**
     * Both addresses are read once, when the class loads, from the environment object of
     * LifeManager.
     */
    private static final String userUrl = LifeManager.environment.getUserUrl();
    private static final String deviceUrl = LifeManager.environment.getDeviceUrl();
    /**
     * Time in milliseconds of the last 200 reply to a token request. A value of 0 makes
     * isTokenExpired report expired at once.
     */
    private static long lastTokenTime = 0L;

    public CloudApi() {
    }

    /**
     * Posts the body unchanged to userUrl without any token check. postToPrimaryWithCallback does
     * the same.
     */
    public void postToPrimary(String post, ErrorCallback errorCallback) {
        callback = errorCallback;
        startPost(userUrl, post);
    }

    public void postToPrimaryWithCallback(String post, ErrorCallback errorCallback) {
        callback = errorCallback;
        startPost(userUrl, post);
    }

    /**
     * With a missing or expired token, the saved account logs in first and the request then goes
     * to deviceUrl with the new token set. Otherwise it goes to userUrl as given.
     */
    public void requestWithToken(BaseTokenRequest requestJson, ErrorCallback errorCallback) {
        boolean isExpired = isTokenExpired();
        if (isExpired || getToken() == null) {
            reLoginThenRequest(requestJson, errorCallback);
        } else {
            callback = errorCallback;
            startPost(userUrl, requestJson.toJson());
        }
    }

    /**
     * Clearing callback makes doPost route the reply of this post to pendingCallback.
     */
    private void postWithPending(String post, ErrorCallback errorCallback) {
        pendingCallback = errorCallback;
        callback = null;
        startPost(userUrl, post);
    }

    /**
     * The password goes into the body as its 64-character lowercase hex SHA-256. The reply is
     * handled by onTokenResponse on the worker thread.
     */
    public void askToken(String userName, String password, TokenCallback tokenCallback) {
        String postContent = new RequestTokenRequest(userName,
                CloudApi.hashSha256(password)).toJson();
        AppLog.debug("SmartAskToken");
        postWithPending(postContent, (json, error) -> onTokenResponse(tokenCallback, json, error));
    }

    /**
     * Login counts as done only when status is "ok", message is "Success" (both ignoring case) and
     * a token is present; the token is then stored and the app is marked as checking the account.
     * A parsed reply that misses any of these passes its message on, which afterTokenCheck matches
     * by substring.
     */
    private void onTokenResponse(TokenCallback tokenCallback, String json, Exception e) {
        AppLog.debug("SmartToken result received=" + (json != null));
        pendingCallback = null;
        if (json != null) {
            TokenResponse status = JsonUtil.fromJson2(json, TokenResponse.class);
            AppLog.debug("SmartAccount result status=" + (status == null ? "null"
                    : "message=" + status.getMessage() + ",status="
                            + status.getStatus() + ",code=" + status.getCode()));
            if (status != null && "ok".equalsIgnoreCase(status.getStatus())
                    && "Success".equalsIgnoreCase(status.getMessage())
                    && status.getToken() != null) {
                setToken(status.getToken());
                MainApplication.getInstance().setCheckingAccount(true);
                tokenCallback.onResult(true, null);
                return;
            } else if (status != null) {
                tokenCallback.onResult(false, status.getMessage());
                return;
            }
        }
        tokenCallback.onResult(false, null);
        // Reached when the reply is null or does not parse. Both report a failure with no message.
        AppLog.debug("Login result=" + json + ",failed"
                + " e : " + (e != null ? e.getMessage() : null));
    }

    /**
     * Logs in again with the username and password stored in AuthPrefs; askToken hashes the
     * password before sending.
     */
    private void reLoginSavedAccount(TokenCallback tokenCallback) {
        String password = AuthPrefs.getPassword(MainApplication.getAppContext());
        String userName = AuthPrefs.getUsername(MainApplication.getAppContext());
        askToken(userName, password, tokenCallback);
        AppLog.debug("queryDeviceLise reSmartToken isExpired");
    }

    /**
     * Holds the request back until the login reply arrives; afterTokenCheck then sends it or
     * reports failure.
     */
    private void reLoginThenRequest(BaseTokenRequest requestJson, ErrorCallback errorCallback) {
        reLoginSavedAccount((success, message) -> afterTokenCheck(errorCallback, requestJson, success, message));
    }

    /**
     * On success the fresh token is written into the request before it is serialized, so the JSON
     * carries it, and the send goes to deviceUrl on a new thread.
     */
    private void afterTokenCheck(ErrorCallback errorCallback, BaseTokenRequest requestJson, boolean isSuccess, String msg) {
        Context context = MainApplication.getAppContext();
        if (isSuccess) {
            callback = errorCallback;
            requestJson.setToken(getToken());
            startPost(deviceUrl, requestJson.toJson());
        } else {
            // Messages are matched by substring. Only other failures reset the token time; every
            // failure reports onResponse(null, null).
            if (msg != null && msg.contains("pending account")) {
                // The toasts are posted through MainToast because this method runs on the worker
                // thread of doPost.
                MainToast.getInstance().post(() -> pendingAccountHint(context));
            } else if (msg != null && msg.contains("incorrect account information")) {
                MainToast.getInstance().post(() -> incorrectAccountHint(context));
            } else {
                lastTokenTime = 0;
                MainToast.getInstance().post(() -> showSignUpError(context));
            }
            errorCallback.onResponse(null, null);
        }
        AppLog.debug("queryDeviceLise isExpired");
    }

    private static void pendingAccountHint(Context context) {
        MainToast.showToast(context, context.getResources().getString(R.string.result_email_in_check), Toast.LENGTH_LONG);
        return;
    }

    private static void incorrectAccountHint(Context context) {
        MainToast.showToast(context, context.getResources().getString(R.string.incorrect_account), Toast.LENGTH_LONG);
        return;
    }

    private static void showSignUpError(Context context) {
        MainToast.getInstance().showToast(context, context.getResources().getString(R.string.sign_up_error), Toast.LENGTH_LONG);
    }

    /**
     * Uses the same login path as requestWithToken, but with a valid token the request also goes
     * to deviceUrl, carrying whatever token it already holds.
     */
    public void requestWithFallback(BaseTokenRequest requestJson, ErrorCallback errorCallback) {
        boolean isExpired = isTokenExpired();
        if (isExpired || getToken() == null) {
            reLoginThenRequest(requestJson, errorCallback);
        } else {
            callback = errorCallback;
            startPost(deviceUrl, requestJson.toJson());
        }
    }

    /**
     * Each call opens its own thread, so replies can arrive in any order and never on the calling
     * thread.
     */
    private void startPost(String mUrl, String post) {
        new Thread(() -> doPost(mUrl, post)).start();
    }

    /**
     * Only a 200 status counts as success, and only the first line of the reply body is passed on;
     * an empty body gives null from readLine. Any other status gives a null reply with an
     * Exception whose message is the code, for example "404". A thrown exception is passed on as
     * it is.
     */
    private void doPost(String mUrl, String post) {
        HttpsURLConnection conn = null;
        try {
            AppLog.debug("Smart write mUrl=" + mUrl);
            String strReturn = "";

            URL url = new URL(mUrl);
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            // getBytes with no argument encodes with the platform default charset.
            os.write(post.getBytes());
            os.close();
            if (conn.getResponseCode() == 200) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                strReturn = br.readLine();
                br.close();
                boolean isRequestToken = false;
                // A token reply is recognized by this marker in the sent body. Its time starts the
                // two-minute window that isTokenExpired checks.
                if (post.contains("\"request\":\"request_token\"")) {
                    isRequestToken = true;
                }
                if (isRequestToken) {
                    lastTokenTime = System.currentTimeMillis();
                }
                if (callback == null) {
                    pendingCallback.onResponse(strReturn, null);
                } else {
                    callback.onResponse(strReturn, null);
                }
            } else {
                if (callback == null) {
                    pendingCallback.onResponse(null, new Exception(conn.getResponseCode() + ""));
                } else {
                    callback.onResponse(null, new Exception(conn.getResponseCode() + ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback == null) {
                pendingCallback.onResponse(null, e);
            } else {
                callback.onResponse(null, e);
            }
        } finally {
            // Runs on every path, including failures, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits. For example, 0x0a gives "a" from
     * toHexString and is padded to "0a", so the 32 bytes give 64 characters. Returns null if
     * hashing throws.
     */
    public static String hashSha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static boolean isTokenExpired() {
        long nowTime = System.currentTimeMillis();
        // The window is 2 × 60 × 1000 = 120000 ms. With lastTokenTime T, at T + 60000 expire is
        // −60000 and the token is still valid. From T + 120000 on, expire is 0 or more and the
        // token counts as expired. With lastTokenTime 0, it is always expired.
        long tokenExpiredTime = lastTokenTime + 2 * 60 * 1000;
        long expire = nowTime - tokenExpiredTime;
        AppLog.debug("SmartProtocol expire=" + (expire >= 0) + " time=" + (expire / (60.0 * 1000)) + " min");
        return expire >= 0;
    }

    private static void setToken(String newToken) {
        token = newToken;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Clearing both fields sends the next token-checked request through a fresh login.
     */
    public static void clearSession() {
        lastTokenTime = 0;
        token = null;
    }

    // The call forms of the callers, each on the method that does the work.
    public void login(String userName, String password, TokenCallback tokenCallback) { askToken(userName, password, tokenCallback); }
    public void signUp(String post, ErrorCallback errorCallback) { postToPrimary(post, errorCallback); }
    public void sendRequest(String post, ErrorCallback errorCallback) { postToPrimary(post, errorCallback); }
    /** Sent as built: on a password reset it carries the reset key, not a session token. */
    public void changePassword(BaseTokenRequest request, ErrorCallback errorCallback) { postToPrimary(request.toJson(), errorCallback); }
    public void sendRequest(BaseTokenRequest request, ErrorCallback errorCallback) { requestWithFallback(request, errorCallback); }
    public void request(BaseTokenRequest request, ErrorCallback errorCallback) { requestWithFallback(request, errorCallback); }
    public void send(BaseTokenRequest request, ErrorCallback errorCallback) { requestWithFallback(request, errorCallback); }
    public void post(BaseTokenRequest request, ErrorCallback errorCallback) { requestWithFallback(request, errorCallback); }
    public void requestDeviceList(BaseTokenRequest request, ErrorCallback errorCallback) { requestWithFallback(request, errorCallback); }
    public static String encodePassword(String password) { return hashSha256(password); }
    /**
     * getSessionToken and getResetKey read the same static field, so each returns whatever was
     * stored there last.
     */
    public static String getSessionToken() { return getToken(); }
    public static String getResetKey() { return getToken(); }
    /**
     * init and release both do nothing but clear the session.
     */
    public static void init() { clearSession(); }
    public static void release() { clearSession(); }
}
