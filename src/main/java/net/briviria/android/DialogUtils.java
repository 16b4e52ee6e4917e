/*
 * Builds and shows modal dialogs from a Context, and shows a toast instead whenever the context is
 * not an Activity, since a dialog needs an Activity window. showAlertDialog builds an AppCompat
 * dialog and forwards button presses to an optional DialogCallback. checkAppUpdateNotice reads a
 * stored boolean flag and, given an Activity, shows need_update_app_alert_dialog and then clears
 * the flag. That dialog uses custom layouts and a button that opens the app's store page. Both
 * dialogs recolor the positive button after the dialog has been shown.
 */
package net.briviria.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class DialogUtils {

    private static final String TAG = "DialogUtils";

    /**
     * Receives the outcome of showAlertDialog: onPositive for the positive button, and onNegative
     * only when a negative button label was supplied.
     */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
    }

    /**
     * Показывает AlertDialog, если context — это Activity.
     */
    public static void showAlertDialog(Context context,
                                       String title,
                                       String message,
                                       String positiveButton,
                                       String negativeButton,
                                       final DialogCallback callback) {
        // Any non-Activity context, such as the application context, gets a toast instead, and the
        // callback is never invoked.
        if (!(context instanceof Activity)) {
            MyUtils.logError(TAG, "Cannot show dialog: context is not an Activity", null);
            myFunctions.showToast(context, context.getString(R.string.dialog_unavailable));
            return;
        }

        Activity activity = (Activity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A null title or message leaves that part out of the dialog instead of setting it.
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);

        // The positive button is added unconditionally; with a null callback, pressing it only
        // dismisses the dialog.
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            if (callback != null) callback.onPositive();
        });

        // With no negative label there is no negative button, so onNegative cannot fire.
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, (dialog, which) -> {
                if (callback != null) callback.onNegative();
            });
        }

        AlertDialog dialog = builder.create();
        // The recolor below runs after show(), when the dialog's button views exist.
        dialog.show();

        // Стилизация положительной кнопки
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

    /**
     * The flag defaults to false. With an Activity, the dialog is shown and the flag is reset so
     * the notice appears once per flag. Otherwise a toast is shown and the flag stays set, so a
     * later call with an Activity still shows the dialog.
     */
    public static void checkAppUpdateNotice(Context mContext) {
        boolean newVersionAvailable = myFunctions.getBooleanPreference(mContext, "newVersionAvailable", false);
        if (newVersionAvailable) {
            if (mContext instanceof Activity) {
                need_update_app_alert_dialog(mContext);
                myFunctions.saveBooleanPreference(mContext, "newVersionAvailable", false);
            } else {
                myFunctions.showToast(mContext, mContext.getString(R.string.toast_text_need_update_app));
            }
        }
    }

    public static void need_update_app_alert_dialog(final Context context) {

        if (!(context instanceof Activity)) {
            myFunctions.showToast(context, context.getString(R.string.toast_text_need_update_app));
            return; // Защита на случай ошибки
        }

        // Часть для HarmonyOS (Huawei и т.п.)
        if (myFunctions.isHarmonyOS()) {
            // On HarmonyOS the toast replaces the dialog, so no store link is offered there.
            myFunctions.showToast(context, context.getString(R.string.toast_text_need_update_app));
            return;
        }

        final Activity activity = (Activity) context;
        // Uses the framework android.app.AlertDialog builder, unlike the AppCompat builder in
        // showAlertDialog.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Both layouts are inflated without a parent, because the dialog supplies the container
        // for its content and title.
        View dialogView = inflater.inflate(R.layout.dialog_need_update_app, null);
        View titleView = inflater.inflate(R.layout.dialog_need_update_app_title, null);

        builder.setView(dialogView);
        builder.setCustomTitle(titleView)
                .setPositiveButton(activity.getResources().getText(R.string.alert_button_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String app_package_name = activity.getPackageName();
                        try {
                            // Tries the market: scheme first. If no installed app handles it,
                            // ActivityNotFoundException switches to the https store page for the
                            // same package name.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // Закрытие диалогового окна при нажатии на кнопку "Отмена"
                    }
                });
        // show() creates and displays the dialog in one step and returns it, so the positive
        // button can be recolored right after.
        android.app.AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

}
