/*
 * Runs short native jobs for the Unity side inside a throwaway activity. Each static starter
 * builds an intent to this activity with a TASK_ID extra plus its arguments. onStart reads that id
 * and launches one job: a picker, a browser view, a permission request or an intent supplied by
 * the caller. Results come back through onActivityResult or onRequestPermissionsResult, which
 * report to named Unity objects with UnitySendMessage and then finish the proxy. onStart also
 * handles the notification-open action: it cancels the notification and relaunches the app with
 * the notification's data.
 */
package com.quanetra.plugin.androidnative;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.quanetra.plugin.androidnative.features.CameraAPI;
import com.quanetra.plugin.androidnative.utils.NativeUtility;

import java.io.File;

/**
 * Implements the permissions callback so that the request made by task 4 reports back to this same
 * instance.
 */
public class AndroidNativeProxy extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private final static String BRIDGED_REQUEST_CODE_KEY 	= "BRIDGED_REQUEST_CODE_KEY";
	private final static String BRIDGED_INTENT 				= "BRIDGED_INTENT";
	private final static String TWITTER_URL_KEY 			= "TWITTER_URL_KEY";

	/**
	 * These extras go on the app's launch intent when a notification opened it. The key strings
	 * are used exactly as spelled here, so readers must match them character for character.
	 */
	public final static String APP_ACTIVATED_BY_NOTIFICATOIN 	= "APP_ACTIVATED_BY_NOTIFICATOIN";
	public final static String NOTIFICATION_USER_INFO 			= "NOTIFICATION_USER_INFO";

	/**
	 * Overwritten with this proxy's own intent on every onStart. The launch intent built in the
	 * notification branch is a separate local, launchIntent, and never reaches this field.
	 */
	public static Intent startIntent = null;

	public String shareMessage;
	public String shareCaption;

	/** Set when onStart launches the job, which runs once per proxy. */
	public boolean taskStarted = false;

	public static Intent getStartIntent() {
		return startIntent;
	}

	/**
	 * Task 0 wraps any intent and request code so that the proxy starts it for result. Any result
	 * then finishes the proxy. Unity gets a report only if the code happens to match a case that
	 * onActivityResult handles.
	 */
	public static void startProxyForResult(Intent _intent, int _requestCode) {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 0);
		intent.putExtra(BRIDGED_REQUEST_CODE_KEY, _requestCode);
		intent.putExtra(BRIDGED_INTENT, _intent);

		UnityPlayer.currentActivity.startActivity(intent);
	}
	public static void startImagesChooserProxy() {
	    Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 2);
	    UnityPlayer.currentActivity.startActivity(intent);
	}
	public static void startImageChooserProxy() {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 1);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	public static void startVideoChooserProxy() {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 5);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	/**
	 * Task 6 passes message and caption as extras, and onStart copies them into fields. The share
	 * chooser is built only after the video comes back, so they must outlive the picker.
	 */
	public static void getVideoAndStartSharing(String _message, String _caption) {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 6);
		intent.putExtra("message", _message);
		intent.putExtra("caption", _caption);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	/**
	 * Task 4 sends the permissions as one string, which requestNeededPermissions splits with
	 * NativeUtility.StringToArray.
	 */
	public static void startPermisionsRequestProxy(String _permissions) {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 4);
		intent.putExtra("PERMISSIONS_LIST", _permissions);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	public static void StartTwitterProxyActivity(String _url)  {
		Intent intent = new Intent(UnityPlayer.currentActivity, AndroidNativeProxy.class);
		intent.putExtra("TASK_ID", 3);
		intent.putExtra(TWITTER_URL_KEY, _url);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	@Override
	public void onStart() {
		// Stored statically so that getStartIntent can expose how the latest proxy instance was
		// started.
		startIntent = getIntent();
		Log.d("AndroidNative", "AndroidNativeProxy onStart");
		if (startIntent != null) {
			String action = startIntent.getAction();
			if (action != null) {
				if(action.equals("com.quanetra.plugin.androidnative.local.intent.OPEN")){

					// super.onStart must still run on this early-return path, because Activity
					// throws if a subclass skips it.
					super.onStart();

					Log.d("AndroidNative", "Application started via Local Notification click");


					// The notification's data sits on an inner intent parcelled under "bundle". If
					// that intent or its extras are missing, id stays 0 and both strings stay
					// null.
					Intent intent = getIntent().getExtras().getParcelable("bundle");

					int id = 0;
					String userInfo = null;
					String ext = null;

					if(intent != null) {
						Bundle bundle = intent.getExtras();
						if(bundle != null) {
							id = bundle.getInt("ID_KEY");
							userInfo = bundle.getString("USER_INFO");
							ext = bundle.getString("EXTEND");
						}
					}

					Log.d("AndroidNative", "Local Notification Id: " + id);

					Context context = this.getApplicationContext();
					NotificationManager notifManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels by id, so when ID_KEY is absent this targets notification 0.
					notifManager.cancel(id);


					PackageManager pm = getPackageManager();
					// Relaunches the app's main entry with the notification data. The id is sent
					// as a string, e.g. id 7 becomes "7".
					Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
					if(launchIntent != null) {
						launchIntent.putExtra(APP_ACTIVATED_BY_NOTIFICATOIN, true);
						launchIntent.putExtra(NOTIFICATION_USER_INFO, userInfo);
						launchIntent.putExtra("EXTEND", ext);
						launchIntent.putExtra("ID_KEY", String.valueOf(id));
						startActivity(launchIntent);
					}


					finish();
					return;
				}
			}
		}

		// Yields -1 when the extra is missing, which falls to the default branch and finishes the
		// proxy.
		int intentId = getIntent().getIntExtra("TASK_ID", -1);
		Log.d("AndroidNative", "AndroidNativeProxy::onStart " + intentId);

		// onStart runs again when a full-screen picker returns, before its result arrives, so the
		// job is not launched a second time.
		if (taskStarted) {
			super.onStart();
			return;
		}
		taskStarted = true;

		switch(intentId) {
		case 0:
			startBridgedIntent();
			break;
		case 1:
			GetImageFromGallery();
			break;
		case 2:
			GetImagesFromGallery();
			break;
		case 3:
			showTwitterActivity();
			break;
		case 4:
			requestNeededPermissions();
			break;
		case 5:
			GetVideoPathFromGallery();
			break;
		case 6:
			shareMessage = getIntent().getStringExtra("message");
			shareCaption = getIntent().getStringExtra("caption");
			GetVideoForSharing();
			break;

		default:
			finish();
			break;
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d("AndroidNative", "AndroidNativeProxy onStop");
		super.onStop();
	}

	public final void startBridgedIntent() {
		// The request code defaults to 0 when the extra is absent.
		int requestCode = getIntent().getIntExtra(BRIDGED_REQUEST_CODE_KEY, 0);
	    Intent intent = getIntent().getParcelableExtra(BRIDGED_INTENT);
	    startActivityForResult(intent, requestCode);
	}

	private void showTwitterActivity() {
		Log.d("AndroidNative", "AndroidNativeProxy::TWITTER_AUTH_TASK");
		// Started with request code 3, which onActivityResult has no case for, so coming back from
		// the browser only finishes the proxy.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(TWITTER_URL_KEY)));
		startActivityForResult(intent, 3);
	}

	private void requestNeededPermissions() {
		Log.d("AndroidNative", "AndroidNativeProxy::REQUEST_PERMISSIONS_TASK");
		String request = getIntent().getStringExtra("PERMISSIONS_LIST");
		String[] permissions = NativeUtility.StringToArray(request);
		for (String permission : permissions) {
		   Log.d("AndroidNative", "Asking for Permission: " + permission);
		}
		// Code 123 is never checked. onRequestPermissionsResult reports every answer to Unity and
		// finishes, so this path does not go through onActivityResult.
		ActivityCompat.requestPermissions(this, permissions, 123);
	}

	public void GetImagesFromGallery() {
		CameraAPI.GetInstance().StartImagesChooser(this);
	}
	public void GetImageFromGallery() {
		CameraAPI.GetInstance().StartImageChooser(this);
	}
	public void GetVideoPathFromGallery() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 5 routes the chosen video back through onActivityResult to
		// OnVideoPickedCallback.
		startActivityForResult(Intent.createChooser(intent, "Select Video"), 5);
	}

	public void GetVideoForSharing() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Same picker as task 5 but with code 6, which makes onActivityResult share the video
		// instead of reporting it.
		startActivityForResult(Intent.createChooser(intent, "Select Video"), 6);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("AndroidNative", "AndroidNativeProxy::onActivityResult " + requestCode + " " + resultCode);

		switch(requestCode) {
		// Codes 1, 291 and 2930 are handed to CameraAPI alone.
		case 1:
		case CameraAPI.PICK_IMAGE_REQUEST:
		case CameraAPI.PICK_IMAGES_REQUEST:
			try {
				CameraAPI.GetInstance().onActivityResult(requestCode, resultCode, data);
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.d("AndroidNative", "AndroidNativeProxy::onActivityResult Error: " + ex.getMessage());
			}
			break;

		case 5:
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri videoUri = data.getData();
					try {
						// getFilePath can return null; new File then throws, and the catch reports
						// 0 with the exception message.
						String path = getFilePath(UnityPlayer.currentActivity.getApplicationContext(), videoUri);

						File file = new File(path);

						// Code 6 never reports to Unity in any branch. It opens a share chooser
						// with the picked Uri instead.
						if(requestCode != 6) {
							// The payload is "resultCode|absolutePath", e.g.
							// "-1|/storage/emulated/0/clip.mp4", since RESULT_OK is -1.
							UnityPlayer.UnitySendMessage("AndroidCamera", "OnVideoPickedCallback", Integer.toString(resultCode) + "|" + file.getAbsolutePath());
						}

						else {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							intent.setType("video/*");
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
							// Shares the original content Uri, not the resolved file path.
							intent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
							startActivity(Intent.createChooser(intent, shareCaption));
						}
					} catch (Exception ex) {
						if(requestCode != 6) {
							// Failures send "0|" plus either the exception message or, in the
							// branches below, the raw result code, e.g. "0|0" after the user
							// cancels.
							UnityPlayer.UnitySendMessage("AndroidCamera", "OnVideoPickedCallback", Integer.toString(0) + "|" + ex.getMessage());
						}
						Log.d("AndroidNative", "AndroidNativeProxy::onActivityResult Error: " + ex.getMessage());
						ex.printStackTrace();
					}
				} else {
					if(requestCode != 6) {
						UnityPlayer.UnitySendMessage("AndroidCamera", "OnVideoPickedCallback", Integer.toString(0) + "|" + Integer.toString(resultCode));
					}
					Log.d("AndroidNative", "Failed to choose video file. Result code: " + resultCode);
				}
			} else {
				if(requestCode != 6) {
					UnityPlayer.UnitySendMessage("AndroidCamera", "OnVideoPickedCallback", Integer.toString(0) + "|" + Integer.toString(resultCode));
				}
				Log.d("AndroidNative", "Failed to choose video file. Result code: " + resultCode);
			}
			break;

		case 4:
			Log.d("AndroidNative", "REQUEST_PERMISSIONS_TASK");
			break;
		}

		// Every request code reaches this point, so the proxy closes after a single result.
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	@SuppressLint("NewApi")
	public String getFilePath(Context context, Uri uri) {
		String selection = null;
		String[] selectionArgs = null;
		// Uri is different in versions after KITKAT (Android 4.4), we need to
		// deal with different Uris.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				// External-storage ids look like "primary:Movies/a.mp4". The part after the colon
				// is appended to the external storage root, giving root/Movies/a.mp4 whatever
				// volume the prefix names.
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if (isDownloadsDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// Download ids are parsed as numbers and become a row Uri in the public downloads
				// table, which is queried below with no selection.
				uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
			} else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type))
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(type))
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(type))
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Media ids look like "video:42": the prefix picks the media table and 42 becomes
				// the _id filter.
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
				if (cursor == null) return null;
				// Throws if the provider has no DATA column; the exception reaches the caller's
				// catch.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor != null && cursor.moveToFirst()) return cursor.getString(column_index);
			} finally {
				// Runs on every exit, including the early returns and a thrown column lookup.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	public boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	public boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	public boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("AndroidNative", "onRequestPermissionsResult");
		// Joins the permission names and the grant results with "|%|". Grant values are
		// PackageManager constants: 0 means granted and -1 means denied.
		UnityPlayer.UnitySendMessage("PermissionsManager", "OnPermissionsResult", NativeUtility.ArrayToString(permissions) + "|%|" + NativeUtility.ArrayToString(grantResults));
		finish();
	}
}
