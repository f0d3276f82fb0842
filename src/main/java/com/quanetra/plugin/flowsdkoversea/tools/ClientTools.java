/*
 * Static helpers shared by the SDK: they sign requests with HMAC-SHA256, derive and cache a device
 * identifier, and read text from streams, assets and app files. They also collect device and app
 * facts, check and request runtime permissions, mask emails, and apply age-gate rules by country
 * and birth date. The class holds two pieces of shared state: the cached device ID, filled on the
 * first getDeviceID call, and whereAmI, which callers may set to override the locale country in
 * IsMidTypeAgeGate. Diagnostic output goes through FLog, so nothing is logged unless
 * FlowConst.useTestLog is on.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.quanetra.plugin.flowsdkoversea.FlowConst;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientTools {
  /**
  * 测试日志开关打开时以 info 等级输出日志
  */
  public static void FLog(String tag ,String logMsg)
  {
    if ( FlowConst.useTestLog)
    {
      Log.i("Flow Test Log",String.format("%s : %s",tag,logMsg));
    }
  }

  /**
   * Only the message is logged, and only in test-log mode; the exception is otherwise swallowed.
   */
  public static void HandleJSONException(JSONException je)
  {
    ClientTools.FLog("json exception",je.getMessage());
  }

  /**
   * Returns the HMAC-SHA256 of HMACData keyed by HMACKey, both UTF-8 encoded, as lowercase hex, so
   * the 32-byte digest becomes 64 characters. Any failure is rethrown unchecked, so callers see a
   * RuntimeException rather than a null.
   */
  public static String HMAC256(String HMACKey,String HMACData) {
        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            byte[] secrect = HMACKey .getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(secrect, "HmacSHA256");//根据给定的字节数组构造一个密钥
            hmacSha256.init(secretKey);//用给定密钥初始化 Mac 对象
            byte[] digest = hmacSha256.doFinal(HMACData.getBytes("UTF-8"));//完成 Mac 操作
            byte[] hexB = new byte[16];
            hexB[0]='0';hexB[1]='1';hexB[2]='2';hexB[3]='3';hexB[4]='4';hexB[5]='5';hexB[6]='6';hexB[7]='7';
            hexB[8]='8';hexB[9]='9';hexB[10]='a';hexB[11]='b';hexB[12]='c';hexB[13]='d';hexB[14]='e';hexB[15]='f';
            byte[] hexChars = new byte[digest.length*2];
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 gives n =
                // 255, written as 'f' (n >>> 4 = 15) then 'f' (n & 0xf = 15).
                int n = digest[i] & 0xff;
                hexChars[2*i] = hexB[n >>> 4];
                hexChars[2*i+1] = hexB[n & 0xf];
            }
            return new String(hexChars);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
  /**
   * Builds the token gameId/sign/seconds, where sign is the hex HMAC of orderNo, and
   * Base64-encodes it without line breaks. For gameId "7" at 5000 ms the plain text is "7/<64 hex
   * chars>/5". Returns null if encoding fails.
   */
  public static  String getSignedData(String Key ,String orderNo,String gameId) {
    String sign = HMAC256(Key, orderNo);
    String signedData = null;
    try {
      // The timestamp is divided by 1000, so the token carries whole seconds, not milliseconds.
      signedData  = Base64.encodeToString(String.format("%s/%s/%d", gameId,sign , getCurrentTimestamp()/1000).getBytes("UTF-8"), Base64.NO_WRAP);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return signedData;
  }
  public static long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  // 从输入流读取字符串
  public static String readStreams(InputStream inputStream) throws IOException{
    // Reads the whole stream with the platform default charset in 2048-char chunks and closes it
    // afterwards, even when reading throws.
    BufferedInputStream in = null;
    InputStreamReader reader = null;
    try {
      in = new BufferedInputStream(inputStream);
      reader = new InputStreamReader(in);
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[2048];
      int count = 0;
      while ((count = reader.read(buffer)) != -1) {
        sb.append(buffer, 0, count);
      }
      return sb.toString();
    } finally {
      if (in != null) {
        in.close();
      }
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * 获取设备唯一ID<br>
   *
   * 1、是否有过缓存:若有直接返回<br>
   * 2、使用安卓的ANDROID_ID<br>
   * 3、ANDROID_ID为空或无效时，使用本地保存的ID，没有则生成uuid并保存<br>
   *
   * @param activity
   * @return
   */
  private static String DEVICEID = null;
  /**
   * The static cache means later calls skip the ANDROID_ID lookup and any preference access.
   */
  public static String getDeviceID(Activity activity) {
    if (DEVICEID != null) {
      return DEVICEID;
    }else{
      DEVICEID = initDeviceID(activity);
      return DEVICEID;
    }
  }

  /**
   * Uses ANDROID_ID unless it is empty or equals the one excluded value. In that case it reads a
   * saved ID, and if none exists it generates a 32-character UUID without dashes and stores it, so
   * the same fallback ID is returned on later launches.
   */
  private static String initDeviceID(Activity activity) {
    String uniqueId = null;

    //尝试获取ANDROID_ID 或本地生成的DeviceID
    uniqueId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);    //16位数16进制字符串
    /**
     * 排除因设计问题导致各个设备重复的ANDROID_ID
     */
    if (TextUtils.isEmpty(uniqueId) || TextUtils.equals("9774d56d682e549c",uniqueId)) {
      //因为设备没有ANDROID_ID缓存的DeviceID
      SharedPreferences prefs = activity.getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences ,Activity.MODE_PRIVATE);
      uniqueId = prefs.getString(FlowConst.FlowLocalData.DeviceID ,"");
      //本地没有保存的DeviceID
      if (TextUtils.isEmpty(uniqueId)) {
        //无从获取，本地生成
        uniqueId = UUID.randomUUID().toString().replace("-", "");
        //本地持久保留uuid
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FlowConst.FlowLocalData.DeviceID ,uniqueId);
        // commit writes synchronously, so the ID is stored before it is returned.
        editor.commit();
      }
    }
    FLog("deviceid:" ,uniqueId);
    return uniqueId;
  }

  /**
   * Returns null if the package cannot be found.
   */
  public static String getApkPackageVersion(Activity activity) {
    PackageManager manager = activity.getPackageManager();
    String name = null;
    try {
      PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
      name = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return name;
  }
  public static String getPhoneModel() {
    return Build.BRAND + " " + Build.MODEL;
  }

  /**
   * On API below 17 the result is the empty string. Otherwise WebView's default agent is tried,
   * and if that throws or is empty the http.agent system property is used, which may be null.
   */
  public static String getUserAgent(Context context) {
    String userAgent = "";
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        userAgent = WebSettings.getDefaultUserAgent(context);
      } catch (Throwable e) {
        FLog("get user agent error",e.getMessage());
      }
      if (TextUtils.isEmpty(userAgent)) {
        userAgent = System.getProperty("http.agent");
      }
    }
    FLog("user agent",TextUtils.isEmpty(userAgent)?"not get":userAgent);
    return userAgent;
  }

  /**
   * Lines are joined without newline separators, so multi-line assets come back as one line; any
   * failure returns the empty string.
   */
  public static String getFromAssets(Context context, String fileName) {
    String jsonstr = "";
    try {
      InputStreamReader in = new InputStreamReader(context.getResources().getAssets().open(fileName));
      BufferedReader bufReader = new BufferedReader(in);
      String line = "";
      while ((line = bufReader.readLine()) != null) {
        jsonstr += line;
      }
      bufReader.close();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    return jsonstr;
  }

  /**
   * Reads FLAG_DEBUGGABLE from the application flags; any exception is reported as not debuggable.
   */
  public static boolean isApkDebugable(Activity activity) {
    try {
      ApplicationInfo info = activity.getApplicationInfo();
      return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
      FLog("isdebugable" ,"get error");
      return false;
    }
  }

  /**
   * 设置全屏样式
   * @param activity 屏幕
   */
  public static void setFullScreenStyle(Activity activity){
    // 透明背景
    activity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // 去状态栏
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // 隐藏虚拟按键
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }

  /**
   * Returns the fixed age threshold as text; isValidDate checks 18 with its own literal, so the
   * two are not linked.
   */
  public static String GetAgeGateNum() {
    return "18";
  }

  /**
   * 对邮箱进行掩码处理
   * @param email 邮箱
   * @return 第一个@之前的字符串中，掩码替换第4位之后的4位的字符串
   */
  public static String getEmailWithMark(String email){
    // Both helpers split on '@', so the email must contain one, otherwise getEmailPostfix throws;
    // any text after a second '@' is dropped.
    String ePrefix = getEmailPrefix(email);// @之前的字符串
    String ePostfix = getEmailPostfix(email);// @之后的字符串--拼接
    if(ePrefix.length()>4){
      // Prefixes of 5 to 7 characters keep all but the last four, e.g. alice becomes a****. Longer
      // ones keep three, mask positions 3 to 6 and keep the rest, so abcdefgh becomes abc****h.
      // Prefixes of four or fewer are left unmasked.
      if(ePrefix.length()>4 && ePrefix.length()<=7){
        ePrefix = ePrefix.substring(0,ePrefix.length()-4)+"****";
      }else{
        ePrefix = ePrefix.substring(0,3)+"****"+ePrefix.substring(7,ePrefix.length());
      }
    }
    return ePrefix + ePostfix;
  }

  /**
   * @param context
   * @param permissionName 权限名单
   * @return 返回权限获取状态是否允许
   */
  public static boolean getPermissionSate(Context context,String permissionName){
    // A null context or empty name is reported as not granted.
    if(null == context || TextUtils.isEmpty(permissionName))return false;
    boolean permissionState = false;
    // Below API 23 permissions are granted at install time, so true is returned without checking.
    // For apps targeting API 24 or higher the context check is used; older targets go through
    // PermissionChecker, which also considers app-op state.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
      if(context.getApplicationContext().getApplicationInfo().targetSdkVersion >=Build.VERSION_CODES.N){
        permissionState = context.checkSelfPermission(permissionName)
                == PackageManager.PERMISSION_GRANTED;
      }else{
        int grantState = PermissionChecker.checkSelfPermission(context,permissionName);
        permissionState = (grantState == PackageManager.PERMISSION_GRANTED);
      }
    }else{
      permissionState = true;
    }
    return permissionState;
  }

  /**
   * @param activity
   * @param pmJsonStr
   * @return 返回是否请求了权限
   */
  public static boolean requestPermissions(Activity activity, String pmJsonStr) {
    // Expects a JSON array of permission names. If any listed permission is missing, all of them,
    // including ones already granted, are requested with request code 0, so the result arrives in
    // the activity's onRequestPermissionsResult.
    if(null == activity)return false;
    boolean shouldRequestPermissions = false; //是否需要申请权限
    List<String> permissions = new ArrayList();
    try {
      JSONArray pArray = new JSONArray(pmJsonStr);
      for(int i = 0 ; i<pArray.length() ;i++){
        String perName = pArray.getString(i);
        permissions.add(perName);
        if(!ClientTools.getPermissionSate(activity,perName))shouldRequestPermissions = true;
      }
    } catch (JSONException e) {
      // A malformed array stops parsing, but names read before the error are still checked and may
      // be requested.
      e.printStackTrace();
    }
    if(shouldRequestPermissions){//若需要触发权限申请则请求,否则直接返回
      String[] permissionsArr = new String[permissions.size()];
      permissions.toArray(permissionsArr);
      // shouldRequestPermissions can only be true on API 23 and above, since getPermissionSate
      // returns true below it; this guard also keeps the API 23 call from running on older
      // devices.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)activity.requestPermissions(permissionsArr,0);
    }
    return shouldRequestPermissions;
  }


  /*  获取@之后邮箱字符串
  * @return input(入参)        @之后邮箱字符串
  *          eg:input　　　　　　　　　　　　output
  *         user@mail.example        @mail.example
  */
  public static String getEmailPostfix(String email) {
    String[] s = email.split("@");//@分隔
    return "@" + s[1];
  }

  /*  获取@之前邮箱字符串
   * @return input(入参)        @之前邮箱字符串
   *          eg:input　　　　　　　　　　　　output
   *         user@mail.example        user
   */
  public static String getEmailPrefix(String email) {
    String[] s = email.split("@");//@分隔
    return s[0];
  }

  /**
   * 复制文本到剪切板。并出现toast提示
   * @param txt 文本
   * @param context 上下文 activity
   * @param hint toast提示文本
   */
  public static void copyToClipboard(String txt, Context context, String hint) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // 将文本内容放到系统剪贴板里。
    ClipData textClip = ClipData.newPlainText("text", txt);
    clipboard.setPrimaryClip(textClip);
    Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
  }


  /**
   * 以日志输出应用签名的MD5串
   * @param pkgName 二进制包内名
   */
  public static void getApkSignature(Activity activity, String pkgName){
    try {
      //先获取签名串
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
      Signature[] apkSigs = packageInfo.signatures;
      Signature sig = null;
      if (apkSigs.length > 0) {
        sig = apkSigs[0];

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(sig.toByteArray());
        // BigInteger drops leading zeros, so the hex string can be shorter than 32 characters.
        String md5CerStr = new BigInteger(1, messageDigest.digest()).toString(16);
        ClientTools.FLog("get apk signature",pkgName +" with sign: " +md5CerStr);
      }
    } catch (Exception e) {
      ClientTools.FLog("get apk signature with exception" ,e.getMessage());
    }
  }

  /**
   * Looks in the app's external files directory under fileDir; returns null when the file is
   * absent or cannot be read.
   */
  public static String getFromPersistentPath(Context context, String fileDir, String fileName) {
    File file = new File(context.getExternalFilesDir(fileDir), fileName);
    if (file.exists()) {
      return getdata(file);
    }
    return null;
  }

  // 按字节读取文件内容，失败时返回null
  private static String getdata(File myfile) {
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(myfile);
      StringBuffer buffer = new StringBuffer();
      int read;
      // Each byte is cast to a char on its own, so only single-byte text survives intact;
      // multi-byte UTF-8 characters come out as separate chars.
      while ((read = stream.read()) != -1) {
        buffer.append((char) read);
      }
      return buffer.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Country code that overrides the device locale in IsMidTypeAgeGate when set to a non-empty
   * value.
   */
  public static String whereAmI = "";
  public static boolean IsMidTypeAgeGate() {
    String country = whereAmI;
    if(TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
    ClientTools.FLog("agegate", country);
    // Codes are matched exactly, so they must be upper-case two-letter ISO country codes; anything
    // else, including an empty locale country, returns false.
    switch (country) {
      case "AT":
      case "BE":
      case "BG":
      case "BR":
      case "CA":
      case "CH":
      case "CY":
      case "CZ":
      case "DE":
      case "DK":
      case "EE":
      case "ES":
      case "FI":
      case "FR":
      case "GB":
      case "GR":
      case "HR":
      case "HU":
      case "IE":
      case "IS":
      case "IT":
      case "LI":
      case "LT":
      case "LU":
      case "LV":
      case "MT":
      case "NL":
      case "NO":
      case "PL":
      case "PT":
      case "RO":
      case "SE":
      case "SI":
      case "SK":
      case "US":
        return true;
    }
    return false;
  }

  /**
   * 验证日期字符串是否是YYYYMMDD格式
   * @param value 日期字符串
   * @return 0 无效日期，1 小于18， 2 大于等于18
   */
  public static int isValidDate(String value) {
    // Anything not exactly eight characters is rejected before parsing.
    if(value == null || value.length() !=8)return 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); // 格式化日期
    // Strict parsing throws for impossible values such as month 13 or day 32, which ends in the
    // catch and returns 0; the format round-trip then rejects inputs that parse but do not print
    // back identically.
    dateFormat.setLenient(false);
    Date date;
    try {
      date = dateFormat.parse(value);
      if (dateFormat.format(date).equals(value)) {
        // 判断日期是否大于当前日期
        Date currentDate = new Date();

        // A birth date later than now is invalid.
        if (date.after(currentDate)) {
          return 0;
        }

        // 确定用户是否年满18岁(以年为单位)
        Calendar dob = Calendar.getInstance();
        dob.setTime(date);

        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);

        // The year difference is reduced by one if this year's birthday has not come yet: born
        // month 5 day 20 and today month 5 day 19 gives one less than the year gap.
        int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
          age--;
        } else if (now.get(Calendar.MONTH) == dob.get(Calendar.MONTH)) {
          if (now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
          }
        }

        if (age >= 18) {
          // 日期校验成功,得到一个合格用户,返回2
          return 2;
        } else {
          // 用户未成年（小于18岁），返回1
          return 1;
        }
      } else {
        // 日期校验失败，返回0
        return 0;
      }
    } catch (ParseException ignore) {
    }
    return 0;
  }

  /**
   * Finishes this activity and those below it in its task, then ends the process with status 0, so
   * nothing after this call runs.
   */
  public static void killProcess(final Activity activity) {
    activity.finishAffinity();
    System.exit(0);
  }
}
