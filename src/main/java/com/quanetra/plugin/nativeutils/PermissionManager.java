/*
 * Static helper for Android runtime permissions and notification settings. Rationale texts live in
 * shared static fields. `init` fills them from the app's string resources on the first call with a
 * non-null context, and the setters can override them. `requestPermission` checks the grant state
 * first. It then either sends the user to the app settings screen, shows a custom rationale
 * dialog, or calls the system request directly with request code 0. Grant results are delivered to
 * the activity's `onRequestPermissionsResult`, not to this class.
 */
package com.quanetra.plugin.nativeutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PermissionManager {
    /**
     * Set by `init` after its first load, so `init` runs `loadRationales` at most once.
     */
    public static boolean initialized;
    /**
     * Maps a permission name to its rationale text. Values put here before loading are kept,
     * because `loadRationales` skips keys already present.
     */
    public static HashMap<String, String> rationales = new HashMap<>();
    /**
     * Stays null until loaded or set. A non-null value stops `loadRationales` from replacing it.
     */
    public static String notificationRationale = null;

    /**
     * Looks up one named string resource per supported permission and copies the text into
     * `rationales`. Only the six permissions listed here get resource-backed texts; any other
     * permission needs `setRationale`.
     */
    public static void loadRationales(final Context context) {
        try {
            Resources res = context.getApplicationContext().getResources();
            String packageName = context.getPackageName();
            HashMap<String, Integer> rationales_id_map = new HashMap<String, Integer>();
            // `getIdentifier` returns 0 when no string with that name exists in the package. The
            // loop below filters those out.
            rationales_id_map.put(Manifest.permission.READ_PHONE_STATE, res.getIdentifier("permission_desc_read_phone_state", "string", packageName));
            rationales_id_map.put(Manifest.permission.RECORD_AUDIO, res.getIdentifier("permission_desc_record_audio", "string", packageName));
            rationales_id_map.put(Manifest.permission.CAMERA, res.getIdentifier("permission_desc_camera", "string", packageName));
            rationales_id_map.put(Manifest.permission.READ_CONTACTS, res.getIdentifier("permission_desc_read_contacts", "string", packageName));
            rationales_id_map.put(Manifest.permission.ACCESS_COARSE_LOCATION, res.getIdentifier("permission_desc_access_coarse_location", "string", packageName));
            rationales_id_map.put(Manifest.permission.SEND_SMS, res.getIdentifier("permission_desc_send_sms", "string", packageName));

            for (Map.Entry<String, Integer> entry : rationales_id_map.entrySet()) {
                String permission = entry.getKey();
                int rationale_id = entry.getValue();
                // Skipping existing keys lets texts from `setRationale` win over resources.
                // Skipping id 0 avoids the exception `getString(0)` would throw.
                if (!rationales.containsKey(permission) && rationale_id != 0) {
                    String rationale = res.getString(rationale_id);
                    rationales.put(permission, rationale);
                }
            }
            if (notificationRationale == null) {
                // If this string is not defined, the id is 0 and `getString` throws. The catch
                // below logs it, and `notificationRationale` stays null while the permission texts
                // already loaded are kept.
                notificationRationale = res.getString(res.getIdentifier("permission_rationale_notification", "string", packageName));
            }
        } catch (Exception e) {
            Log.e("OceanSDK", "load rationale failed:" + e);
        }
    }

    /**
     * Shows a dialog only when notifications are off for this app. Yes opens the notification
     * settings through `SystemUtil`, cancel just closes the dialog. The message may be null if no
     * rationale was loaded or set.
     */
    public static void checkNotificationEnabled(final Activity activity) {
        init(activity);
        Resources res = activity.getApplicationContext().getResources();
        if (!isNotificationEnabled(activity)) {
            int title_id = res.getIdentifier("permission_tip_request", "string", activity.getPackageName());
            String title = res.getString(title_id);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setPositiveButton(Resources.getSystem().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SystemUtil.showNotificationSetting(activity, false);
                        }
                    })
                    .setNegativeButton(Resources.getSystem().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setMessage(notificationRationale)
                    .show();
        }
    }

    /**
     * Reports whether the permission is currently granted; null context or empty name yields
     * false. Before Android M permissions are granted at install, so the answer is always true
     * there. Apps targeting N or later use `Context.checkSelfPermission`; older targets go through
     * `PermissionChecker`, which also takes app-op state into account.
     */
    public static boolean getPermissionSate(final Context context, final String permission) {
        init(context);
        // The `init` call above does nothing for a null context, so this check still comes in
        // time.
        if (null == context) {
            return false;
        }
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
        boolean result;
        if (targetSdkVersion >= Build.VERSION_CODES.N) {
            result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    public static void init(Context context) {
        if (!initialized && null != context) {
            loadRationales(context);
            initialized = true;
        }
    }

    public static boolean isNotificationEnabled(final Activity activity) {
        init(activity);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Same as the four-argument form, with the default button labels from the library's own
     * resources.
     */
    public static void requestPermission(final Activity activity, final String permission) {
        requestPermission(activity, permission, null, null);
    }

    /**
     * Does nothing if the permission is already granted or the input is null or empty. Otherwise
     * it picks one of three paths: the settings dialog for legacy targets, the custom rationale
     * dialog, or a direct system request.
     */
    public static void requestPermission(final Activity activity, final String permission, final String yesText, final String noText) {
        init(activity);
        if (null == activity) {
            return;
        }
        if (TextUtils.isEmpty(permission)) {
            return;
        }

        String positiveText = yesText;
        String negativeText = noText;
        // Empty or null labels fall back to the library's `permission_confirm_yes` and
        // `permission_confirm_no` strings.
        if (TextUtils.isEmpty(positiveText)) {
            positiveText = activity.getResources().getString(R.string.permission_confirm_yes);
        }
        if (TextUtils.isEmpty(negativeText)) {
            negativeText = activity.getResources().getString(R.string.permission_confirm_no);
        }

        // An empty rationale suppresses the custom dialog below. For legacy targets it also makes
        // `showAppSettingConfirmDialog` open settings at once, without asking.
        String rationale = "";
        if (rationales.containsKey(permission)) {
            rationale = rationales.get(permission);
        }
        Resources res = activity.getApplicationContext().getResources();
        boolean isGranted = PermissionManager.getPermissionSate(activity, permission);
        // On a device below M the state is always true, so the method returns here. The SDK check
        // further down is therefore only ever reached on M or later.
        if (isGranted) {
            NLog.d(String.format("Permission: %s is already granted ", permission));
            return;
        }

        int targetSdkVersion = activity.getApplicationContext().getApplicationInfo().targetSdkVersion;

        String[] permissions = {permission};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An app targeting below M on an M+ device cannot use the runtime request API. The
            // user is instead offered the app settings screen to grant the permission there.
            if (targetSdkVersion < Build.VERSION_CODES.M) {
                int title_id = res.getIdentifier("permission_tip_request", "string", activity.getPackageName());
                String title = res.getString(title_id);
                showAppSettingConfirmDialog(activity, title, rationale, Resources.getSystem().getString(android.R.string.yes),
                        Resources.getSystem().getString(android.R.string.cancel));
                return;
            }
            // The system returns true after the user denied once without choosing "don't ask
            // again". The custom dialog then shows only if a rationale text exists.
            boolean shouldShowDialog = activity.shouldShowRequestPermissionRationale(permission);
            if (shouldShowDialog && !TextUtils.isEmpty(rationale)) {
                int title_id = res.getIdentifier("permission_tip_request", "string", activity.getPackageName());
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated with a null root so the dialog supplies the layout parameters. The
                // layout must provide the ids `alert_title`, `alert_text`, `agree` and `disagree`.
                View callPermissionDlgView = inflater.inflate(R.layout.flow_permissions, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.transparentAlertDlg);
                builder.setView(callPermissionDlgView);
                final AlertDialog dlg = builder.create();
                TextView txtTitile = callPermissionDlgView.findViewById(R.id.alert_title);
                txtTitile.setText(res.getString(title_id));
                TextView txtRationale = callPermissionDlgView.findViewById(R.id.alert_text);
                txtRationale.setText(rationale);
                Button btnAgree = callPermissionDlgView.findViewById(R.id.agree);
                btnAgree.setText(positiveText);
                Button btnDisAgree = callPermissionDlgView.findViewById(R.id.disagree);
                btnDisAgree.setText(negativeText);
                btnAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                        // The dialog is dismissed before the system prompt appears. Request code 0
                        // is shared by every request from this class.
                        activity.requestPermissions(permissions, 0);
                    }
                });
                btnDisAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                    }
                });
                dlg.show();
            } else {
                // Covers the first request, the "don't ask again" state and any permission without
                // a rationale text. In the "don't ask again" state the system returns a denial
                // without showing a prompt.
                activity.requestPermissions(permissions, 0);
            }
        }
    }

    /**
     * Takes a JSON array of permission names, e.g.
     * `["android.permission.CAMERA","android.permission.RECORD_AUDIO"]`. If CAMERA is granted and
     * RECORD_AUDIO is not, `needRequest` becomes true and both names are requested together. No
     * rationale dialog is shown on this path.
     */
    public static void requestPermissions(final Activity activity, final String permissionsJson) {
        init(activity);
        if (null == activity) {
            return;
        }
        List<String> permissionList = new ArrayList<>();
        boolean needRequest = false;
        try {
            JSONArray permissions = new JSONArray(permissionsJson);
            for (int i = 0; i < permissions.length(); i++) {
                String permission = permissions.getString(i);
                permissionList.add(permission);
                boolean isGranted = PermissionManager.getPermissionSate(activity, permission);
                if (!isGranted) {
                    needRequest = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (needRequest) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissions, 0);
            }
        }
    }

    public static void setNotificationRationale(String rationale) {
        notificationRationale = rationale;
    }

    public static void setRationale(final String permission, final String rationale) {
        rationales.put(permission, rationale);
    }

    /**
     * Returns false for null or empty input and below Android M. Unlike the other entry points,
     * this one does not call `init`.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        boolean shouldShowDialog = false;
        if (null != activity && !TextUtils.isEmpty(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                shouldShowDialog = activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return shouldShowDialog;
    }

    /**
     * Opens the system app-details screen for this package, where the user can change permissions
     * by hand.
     */
    public static void showAppSetting(final Activity activity) {
        init(activity);
        if (null == activity) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * With an empty message, no dialog appears and the settings screen opens immediately.
     * Otherwise the yes button dismisses the dialog and then opens it. Empty labels fall back to
     * the system's yes and cancel strings.
     */
    public static void showAppSettingConfirmDialog(final Activity activity, final String title, final String message,
                                                   final String yesText, final String noText) {
        init(activity);
        if (null == activity) {
            return;
        }

        String positiveText = yesText;
        String negativeText = noText;
        if (TextUtils.isEmpty(positiveText)) {
            positiveText = Resources.getSystem().getString(android.R.string.yes);
        }
        if (TextUtils.isEmpty(negativeText)) {
            negativeText = Resources.getSystem().getString(android.R.string.cancel);
        }

        if (TextUtils.isEmpty(message)) {
            PermissionManager.showAppSetting(activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionManager.showAppSetting(activity);
                }
            });
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Back or an outside tap closes the dialog the same way as the negative button,
            // without opening settings.
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
