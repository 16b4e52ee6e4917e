package net.briviria.android;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class myFunctions extends ContextWrapper {
    private static final String TAG = "myFuncrions";

    public myFunctions(Context base) {
        super(base);
    }

    public static int uniqueInt() {
        Integer val = 0;
        try {
            // Masking to 28 bits keeps the cast int non-negative (at most 268435455). The value
            // wraps about every 74.5 hours, and two calls in the same millisecond return the same
            // value.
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

    /**
     * Wi-Fi and mobile are tried before the active network. Any single true check ends the search.
     */
    public static boolean isConnectingToInternet(Context _context){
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
        if (activeInfoConnecting != null && activeInfoConnecting.isConnectedOrConnecting())
        {
            return true;
        }
        // Any active network at all counts as available
        return connectivity.getActiveNetworkInfo() != null;
    }

    /**
     * Whole days between two "dd.MM.yyyy" strings, truncated toward zero. Parse failures and a
     * null flag are caught, so the result is 0, the same as for equal dates.
     */
    public static long betweenDate(String date1, String date2, Boolean absolut) {
        String dateStr1 = date1;
        String dateStr2 = date2;
        long diffDays = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date date1_d = dateFormat.parse(dateStr1);
            Date date2_d = dateFormat.parse(dateStr2);

            // Without absolut, date1 earlier than date2 gives a negative count. For example, date1
            // ten days before date2 gives -10.
            if (absolut)
                diffDays = (Math.abs(date1_d.getTime() - date2_d.getTime()) / (24 * 60 * 60 * 1000));
            else
                diffDays = ((date1_d.getTime() - date2_d.getTime()) / (24 * 60 * 60 * 1000));
        } catch (Exception e) {
            System.out.println("exception " + e);
        }
        return diffDays;
    }

    /**
     * Whole hours between two "dd.MM.yyyy HH:mm:ss" strings. A 90-minute gap gives 1. Any failure
     * returns 0.
     */
    public static long betweenHours(String date1, String date2, Boolean absolut) {
        String dateStr1 = date1;
        String dateStr2 = date2;
        long diffHours = 0;
        try {
            SimpleDateFormat dateFormat_fullDT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date date1_h = dateFormat_fullDT.parse(dateStr1);
            Date date2_h = dateFormat_fullDT.parse(dateStr2);

            if (absolut)
                diffHours = (Math.abs(date1_h.getTime() - date2_h.getTime()) / (60 * 60 * 1000));
            else
                diffHours = (date1_h.getTime() - date2_h.getTime()) / (60 * 60 * 1000);
        } catch (Exception e) {
            System.out.println("exception " + e);
        }
        return diffHours;
    }

    /**
     * Returns null when the clipboard is empty, holds no plain text, or the lookup throws. Only
     * the first clip item is read.
     */
    public static String getClipboardText(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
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
        // Null and empty input come back unchanged rather than throwing.
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Upper-cases with the default locale.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String getApikey() {
        return "YOUR_API_KEY";
    }

    public static String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }

    public static boolean isAndroid() {
            return true;
    }

    /**
     * A missing, empty or unreadable property counts as not HarmonyOS.
     */
    public static boolean isHarmonyOS() {
        try {
            String harmonyOsVersion = System.getProperty("ro.build.version.emui");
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
