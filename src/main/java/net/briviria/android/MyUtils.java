/*
 * Static helpers shared by the app's screens. They cover a network check, string storage in the
 * default SharedPreferences, a persisted device id, date formatting, and intents for the store,
 * URLs and sharing. They also cover view visibility, the soft keyboard, the clipboard, and opening
 * screens with chosen intent flags. The only persistent state is the default SharedPreferences,
 * which holds both the strings written through saveStringPreference and the "device_uuid" key.
 */
package net.briviria.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MyUtils {

    private static final String TAG = "MyUtils";



    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static void saveStringPreference(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // Passing a null value removes the key, which is how logout clears credentials.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * Generates a random UUID string on the first call and stores it under "device_uuid". Later
     * calls return the same value until the app's data is cleared.
     */
    public static String getUUID(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = sharedPreferences.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    public static String formatDate(long date, String pattern) {
        // date is milliseconds since the epoch, formatted in the default locale and time zone. A
        // new formatter is created per call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(new Date(date));
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // Same market-then-https fallback as the update dialog. An exception from the https
            // attempt is not caught.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        // GONE also removes the view from layout, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When no view has focus, the keyboard is left as it is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    /**
     * Отладочное логирование (отключено)
     */
    public static void logDebug(String tag, String message) {
    }

    /**
     * Логирование ошибок (отключено)
     */
    public static void logError(String tag, String message, Throwable throwable) {
    }

    /**
     * Открывает Activity, если текущая не равна указанной
     */
    public static void openActivityIfNotCurrent(Activity fromActivity, Class<?> toActivityClass,
                                                String fromActivityName,
                                                boolean addNoHistory,
                                                boolean addClearTop,
                                                boolean needFinish,
                                                boolean addNewTask) {
        // Compares simple names only, so tapping the current screen opens nothing.
        if (!fromActivity.getClass().getSimpleName().equals(toActivityClass.getSimpleName())) {
            Intent intent = new Intent(fromActivity, toActivityClass);
            if (fromActivityName != null) intent.putExtra("fromActivity", fromActivityName);
            // Each option adds its flags to those of the others.
            if (addNoHistory) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (addClearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish() is requested before the new screen starts, and the intent below is still
            // launched.
            if (needFinish) fromActivity.finish();
            // Includes CLEAR_TOP itself, so with addNewTask set, addClearTop adds nothing.
            if (addNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            fromActivity.startActivity(intent);
        }
    }

    /**
     * Открывает Activity и закрывает все остальные
     */
    public static void openActivityAndCloseOther(Activity fromActivity, Class<?> toActivityClass) {
        Intent intent = new Intent(fromActivity, toActivityClass);
        // setFlags replaces any existing flags rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fromActivity.startActivity(intent);
    }

    /**
     * Открыть URL в браузере
     */
    public static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NO_HISTORY keeps the launched viewer out of the history stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    /**
     * Поделиться текстом
     */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // Wrapping in a chooser asks for the target app every time, titled with share_via.
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_via)));
    }

    /**
     * Копирует текст в буфер обмена
     */
    public static String setClipboardText(Activity activity, String text) {
        // Any exception from the clipboard service is caught and passed to logError. The method
        // returns null whether or not the copy succeeded.
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            clipboard.getText();
        } catch (Exception e) {
            logError(TAG, "getClipboardText error: " + e.getMessage(), e);
        }
        return null;
    }

}
