package com.quanetra.plugin.nativeutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * System prompts and settings screens opened for the game.
 */
public class SystemUtil {

    /**
     * Asks before quitting, titled with the app's name. Confirming finishes every activity of the
     * task and exits the process; cancelling only closes the prompt. Runs on the UI thread, since
     * Unity calls from its own thread.
     */
    public static void showExitConfirm(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NLog.d("exit confirmed");
                                activity.finishAffinity();
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Opens this app's notification settings (the app details screen below Android 8.0). With
     * newTask the screen starts in a task of its own.
     */
    public static void showNotificationSetting(Activity activity, boolean newTask) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
