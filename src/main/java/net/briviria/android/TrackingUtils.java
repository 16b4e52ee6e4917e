/*
 * Sends a parcel tracking request and checks track code format. trackingAjax gathers the API key,
 * app name, language and decrypted security key. It puts them, with the code, storage type and
 * auto flag, into a query string and passes that to NetworkFunctions.sendServerRequest. The
 * callback renames the activity's toolbar after the parcel code on success, while isValidTrackCode
 * stands alone.
 */
package net.briviria.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * Helpers for parcel tracking requests.
 */
public class TrackingUtils {
    private static final String TAG = "TrackingUtils";
    static final int httpTimeout = 60000;

    public static void trackingAjax(Context context, String parcelCode, String storageType, boolean autopickup) {
        MyUtils.logDebug(TAG, "trackingAjax, type: " + storageType + ", auto: " + autopickup);

        // context is cast to Activity, so callers must pass one. It is also used for the locale
        // default language and for the toolbar lookup.
        Activity activity = (Activity) context;
        String apikey = myFunctions.getApikey();
        String app_secret = myFunctions.getSecretKey();
        String application = myFunctions.getAppName();
        // The language is the saved events language code, falling back to one derived from the
        // locale.
        String language = myFunctions.getStringPreference(context, "setting_events_language_code",
                myFunctions.getDefaultLanguageCodeByLocale(activity));

        String securityKeyEncrypted = myFunctions.getStringPreference(context, "securityKeyEncrypted", null);
        // The security key is stored encrypted under the app secret and decrypted on each call.
        String securityKey = EasyAES.decryptString(securityKeyEncrypted, app_secret);

        // Only the parcel code is URI-encoded; the other values go into the query as they are.
        String urlString = context.getResources().getText(R.string.url_tracking) +
                "?apiKey=" + apikey + "&securityKey=" + securityKey + "&application=" + application +
                "&code=" + Uri.encode(parcelCode) + "&type=" +
                storageType + "&lng=" + language + "&auto=" + autopickup;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(httpTimeout);
        httpClient.setMaxRetriesAndTimeout(2, httpTimeout);
        httpClient.setConnectTimeout(5000);
        httpClient.setResponseTimeout(5000);
        httpClient.setEnableRedirects(true);

        // security key is masked in the log
        MyUtils.logDebug(TAG, "sendServerRequest to "
                + urlString.replace("&securityKey=" + securityKey, "&securityKey=***"));

        try {
            RequestParams rp = new RequestParams();
            // The full URL goes to NetworkFunctions with empty params. The lambda receives the
            // parsed JSON, which may be null, and then nothing happens.
            NetworkFunctions.sendServerRequest(context, urlString, rp, 60, jsonObject -> {

                MyUtils.logDebug(TAG, "sendServerRequest response: " + jsonObject);

                if (jsonObject != null) {
                    String status = jsonObject.optString("status", "");
                    // Either "ok" or "success" counts as success. A missing status becomes the
                    // empty string and is logged as an error.
                    if (status.equals("ok") || status.equals("success")) {
                        Toolbar toolbar = activity.findViewById(R.id.toolbar);
                        if (toolbar != null) {
                            toolbar.setTitle(parcelCode);
                        }
                    } else {
                        MyUtils.logError(TAG, "error status " + status, null);
                    }
                }
            });
        } catch (Exception e) {
            MyUtils.logError(TAG, "trackingAjax error: " + e.getMessage(), e);
        }
    }

    /**
     * Checks whether trackCode  is valid
     *
     * @param trackCode String
     * @return Indicates whether the trackCode is valid
     */
    public static boolean isValidTrackCode(String trackCode) {
        if (trackCode == null) {
            return false;
        }
        // Spaces are removed before matching so grouped codes pass: "RA 1234 5678 9CN" becomes
        // "RA123456789CN", 13 characters, inside the 8 to 30 range.
        trackCode = trackCode.trim();
        trackCode = trackCode.replace(" ", "");
        // The allowed characters are digits, Latin and Cyrillic letters, and the hyphen.
        String pattern = "^[0-9A-Za-zА-Яа-я-]{8,30}$";
        return trackCode.matches(pattern);
    }
}
