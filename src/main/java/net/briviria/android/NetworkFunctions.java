/*
 * Wraps the app's HTTP calls to its server, built on an asynchronous form-POST client.
 * sendServerRequest is the shared path: it posts the request and parses the body as JSON. It
 * accepts only objects whose status is ok, success or error, and otherwise hands the callback a
 * built error object or null. The USD rate, security key and push token requests build on it and
 * branch on status and message, while the setting, signup and logout calls use their own clients
 * and handlers. Preferences carry the shared state: signup writes login and authKey, the token and
 * logout requests read them back, and the security key and token requests set the
 * newVersionAvailable flag.
 */
package net.briviria.android;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFunctions {

    private static final String TAG = "NetworkFunctions";

    /**
     * General timeout in milliseconds (15 s) passed to each client's setTimeout; sendServerRequest
     * then lowers the connect and response parts to 5000 ms each.
     */
    static final int httpTimeout = 15000;

    /**
     * Receives either the server's JSON object, an error object built by sendServerRequest, or
     * null when the body could not be parsed, so implementations must handle all three.
     */
    public interface AjaxCallback {
        void onComplete(JSONObject json);
    }

    /**
     * Gets true only when a non-empty security key was stored; getSecurityKeyRequest calls it once
     * per attempt, and with false on setup errors.
     */
    public interface SecurityKeyCallback {
        void onComplete(boolean success);
    }

    /**
     * Posts params to url and hands the parsed JSON response, or an error JSON, to callback
     */
    public static void sendServerRequest(final Context context,
                                         final String url,
                                         final RequestParams params,
                                         int retryTimeoutSeconds,
                                         final AjaxCallback callback) {

        // A new client per call, so the timeout and retry settings below affect only this request.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout);
        // Allows two retries; the second argument is the retry timeout converted from seconds,
        // e.g. 15 becomes 15000 ms and 3 becomes 3000 ms.
        client.setMaxRetriesAndTimeout(2, retryTimeoutSeconds * 1000); // seconds to milliseconds
        // Called after setTimeout so these 5000 ms limits replace the connect and response parts
        // of the 15000 ms general value.
        client.setConnectTimeout(5000);
        client.setResponseTimeout(5000);
        client.setEnableRedirects(true);

        MyUtils.logDebug(TAG, "sendServerRequest request to: " + url);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    String jsonStr = new String(responseBody, StandardCharsets.UTF_8);
                    MyUtils.logDebug(TAG, "Success response jsonStr: " + jsonStr);

                    // A body that is not a JSON object, such as an HTML page or an array, throws
                    // JSONException here and ends in the catch below.
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // An object with a missing or unknown status, e.g. {"status":"pending"}, is
                    // replaced by an error object with the real HTTP code and the message 'Invalid
                    // server response', so callers see status error.
                    if (validateResponse(jsonObject)) {
                        if (callback != null) {
                            callback.onComplete(jsonObject);
                        }
                    } else {
                        if (callback != null) {
                            callback.onComplete(createErrorJson(statusCode, "Invalid server response"));
                        }
                    }

                } catch (JSONException e) {
                    // A parse failure reaches the callback as null rather than as an error object,
                    // so every caller has to check for null.
                    MyUtils.logError(TAG, "Json parsing error: " + e.getMessage(), e);
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // errorType only labels the log line; the callback gets the same error shape
                // whatever the failure kind.
                String errorType;
                if (error instanceof NoHttpResponseException) {
                    errorType = "No Response";
                } else if (error instanceof ConnectTimeoutException) {
                    errorType = "Timeout";
                } else if (error instanceof UnknownHostException) {
                    errorType = "Host Not Found";
                } else {
                    errorType = "Network Error";
                }

                MyUtils.logError(TAG, "sendServerRequest HTTP Error code: " + statusCode, null);
                MyUtils.logError(TAG, errorType + ": " + error.getMessage(), null);

                // TLS handshake failures also get a toast: the trust-anchor message means the
                // certificate chain was not trusted and gets a localized text, and other handshake
                // errors show the raw exception message. Control then still goes on to the
                // callback below.
                if (error instanceof javax.net.ssl.SSLHandshakeException) {
                    String exceptionMessage = "SSL Error, SSLHandshakeException occurred";
                    MyUtils.logError(TAG, exceptionMessage, null);

                    if (error.getMessage().contains("Trust anchor for certification path not found")) {
                        String errorMessage = "SSL Error, Trust anchor for certification path not found.";
                        MyUtils.logError(TAG, errorMessage, null);
                        myFunctions.showToast(context, (String) context.getResources()
                                .getText(R.string.certificate_validation_failed));
                    } else {
                        MyUtils.logError(TAG, "SSL Handshake failed: " + error.getMessage(), null);
                        myFunctions.showToast(context, "SSL Handshake failed: " + error.getMessage());
                    }
                }

                // An error body, such as a server error page, is only logged and never parsed.
                if (responseBody != null) {
                    MyUtils.logError(TAG, "sendServerRequest responseBody: " + new String(responseBody, StandardCharsets.UTF_8), null);
                }

                if (callback != null) {
                    // The 'HTTP Error: <code>' wording is matched literally by
                    // getSecurityKeyRequest, e.g. a 403 reply becomes 'HTTP Error: 403', so
                    // changing the text changes that handling.
                    callback.onComplete(createErrorJson(statusCode, "HTTP Error: " + statusCode));
                }
            }

            // Builds {status: error, error: true, code, message}. It returns null only if put
            // throws, which callers already handle as they handle a parse failure.
            private JSONObject createErrorJson(int code, String message) {
                try {
                    JSONObject error = new JSONObject();
                    error.put("status", "error");
                    error.put("error", true);
                    error.put("code", code);
                    error.put("message", message);
                    return error;
                } catch (JSONException e) {
                    return null;
                }
            }

            // A response is accepted only if it carries a known status
            private boolean validateResponse(JSONObject json) {
                // Case is ignored here, so 'OK' is accepted, but callers compare exact lower-case
                // strings, so such a reply reaches their fallback branches.
                return json != null &&
                        json.has("status") && (
                        "ok".equalsIgnoreCase(json.optString("status")) ||
                                "success".equalsIgnoreCase(json.optString("status")) ||
                                "error".equalsIgnoreCase(json.optString("status"))
                );
            }
        });
    }

    /**
     * Fetches the MMVB USD rate and stores it in preferences
     */
    public static void getUSDRateRequest(Context context) {
        // The query string carries apiKey, a fixed application identifier and the device uuid; the
        // POST body itself is empty.
        String uuid = MyUtils.getUUID(context);
        String apikey = myFunctions.getApikey();

        String url = context.getResources().getText(R.string.url_usd_price)
                + "?apiKey=" + apikey + "&application=net.briviria.android.1.123&uuid=" + uuid;

        try {
            // Uses a 15 s retry timeout. The callback only logs or stores, so the caller gets no
            // result and has to read the stored rate later.
            sendServerRequest(context, url, new RequestParams(), 15, (jsonResponse) -> {

                String usdtPrice = null;

                if (jsonResponse != null) {
                    String status = jsonResponse.optString("status", "");

                    if (!status.isEmpty()) {
                        if (status.equals("ok") || status.equals("success")) {
                            try {
                                JSONObject dataObject = jsonResponse.optJSONObject("data");
                                // If data or last is missing, optJSONObject returns null and the
                                // next dereference throws; the catch logs it, usdtPrice stays null
                                // and nothing is saved.
                                JSONObject lastObject = dataObject.optJSONObject("last");
                                // A missing mmvb field gives an empty string, which is not null
                                // and so is still saved, replacing any earlier rate.
                                usdtPrice = lastObject.optString("mmvb", "");
                                MyUtils.logDebug(TAG, "USD rate " + usdtPrice);
                            } catch (Exception e) {
                                MyUtils.logError(TAG, "mmvbValue " + e.getMessage(), e);
                            }

                            if (usdtPrice != null) {
                                // Stored under mmvbUSDTRate as the raw string, e.g. '92.5',
                                // without parsing it as a number.
                                myFunctions.saveStringPreference(context, "mmvbUSDTRate", usdtPrice);
                            }

                        } else if (status.equals("error")) {
                            MyUtils.logError(TAG, "getUSDRateRequest error: " + jsonResponse.toString(), null);

                        } else {
                            // Reached only for a status that validateResponse accepted through
                            // case-insensitive matching, e.g. 'OK' or 'Success'.
                            Toast.makeText(context, "getUSDRateRequest Unknown connect error", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        MyUtils.logError(TAG, "getUSDRateRequest error: " + jsonResponse.toString(), null);
                    }
                } else {
                    MyUtils.logError(TAG, "getUSDRateRequest error", null);
                }
            });

        } catch (Exception internalError) {
            // Catches only exceptions thrown while starting the request; failures of the request
            // itself arrive through the callback.
            MyUtils.logError(TAG, "getUSDRateRequest error creating request data: " + internalError.getMessage(), internalError);
        }
    }

    /**
     * Requests the security key and reports through callback whether it was saved
     */
    public static void getSecurityKeyRequest(Context context, SecurityKeyCallback callback) {
        String androidVersion = myFunctions.getAndroidVersion();
        String androidModel = myFunctions.getDeviceName();
        String uuid = MyUtils.getUUID(context);
        String apikey = myFunctions.getApikey();

        // apiKey and uuid go both in this query string and again in the form body below, along
        // with device model and Android version.
        String url = context.getString(R.string.url_security_key)
                + "?apiKey=" + apikey
                + "&application=net.briviria.android.1.123"
                + "&uuid=" + uuid;

        try {
            RequestParams requestData = new RequestParams();
            requestData.put("apiKey", apikey);
            requestData.put("uuid", uuid);
            requestData.put("androidModel", androidModel);
            requestData.put("androidVersion", androidVersion);
            requestData.put("appName", "net.briviria.android.1.123");

            MyUtils.logDebug(TAG, "getSecurityKeyRequest sendServerRequest to url: " + url);


            // Uses a 3 s retry timeout, shorter than the 15 s of the other callers.
            sendServerRequest(context, url, requestData, 3, (jsonObject) -> {

                boolean isSecurityKeySaved = false;

                // The finally block makes sure the callback runs exactly once per response, with
                // true only if a key was stored, even when a preference write throws.
                try {
                    if (jsonObject != null) {
                        String status = jsonObject.optString("status", "");

                        if ("ok".equals(status) || "success".equals(status)) {
                            String securityKeyEncrypted = jsonObject.optString("data", "");
                            // An empty data field counts as failure: nothing is stored and the
                            // callback gets false.
                            if (!securityKeyEncrypted.isEmpty()) {

                                MyUtils.logDebug(TAG, "securityKeyEncrypted received");
                                myFunctions.saveStringPreference(context, "securityKeyEncrypted", securityKeyEncrypted);
                                // Getting a key clears the update flag that the error branch below
                                // may have set on an earlier attempt.
                                myFunctions.saveBooleanPreference(context, "newVersionAvailable", false);
                                isSecurityKeySaved = true;
                            }
                        } else if ("error".equals(status)) {
                            String errorMessage = jsonObject.optString("message", "");
                            MyUtils.logError(TAG, "getSecurityKeyRequest error: " + jsonObject.toString(), null);

                            // These messages mean the app version is blocked by the server
                            if (errorMessage.toLowerCase().contains("please update your app")
                                    || errorMessage.toLowerCase().contains("invalid api key")
                                    || errorMessage.toLowerCase().contains("non-existent api key")) {
                                myFunctions.saveBooleanPreference(context, "newVersionAvailable", true);
                            }
                            // Errors built by sendServerRequest on HTTP failure
                            else if ("HTTP Error: 0".equals(errorMessage)) {
                                myFunctions.showToast(context, context.getString(R.string.error_connecting_to_app_server));
                                myFunctions.showToast(context, context.getString(R.string.error_check_internet_and_try_again));
                            }
                            else if ("HTTP Error: 403".equals(errorMessage)) {
                                String toastText = context.getString(R.string.error_connecting_code_403);
                                myFunctions.showToast(context, toastText);
                            }
                            else {
                                myFunctions.showToast(context, context.getString(R.string.error_connecting_to_app_server));
                                myFunctions.showToast(context, errorMessage);
                            }
                        } else {
                            // Reached for a case variant such as 'Success', which
                            // sendServerRequest accepts but the equals checks above reject.
                            myFunctions.showToast(context, "getSecurityKeyRequest Unknown connect error");
                        }
                    } else {
                        // A null response means the body was not a JSON object, or the error
                        // object could not be built.
                        myFunctions.showToast(context, context.getString(R.string.error_connecting_to_app_server));
                        MyUtils.logError(TAG, "getSecurityKeyRequest error: null response", null);
                    }

                } catch (Exception e) {
                    MyUtils.logError(TAG, "getSecurityKeyRequest internal error: " + e.getMessage(), e);

                } finally {
                    if (callback != null) {
                        callback.onComplete(isSecurityKeySaved);
                    }
                }
            });
        } catch (Exception setupError) {
            // Setup failures still report false, so a caller waiting on the callback always hears
            // back.
            MyUtils.logError(TAG, "getSecurityKeyRequest setup error: " + setupError.getMessage(), setupError);
            if (callback != null) {
                callback.onComplete(false);
            }
        }
    }

    /**
     * Sends the Firebase token to the server
     */
    public static void sendFirebaseTokenRequest(Context context) {

        MyUtils.logDebug(TAG, "FCM sendFirebaseTokenRequest...");

        // login and authKey are read once, before the token arrives, from the keys
        // signupAjaxRequest writes; they are null when nothing was stored.
        final String login = myFunctions.getStringPreference(context, "login", null);
        final String authKey = myFunctions.getStringPreference(context, "authKey", null);
        final String uuid = MyUtils.getUUID(context);
        final String apikey = myFunctions.getApikey();
        final String versionName = "1.123";

        // Unlike the other requests, the application parameter here is only the version name,
        // giving application=1.123.
        final String url = context.getResources().getText(R.string.url_firebase)
                + "?apiKey=" + apikey + "&application=" + versionName + "&uuid=" + uuid;

        try {
            // getToken completes asynchronously; the server request is sent only from inside the
            // listener, after a successful fetch with a non-null token.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {

                            String token = task.getResult();
                            MyUtils.logDebug(TAG, "FCM sendFirebaseTokenRequest token: " + token);

                            if (token != null) {
                                try {
                                    RequestParams requestData = new RequestParams();
                                    requestData.put("login", login);
                                    requestData.put("authKey", authKey);
                                    requestData.put("token", token);

                                    MyUtils.logDebug(TAG, "FCM sendFirebaseTokenRequest requestData prepared");

                                    // Uses a 15 s retry timeout. On success the reply is only
                                    // logged; the error branch may show toasts and set the update
                                    // flag.
                                    sendServerRequest(context, url, requestData, 15, (jsonObject) -> {
                                        MyUtils.logDebug(TAG, "FCM sendFirebaseTokenRequest response: " + jsonObject);
                                        if (jsonObject != null) {

                                            String status = jsonObject.optString("status", "");

                                            if (!status.isEmpty()) {
                                                if (status.equals("ok") || status.equals("success")) {
                                                    MyUtils.logDebug(TAG, "FCM sendFirebaseTokenRequest response: " + jsonObject);
                                                } else if (status.equals("error")) {
                                                            String errorMessage = jsonObject.optString("message","");
                                                            MyUtils.logError(TAG, "FCM sendFirebaseTokenRequest error: " + jsonObject.toString (), null);
                                                            // The same three lower-cased messages as in
                                                            // getSecurityKeyRequest; here the user also gets a
                                                            // toast asking for an update.
                                                            if (errorMessage.toLowerCase().contains("please update your app")
                                                                    || errorMessage.toLowerCase().contains("invalid api key")
                                                                    || errorMessage.toLowerCase ().contains ("non-existent api key")){
                                                                myFunctions.showToast (context, (String) context.getResources ().getText (R.string.toast_text_need_update_app));
                                                                myFunctions.saveBooleanPreference (context, "newVersionAvailable", true);
                                                            } else myFunctions.showToast (context, "sendFirebaseTokenRequest error, message: " + errorMessage);

                                                        } else Toast.makeText(context, "sendFirebaseTokenRequest Unknown connect error", Toast.LENGTH_SHORT).show();

                                            } else {
                                                MyUtils.logError(TAG, "FCM sendFirebaseTokenRequest error: " + jsonObject.toString(), null);
                                                myFunctions.showToast(context, "sendFirebaseTokenRequest error, response is empty");
                                            }

                                        } else {
                                            myFunctions.showToast(context, "sendFirebaseTokenRequest Error");
                                            MyUtils.logError(TAG, "FCM sendFirebaseTokenRequest error", null);
                                        }
                                    });

                                } catch (Exception e) {
                                    // Catches exceptions thrown while building the parameters or
                                    // starting the request, and logs them without the stack trace.
                                    MyUtils.logError(TAG, "FCM Error creating request data: " + e.getMessage(), null);
                                }

                            } else {
                                MyUtils.logError(TAG, "FCM Firebase token is null", null);
                                MyUtils.logError(TAG, "FCM Please install Google Play Services on your device for receive push notifications!", null);
                            }

                        } else {
                            // A failed token fetch ends the flow here: no request is sent and
                            // nothing is retried.
                            MyUtils.logError(TAG, "FCM Firebase token fetch failed: " + task.getException(), null);
                        }
                    });

        } catch (Exception e) {
            MyUtils.logError(TAG, "FCM Error Exception sendFirebaseTokenRequest: " + e.getMessage(), e);
        }
    }

        /**
        * Sends a single setting key/value to the server
        */
        public static void sendSettingToServerAjaxRequest(final Context context, final String checkLogin, final String checkAuthKey,
                final  String key, final String value, final AjaxCallback callback) {

            String url = (String) context.getResources().getText(R.string.url_setting_receiver);

            // This path sets only the general timeout and does not validate the response, so any
            // JSON object the server returns goes to the callback.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(httpTimeout);

        // The single setting is wrapped as a one-element array of a one-key object, e.g. key k
        // with value v is sent as [{"k":"v"}].
        JSONArray jsonArray = new JSONArray();
        JSONObject current_setting = new JSONObject();

        try {
            current_setting.put(key, value);
            jsonArray.put(current_setting);

        } catch (JSONException e) {
            // If put fails, the array stays empty and is still sent.
            MyUtils.logError(TAG, "sendSettingToServerAjaxRequest Error: " + e.getMessage(), e);
        }

        RequestParams requestData = new RequestParams();
        requestData.put("checkLogin", checkLogin);
        requestData.put("checkAuthKey", checkAuthKey);
        requestData.put("settingArray", jsonArray);


        MyUtils.logDebug(TAG, "ajaxRequest settingArray: " + jsonArray);

        client.post(url, requestData, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            public void onRetry() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    String jsonStr = new String(responseBody, StandardCharsets.UTF_8);
                    MyUtils.logDebug(TAG, jsonStr);

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // The callback is called without a null check in every outcome, so callers
                    // must pass a non-null one.
                    callback.onComplete(jsonObject);

                } catch (JSONException e) {
                    MyUtils.logError(TAG, "sendSettingToServerAjaxRequest Error: " + e.getMessage(), e);
                    myFunctions.showToast(context,"Json parsing error: " + e.getMessage());
                    callback.onComplete(null);

                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure shows the throwable's text and reports null, the same value a parse
                // error gives, so callers cannot tell the two apart.
                myFunctions.showToast(context,"Connect Error: " + error);
                callback.onComplete(null);

            }
        });
    }

    /**
     * Registers a new user
     */
    public static void signupAjaxRequest(final Context context, final String userLogin, final String userPassword){
        // Registers a user and keeps the new session. The outcome is shown through toasts.
        String url = (String) context.getResources().getText(R.string.url_signup);

        // Uses only the 15 s general timeout; results are shown in toasts and stored in
        // preferences, not returned.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout);

        RequestParams requestData = new RequestParams();
        requestData.put("inputedLogin", userLogin);
        requestData.put("inputedPassword", userPassword);
        requestData.put("action", "signup");


        client.post(url, requestData, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            public void onRetry() {
                myFunctions.showToast(context,"Request was retried");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                HashMap answerMap = new HashMap ();

                try {
                    // Decoding by charset name declares UnsupportedEncodingException, which the
                    // outer catch handles.
                    String jsonStr = new String(responseBody, "UTF-8");

                    MyUtils.logDebug(TAG, "jsonStr: " + jsonStr);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // getString throws when status is missing, leading to the JSONException
                        // catch with a log and no toast; the same applies to authKey and message
                        // below.
                        String status = jsonObject.getString("status");

                        MyUtils.logDebug(TAG, "status: " + status);

                        if (status.equals("ok")) {

                            String authKey = jsonObject.getString("authKey");

                            answerMap.put("status", "ok");
                            answerMap.put("login", userLogin);
                            answerMap.put("authKey", authKey);
                            answerMap.put("message", null);

                            // The new account's session is kept, as a sign-in keeps it.
                            myFunctions.saveStringPreference(context, "login", userLogin);
                            // These are the keys sendFirebaseTokenRequest and logoutAjaxRequest
                            // read back.
                            myFunctions.saveStringPreference(context, "authKey", authKey);
                            myFunctions.showToast(context, context.getString(R.string.signed_up, userLogin));

                        } else if (status.equals("error")) {
                            String statusMessage = jsonObject.getString("message");

                            answerMap.put("status", "error");
                            answerMap.put("login", null);
                            answerMap.put("authKey", null);
                            answerMap.put("message", statusMessage);

                            MyUtils.logDebug(TAG, "statusMessage: " + statusMessage);
                            // The server message may contain HTML, so stripHtml is applied before
                            // the toast shows it.
                            Toast.makeText(context, myFunctions.stripHtml(statusMessage), Toast.LENGTH_SHORT).show();

                        } else {
                            // Any status other than exactly 'ok' or 'error', e.g. 'success', ends
                            // here and stores nothing.
                            Toast.makeText(context, "Unknown connect error", Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        MyUtils.logError(TAG, "JSONException: " + e.getMessage(), e);
                    }

                } catch (UnsupportedEncodingException e) {
                    MyUtils.logError(TAG, "logoutAjaxRequest: " + e.getMessage(), e);
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                myFunctions.showToast(context, "Connect Error: " + error);
                // A failed request stores nothing; the toast shows the throwable's string form.
                MyUtils.logError(TAG, "signupAjax error onFailure: " + error.getMessage(), error);
            }

        });
    }

    public void signinAjaxRequest(final Context context, final String userLogin, final String userPassword) {
    }

    /**
     * Unregisters the current FCM token on the server
     */
    public static void logoutAjaxRequest(final Context context) {
        // These are read before the token request, and the null check runs only inside the token
        // listener, so a signed-out user still triggers a token fetch.
        String login = myFunctions.getStringPreference(context, "login", null);
        String authKey = myFunctions.getStringPreference(context, "authKey", null);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token fetch does not stop the logout; the request is then sent with a null
            // token.
            String currentToken = task.isSuccessful() ? task.getResult () : null;

            if (login != null && authKey != null) {
                String url = (String) context.getResources().getText(R.string.url_logout);
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(httpTimeout);

                RequestParams requestData = new RequestParams();
                requestData.put("login", login);
                requestData.put("authKey", authKey);
                requestData.put("token", currentToken);

                MyUtils.logDebug (TAG,"Connecting to: " + url);

                client.post(url, requestData, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {

                    }

                    public void onRetry() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // The reply is only logged: no status is checked, and this method changes
                        // no stored login or authKey.
                        String jsonStr = null;
                        try {
                            jsonStr = new String(responseBody, "UTF-8");
                            MyUtils.logDebug(TAG, "logout jsonStr: " + jsonStr);

                        }catch (UnsupportedEncodingException e) {
                            MyUtils.logError(TAG, "logoutAjaxRequest Error: " + e.getMessage(), e);
                        }

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        MyUtils.logError(TAG, "logoutAjaxRequest Error: " + error, error);
                    }

                });

            } else {
                // Shown when either stored value is missing; no request is sent then.
                myFunctions.showToast(context, "Logout error! login or authKey is null");
            }

        });

    }


}
