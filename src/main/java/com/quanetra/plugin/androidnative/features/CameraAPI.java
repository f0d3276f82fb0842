package com.quanetra.plugin.androidnative.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.quanetra.plugin.androidnative.AndroidNativeProxy;
import com.quanetra.plugin.androidnative.utils.NativeUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery picks started from AndroidNativeProxy, which hands the result back here. Unity's
 * "AndroidCamera" object gets "resultCode|path" for one image and "resultCode|path|path..." for
 * several; a failure gets "0|resultCode", or "0|message" when a path cannot be resolved.
 */
public class CameraAPI {
    public static final int PICK_IMAGE_REQUEST = 291;
    public static final int PICK_IMAGES_REQUEST = 2930;

    private static CameraAPI instance = null;
    /** The AndroidNativeProxy that started the pick, kept until its result arrives. */
    private Activity chooserActivity = null;

    public static CameraAPI GetInstance() {
        if (instance == null) {
            instance = new CameraAPI();
        }
        return instance;
    }

    public void StartImageChooser(Activity activity) {
        startChooser(activity, false, PICK_IMAGE_REQUEST);
    }

    public void StartImagesChooser(Activity activity) {
        startChooser(activity, true, PICK_IMAGES_REQUEST);
    }

    private void startChooser(Activity activity, boolean multiple, int requestCode) {
        chooserActivity = activity;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * The picked Uris are resolved to paths by the getFilePath of the AndroidNativeProxy that
     * started the pick. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST && requestCode != PICK_IMAGES_REQUEST) {
            return;
        }
        String method = requestCode == PICK_IMAGES_REQUEST ? "OnImagesPickedCallback" : "OnImagePickedCallback";
        Activity activity = chooserActivity;
        chooserActivity = null;
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            Log.d("AndroidNative", "CameraAPI: no image picked. Result code: " + resultCode);
            UnityPlayer.UnitySendMessage("AndroidCamera", method, "0|" + resultCode);
            return;
        }
        try {
            AndroidNativeProxy proxy = (AndroidNativeProxy) activity;
            String[] paths = new String[uris.size()];
            for (int i = 0; i < paths.length; i++) {
                // A null path (nothing found for the Uri) is reported like the proxy's video pick
                // reports it: as a failure with the exception's message.
                paths[i] = new File(proxy.getFilePath(proxy.getApplicationContext(), uris.get(i))).getAbsolutePath();
            }
            UnityPlayer.UnitySendMessage("AndroidCamera", method, resultCode + "|" + NativeUtility.ArrayToString(paths));
        } catch (Exception ex) {
            Log.d("AndroidNative", "CameraAPI: " + ex.getMessage());
            UnityPlayer.UnitySendMessage("AndroidCamera", method, "0|" + ex.getMessage());
        }
    }
}
