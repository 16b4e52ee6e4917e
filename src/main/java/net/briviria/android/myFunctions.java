/*
 * A set of static helpers shared by the app's screens: toasts and vibration, network checks, day
 * and hour differences between date strings, clipboard reading, typed access to one
 * shared-preferences file, device and locale descriptions, and HTML-to-text conversion. Every
 * method is static and takes whatever Context or Activity it needs. The only shared state is the
 * preferences file named by PREFS_NAME: the save methods write it, the get methods and
 * isAuthorised read it. checkInternet combines isConnectingToInternet with showToast.
 */
package net.briviria.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class myFunctions extends ContextWrapper {
    private static final String TAG = "myFunctions";
    /**
     * The preferences file every screen reads and writes.
     */
    private static final String PREFS_NAME = "net.briviria.android.pref";

    public myFunctions(Context base) {
        super(base);
    }

    public static int uniqueInt() {
        Integer val = 0;
        try {
            // Masking to the low 28 bits keeps the value between 0 and 268435455, so the int cast
            // never turns negative. The value repeats about every 74.6 hours, and two calls in the
            // same millisecond return the same number.
            long msec = System.currentTimeMillis() & 0xfffffff;
            val = (int) msec;
        }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return val;
            }
        return val;
    }

    public static void showToast(Context context, String text) {
        try {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static boolean isConnectingToInternet(Context _context){
        // Four checks run in order and the first success returns true: Wi-Fi connected, mobile
        // connected, active network connected, then active network connected or connecting. False
        // comes back only when all four fail.
        ConnectivityManager connectivity = (ConnectivityManager) _context .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected())
        {
            return true;
        }
        NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.isConnected())
        {
            return true;
        }
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected())
        {
            return true;
        }
        NetworkInfo activeInfoConnecting = connectivity.getActiveNetworkInfo();
        // This last check also accepts a network that is still connecting, so true does not
        // guarantee the link already carries traffic.
        if (activeInfoConnecting != null && activeInfoConnecting.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    public static long betweenDate(String date1, String date2, Boolean absolute) {
        String dateStr1 = date1;
        String dateStr2 = date2;
        // Stays 0 when either string fails to parse, so a parse error cannot be told apart from
        // two equal dates.
        long diffDays = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // Days have no daylight-saving hour in UTC, so every day is 24 hours long there.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date1_d = dateFormat.parse(dateStr1);
            Date date2_d = dateFormat.parse(dateStr2);

            // Without absolute, date1 earlier than date2 gives a negative count. For example, date1
            // ten days before date2 gives -10.
            if (absolute)
                diffDays = (Math.abs(date1_d.getTime() - date2_d.getTime()) / (24 * 60 * 60 * 1000));
            else
                diffDays = ((date1_d.getTime() - date2_d.getTime()) / (24 * 60 * 60 * 1000));
        } catch (Exception e) {
            System.out.println("exception " + e);
        }
        return diffDays;
    }

    public static long betweenHours(String date1, String date2, Boolean absolute) {
        String dateStr1 = date1;
        String dateStr2 = date2;
        long diffHours = 0;
        try {
            // No time zone is set, so both strings are read in the device's default zone. A span
            // across a daylight-saving change can count one hour more or less.
            SimpleDateFormat dateFormat_fullDT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date date1_h = dateFormat_fullDT.parse(dateStr1);
            Date date2_h = dateFormat_fullDT.parse(dateStr2);

            // Division truncates toward zero. "01.01.2023 10:59:00" against "01.01.2023 10:00:00"
            // gives 0, and minus 90 minutes gives -1. A parse failure also leaves 0.
            if (absolute)
                diffHours = (Math.abs(date1_h.getTime() - date2_h.getTime()) / (60 * 60 * 1000));
            else
                diffHours = (date1_h.getTime() - date2_h.getTime()) / (60 * 60 * 1000);
        } catch (Exception e) {
            System.out.println("exception " + e);
        }
        return diffHours;
    }

    public static String getClipboardText(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Returns null when there is no clip, when the clip does not declare text/plain, or
            // when any call throws. Only the first item of the clip is read.
            if (clipboard.hasPrimaryClip()) {
                ClipDescription description = clipboard.getPrimaryClipDescription();
                ClipData data = clipboard.getPrimaryClip();
                if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return String.valueOf(data.getItemAt(0).getText());
                }
            }
        }
        catch (Exception exc) {
            Log.i("fnct getClipboardText: ", "Exception"+exc.getMessage());
        }
        return null;
    }

    public static String ucfirst(String str)
    {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // toUpperCase() uses the default locale, so the result can depend on the device language.
        // For example, "maker" becomes "Maker".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        // MODE_PRIVATE resolves unqualified because the class inherits it from Context. A missing
        // key yields defValue.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveStringPreference(Context context, String key, String value) {
        // commit() writes to disk before returning. Its success flag is ignored.
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void saveBooleanPreference(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /**
     * Signed in means both login and authKey are stored, as the screens' own isAuthorised check.
     */
    public static boolean isAuthorised(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only null counts as absent, so an empty stored string still counts as signed in.
        return settings.getString("login", null) != null && settings.getString("authKey", null) != null;
    }

    /**
     * A missing connection only produces a warning toast.
     */
    public static void checkInternet(Activity activity) {
        if (!isConnectingToInternet(activity.getApplicationContext())) {
            // The message text comes from the activity's resources, but the toast is shown on the
            // application context.
            showToast(activity.getApplicationContext(), activity.getString(R.string.error_check_internet_connection));
        }
    }

    public static void vibrate(Context context, int milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The int is widened to long for vibrate(long). Any exception is logged and swallowed,
            // so callers get no sign of failure.
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
            Log.e(TAG, "vibrate: " + e.getMessage());
        }
    }

    /**
     * Sent as the "application" parameter of the requests.
     */
    public static String getAppName() {
        return "net.briviria.android.1.123";
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // The maker's name is capitalised, so "maker" and "X1" give "Maker X1".
        return ucfirst(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    /**
     * The language code of the default locale, for example "ru" or "en".
     */
    public static String getLngCodeByLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The events language code for the device country, chosen as the screens choose the default
     * events language: "null" (original texts) for countries not listed.
     */
    public static String getDefaultLanguageCodeByLocale(Activity activity) {
        // The country is upper-cased before matching, so the case of the code does not matter. A
        // locale without a country gives an empty string and falls to the default branch.
        String country = activity.getResources().getConfiguration().locale.getCountry().toUpperCase();
        switch (country) {
            case "RU": case "BY": case "MD": case "KZ": case "KG":
                return "ru";
            case "UA":
                return "uk";
            case "IT":
                return "it";
            case "EN": case "US": case "AU": case "GB": case "CA": case "NZ": case "SG": case "IN": case "IE": case "ZA":
                return "en";
            default:
                // This is the four-letter string, not a null reference.
                return "null";
        }
    }

    /**
     * The annotation hides the deprecation warning for the one-argument Html.fromHtml.
     */
    @SuppressWarnings("deprecation")
    public static Spanned stripHtml(String html) {
        // Returns styled text with markup turned into spans. Call toString() on the result to get
        // plain characters.
        return Html.fromHtml(html);
    }

    public static String getApikey() {
        return "YOUR_API_KEY";
    }

    public static String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }

    public static boolean isAndroid() {
            // A constant with no runtime check.
            return true;
    }

    public static boolean isHarmonyOS() {
        try {
            // A device build property: read through android.os.SystemProperties, which the SDK
            // hides, not through Java's own system properties.
            String harmonyOsVersion = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.build.version.emui");
            // True only when the property read back is non-empty.
            if (harmonyOsVersion != null && !harmonyOsVersion.isEmpty()) {
                System.out.println("This HarmonyOS device");
                return true;
            } else {
                System.out.println("This Android device");
                return false;
            }
        }
        catch (Exception exc) {
            Log.i("isHarmonyOS Error", "Exception: "+exc.getMessage());
            return false;
        }
    }
}
