/*
 * Static helpers for an Android game SDK: signed HTTP GET and POST requests with retries and
 * background callbacks, endpoint URL building, a heartbeat loop, a debug environment override,
 * device and permission queries, and launching SDK activities. A request goes from doGetWithRetry
 * or doPostWithRetry to a new thread, which calls getWithRetry or postWithRetry, which call
 * doGetWithResult or doPostWithResult up to three times. Those methods sign the query or body
 * through getSignedData and HMAC256, add headers, and wrap the reply with buildResult into a
 * result/code/info JSON string, which the thread unpacks for a NetCallback. Static state such as
 * env, new_sdk_server, isLogin, userID, XData, the heartbeat interval and id, and the pending pay
 * callback is shared by every call, so TrojanHorse must run before requests for its overrides to
 * apply.
 */
package com.quanetra.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.quanetra.plugin.oceansdk.OAnalytics;
import com.quanetra.plugin.oceansdk.OData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so all callers and request threads share the
 * same fields.
 */
public class SDKTool {

    /**
     * Key/value pairs taken from the Set-X-Data response header and sent back as request headers
     * while isLogin is true. The map is concurrent because request threads write it in parseXData
     * while other request threads iterate over it.
     */
    public static Map<String, String> XData = new ConcurrentHashMap<String, String>();
    /**
     * When non-null, this is sent as the "env" request header on every signed request. It is set
     * only by TrojanHorse.
     */
    public static String env = null;
    /**
     * When non-null, this replaces the apihost argument in every URL builder below, including
     * getConfigUrl and getCustomerService.
     */
    public static String new_sdk_server = null;
    /**
     * Gates FLog. TrojanHorse turns it on only when its test_log argument is exactly "1".
     */
    public static boolean use_test_log = false;

    /**
     * Writes nothing unless use_test_log is true. Messages use one fixed logcat tag, and the
     * caller's tag becomes a "tag : msg" prefix.
     */
    public static void FLog(String tag, String msg) {
        if (use_test_log) {
            Log.i("Flow Test Log", String.format("%s : %s", tag, msg));
        }
    }

    /**
     * Computes HMAC-SHA256 of message, keyed with key, both encoded as UTF-8, and returns it as 64
     * lowercase hex characters. Any failure, including a null key or message, is rethrown
     * unchecked as a RuntimeException, so callers get no null result.
     */
    public static String HMAC256(String key, String message) {

        String hash;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] bytes = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
            // Lookup table of hex digits, indexed by a 4-bit value from 0 to 15.
            byte[] hex = new byte[16];
            hex[0] = '0';
            hex[1] = '1';
            hex[2] = '2';
            hex[3] = '3';
            hex[4] = '4';
            hex[5] = '5';
            hex[6] = '6';
            hex[7] = '7';
            hex[8] = '8';
            hex[9] = '9';
            hex[10] = 'a';
            hex[11] = 'b';
            hex[12] = 'c';
            hex[13] = 'd';
            hex[14] = 'e';
            hex[15] = 'f';

            byte[] result = new byte[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask turns Java's signed byte into 0..255 before splitting it. For example,
                // byte -1 becomes 255 and gives 'f','f', and 0x3A gives '3','a'.
                int v = bytes[i] & 0xff;
                result[i * 2] = hex[v >>> 4];
                result[i * 2 + 1] = hex[v & 0xf];

            }
            hash = new String(result);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return hash;
    }

    /**
     * Maps a channel name to its numeric id as a string, and returns "0" for any name not listed.
     * A null name throws NullPointerException, because switch on a String dereferences it.
     */
    public static String getGameIDByName(String channelname) {
        switch (channelname) {
            case "flow":
                return "1";
            case "taptap":
                return "2";
            case "apple":
                return "3";
            case "haoyoukuaibao":
                return "4";
            case "xy":
                return "5";
            case "relaycode":
                return "51";
            case "devicecode":
                return "52";
            case "google":
                return "102";
            case "huawei":
                return "103";
            case "xiaomi":
                return "104";
            case "oppo":
                return "105";
            case "vivo":
                return "106";
            case "bili":
                return "107";
            case "uc":
                return "108";
            case "4399":
                return "109";
            case "tencent":
                return "110";
            case "mumu":
                return "111";
            case "vivoad":
                return "125";
            case "xxgame":
                return "131";
            case "honor":
                return "132";
        }

        return "0";
    }

    /**
     * Debug environment override. If any argument is null, it deletes the marker file and returns.
     * Otherwise it applies the non-empty arguments to the static fields, writes the environment
     * into the marker file, and rewrites hosts in the patch_version file to match env. Both files
     * live in the app's external bundles/android directory.
     */
    public static void TrojanHorse(Activity activity, String test_log, String env, String new_sdk_server) {

        // This early return leaves env, new_sdk_server and use_test_log unchanged, so values from
        // an earlier call stay in effect.
        if (test_log == null || env == null || new_sdk_server == null) {
            String externalphonedir = activity.getExternalFilesDir("/bundles/android").toString();
            File markerFile = new File(externalphonedir, "Trojan&Horse");

            if (markerFile.exists()) {
                markerFile.delete();
            }

            Log.i("--flow", "normal start");
            return;
        }

        // An empty test_log leaves use_test_log unchanged. "1" enables test logging, and any other
        // non-empty value disables it.
        if (!TextUtils.isEmpty(test_log) && test_log != null) {
            use_test_log = test_log.equals("1");
            FLog("--flow Trojan&Horse", String.format("test log opened? %s", test_log));
        }

        if (!TextUtils.isEmpty(env) && env != null) {
            SDKTool.env = env;
            FLog("--flow Trojan&Horse", String.format("env change to %s", env));
        }

        if (!TextUtils.isEmpty(new_sdk_server) && new_sdk_server != null) {
            SDKTool.new_sdk_server = new_sdk_server;
            FLog("--flow Trojan&Horse", String.format("sdk server change to %s", new_sdk_server));
        }

        String externalphonedir = activity.getExternalFilesDir("/bundles/android").toString();
        File markerFile = new File(externalphonedir, "Trojan&Horse");

        // The marker is created only if its directory already exists. Otherwise the method
        // returns, and the static fields set above stay changed while the patch file is left as it
        // is.
        if (!markerFile.exists()) {
            if (markerFile.getParentFile().exists()) {
                try {
                    markerFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                FLog("--flow Trojan&Horse", "patch dir not create");
                return;
            }
        }

        if (markerFile.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(markerFile);
                // Uses the env argument, which is non-null here. "qa" writes a fixed marker word,
                // "pre" writes "pre", and anything else, including an empty env, leaves the marker
                // empty.
                String envtoWirte = env.equals("qa") ? "INTARNET" : env.equals("pre") ? "pre" : "";
                byte[] bytes = envtoWirte.getBytes();
                fos.write(bytes);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reads patch_version as GBK text and appends a newline to every line, including the last.
        // A missing file or a read error leaves res empty.
        String externalphonedirpatch = activity.getExternalFilesDir("/bundles/android").toString();
        File patchFile = new File(externalphonedirpatch, "patch_version");
        String res = "";

        if (patchFile.exists()) {
            try {
                FileInputStream fin = new FileInputStream(patchFile);
                InputStreamReader reader = new InputStreamReader(fin, "GBK");
                BufferedReader buffReader = new BufferedReader(reader);
                String line = "";
                while ((line = buffReader.readLine()) != null) {
                    res += line + "\n";
                }
                fin.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Nothing is rewritten when the file is missing, empty or unreadable.
        if (!TextUtils.isEmpty(res)) {

            // For "pre", both production hosts are rewritten to the test host. For any other env,
            // the test host is rewritten to the l1 production host, so with env "qa" a test-host
            // line goes back to production. replace changes every occurrence; the indexOf checks
            // only skip the work when there is nothing to replace.
            if (env.equals("pre")) {

                if (res.indexOf("l1-api.prod.sdk.example") != -1) {
                    res = res.replace("l1-api.prod.sdk.example", "api.test.sdk.example");
                }

                if (res.indexOf("l2-api.prod.sdk.example") != -1) {
                    res = res.replace("l2-api.prod.sdk.example", "api.test.sdk.example");
                }

            } else {
                if (res.indexOf("api.test.sdk.example") != -1) {
                    res = res.replace("api.test.sdk.example", "l1-api.prod.sdk.example");
                }
            }

            FLog("--flow Trojan&Horse", res);

            try {
                // Overwrites the same file, keeping the GBK encoding used to read it.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(patchFile), "GBK");
                writer.write(res);
                writer.flush();
                writer.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passed to showLogoff and stored in logOffCallback.
     */
    public interface LogOffCallback {
        void OnLogOffSucc();
    }

    /**
     * Passed to showAgreement. It is called at once if the agreement was already accepted, or
     * stored in LocalAgreementCallback otherwise.
     */
    public interface AgreementCallback {
        void OnPrivacyAgreed();
    }

    /**
     * Receives the unpacked result of an async request: the result flag, the HTTP status or -1 as
     * a string, and the info value as text. It is called on the request's background thread.
     */
    public interface NetCallback {
        void onReceive(boolean flag, String code, String message);
    }

    /**
     * Completes a getPayInfo request through payInfoCallback. On success it receives the whole
     * response JSON; on failure it receives the server's code and msg.
     */
    public interface payCallback {
        void getPayInfoSucc(String openPayUrl);

        void getPayInfoFail(String rescode, String errmsg);
    }

    /**
     * Measured in seconds, since the heartbeat loop sleeps this value times 1000 ms. The default
     * is 500 s, and configCallback can replace it.
     */
    public static int heartBeatInterval = 500;
    /**
     * The id of the only heartbeat thread allowed to keep looping. It is volatile so a running
     * loop sees changes from startHeartBeat or stopHeartBeat, and 0 stops every loop.
     */
    public static volatile long heartBeatThreadId;

    /**
     * showAgreement does not open the agreement screen while either isWebViewShowing or
     * isAgreementShowing is true. showAgreement sets isAgreementShowing itself when it launches.
     */
    public static boolean isWebViewShowing = false;
    public static boolean isAgreementShowing = false;

    /**
     * Default callback for fire-and-forget requests. It only logs the result through FLog.
     */
    public static NetCallback flowLogCallback = new NetCallback() {
        @Override
        public void onReceive(boolean flag, String code, String message) {
            FLog("--flow", flag + " | " + code + " | " + message);
        }
    };

    /**
     * Set by showLogoff to the callback passed in.
     */
    public static LogOffCallback logOffCallback = null;

    /**
     * Holds a single pending pay callback. getPayInfo sets it, and payInfoCallback clears it after
     * it is used. A second getPayInfo before the first reply replaces it, so the first caller is
     * not notified.
     */
    public static payCallback currentPayCallback = null;
    public static payCallback getPayCallback() {
        return currentPayCallback;
    }
    public static payCallback setPayCallback(payCallback callback) {
        currentPayCallback = callback;
        return currentPayCallback;
    }

    public static NetCallback getFlowLogCallback() {
        return flowLogCallback;
    }

    /**
     * Set by showAgreement to the caller's callback when it launches the agreement screen.
     */
    public static AgreementCallback LocalAgreementCallback = null;

    public static int setHeartBeatInterval(int value) {
        heartBeatInterval = value;
        return heartBeatInterval;
    }

    public static int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    /**
     * The most recently created heartbeat thread. Whether it keeps looping depends on
     * heartBeatThreadId, not on this field.
     */
    public static Thread heartBeatThread = null;

    /**
     * When isLogin is true, doGetWithResult and doPostWithResult add userID as X-User-ID along
     * with all XData entries. logout sets it back to false.
     */
    public static boolean isLogin = false;
    public static String userID = null;

    /**
     * Receives the config reply's info text. When its "code" is "0", it reads
     * data.heartbeat_interval and stores it. For example,
     * {"code":0,"data":{"heartbeat_interval":60}} sets a 60 s interval. A missing key or invalid
     * JSON leaves the interval unchanged. A value that is not an integer throws
     * NumberFormatException on the request thread.
     */
    public static NetCallback configCallback = new NetCallback() {
        @Override
        public void onReceive(boolean flag, String code, String message) {
            SDKTool.FLog("config result", flag + "|" + code + "|" + message);
            String keyToFind = "heartbeat_interval";
            String heartBeatInterval = null;
            try {
                JSONObject json = new JSONObject(message);
                // Using toString lets a numeric 0 and a string "0" both compare equal to "0".
                String json_code = json.get("code").toString();
                if (json_code.equals("0")) {
                    heartBeatInterval = json.getJSONObject("data").get(keyToFind).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (heartBeatInterval != null) {
                int interval = Integer.parseInt(heartBeatInterval);
                setHeartBeatInterval(interval);
            }
        }
    };

    /**
     * Parses the pay reply's info text. If code is "0" and msg is "OK", it passes the whole JSON
     * to getPayInfoSucc; otherwise it passes code and msg to getPayInfoFail. If either field
     * cannot be read, or no callback is pending, it returns without clearing anything.
     */
    public static NetCallback payInfoCallback = new NetCallback() {
        @Override
        public void onReceive(boolean flag, String code, String message) {
            String json_code = null;
            String json_msg = null;
                try {
                    JSONObject json = new JSONObject(message);
                    json_code = json.get("code").toString();
                    json_msg = json.get("msg").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json_code == null || json_msg == null) {
                    return;
                }

            if (json_code.equals("0") && json_msg.equals("OK")){
                if (SDKTool.getPayCallback() == null){
                    return;
                }
                SDKTool.getPayCallback().getPayInfoSucc(message);
            } else {
                if (SDKTool.getPayCallback() == null){
                    return;
                }
                SDKTool.getPayCallback().getPayInfoFail(json_code, json_msg);
            }
            // Clearing the callback here means each getPayInfo request is delivered at most once.
            SDKTool.setPayCallback(null);
        }
    };

    /**
     * Sent as game_pkg_version by uploadInfo.
     */
    public static String apkVersion = "2.3.0";

    /**
     * Builds {"result":"true|false","code":"N","info":X}. Result and code are quoted strings,
     * which is why callers compare them with toString. jsonMsg is embedded as it is if it parses
     * as a JSON value, and quoted as a string otherwise. For example, {"a":1} stays an object and
     * hello becomes "hello".
     */
    static public String buildResult(boolean returnCallback, int code, String jsonMsg) {
        try {
            // Embedding the value in a wrapper object is how the code tests whether jsonMsg alone
            // is a valid JSON value. A null jsonMsg formats as null, which parses, so info becomes
            // null.
            new JSONObject(String.format("{\"info\":%s}", jsonMsg));
        } catch (JSONException e) {
            jsonMsg = JSONObject.quote(jsonMsg);
        }
        return String.format("{\"result\":\"%s\",\"code\":\"%s\",\"info\":%s}", returnCallback, code, jsonMsg);
    }

    /**
     * Sets 3 s connect and read timeouts and disables caching. It does not connect; the connection
     * opens at the first call that needs the server.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {

        URL urlTmp = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlTmp.openConnection();
        urlConnection.setConnectTimeout(3 * 1000);

        urlConnection.setReadTimeout(3 * 1000);

        urlConnection.setUseCaches(false);
        return urlConnection;
    }

    /**
     * Sends a signed GET and always returns a buildResult string. The signature covers only the
     * part of url after the first '?', so url must contain '?'; without one, split throws
     * ArrayIndexOutOfBoundsException, which this method does not catch.
     */
    static public String doGetWithResult(String appkey, String gameid, String url) {
        HttpURLConnection connection = null;
        String signdata, resultBuffer = null;

        FLog("--flow http get", url);

        try {
            connection = SDKTool.openConnection(url);
            connection.setRequestMethod("GET");
            signdata = SDKTool.getSignedData(appkey, url.split("\\?")[1], gameid);
            Map<String, String> headParams = new HashMap<String, String>();
            headParams.put("Sign", signdata);
            headParams.put("X-Game-ID", gameid);
            if (isLogin) {
                headParams.put("X-User-ID", userID);
                if (!XData.isEmpty()){
                    for (String i : XData.keySet()) {
                        headParams.put(i, XData.get(i));
                    }
                }
            }
            // env is added whether or not the user is logged in.
            if (env != null) {
                headParams.put("env", env);
            }
            //for键值对操作
            for (String key : headParams.keySet()) {
                connection.setRequestProperty(key, headParams.get(key));
            }

            // getHeaderFields sends the request, so every request property must be set before this
            // line. A Set-X-Data header is merged into XData before the status is examined,
            // whatever that status is.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String name : headerFields.keySet()) {
                if (name != null){
                    // The header name is matched exactly and is case-sensitive.
                    if (name.equals("Set-X-Data")){
                        List<String> values = headerFields.get(name);
                        StringBuffer buffer = new StringBuffer();
                        for (String i : values) {
                            buffer.append(i);
                        }
                        parseXData(buffer.toString());
                    }
                }
            }

            int responseCode = connection.getResponseCode();
            // 2xx and 3xx replies count as result true.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                resultBuffer = readStreams(connection.getInputStream());
                FLog("--flow get succ:", responseCode + " | " + resultBuffer);
                return buildResult(true, responseCode, resultBuffer);
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                resultBuffer = readStreams(connection.getErrorStream());
                FLog("--flow get succ:", responseCode + " | " + resultBuffer);
                return buildResult(true, responseCode, resultBuffer);
            } else {
                resultBuffer = readStreams(connection.getErrorStream());
                FLog("--flow get fail:", responseCode + " | " + resultBuffer);

                // An error body containing "html" is replaced with code -1 and a fixed message, so
                // the HTML page is not passed on as info.
                if (resultBuffer.indexOf("html") != -1) {
                    return buildResult(false, responseCode, String.format("{\"code\":\"-1\",\"msg\":\"%s\"}", "连接服务器错误"));
                } else {
                    return buildResult(false, responseCode, resultBuffer);
                }
            }

        } catch (IOException e) {
            FLog("--flow get exception", e.getMessage());
            // Double quotes in the exception message become apostrophes so it can sit inside the
            // hand-built JSON string.
            return buildResult(false, -1, String.format("{\"code\":\"-1\",\"msg\":\"%s\"}", e.getMessage().replace("\"", "'")));
        }
    }

    /**
     * Makes at most three attempts, with 1 s pauses between them. Attempts one and two are
     * returned only if their result is true. The third attempt is returned whatever its outcome.
     * For example: a 500 reply, a pause, a timeout, a pause, then the third reply is returned.
     */
    static public String getWithRetry(String appkey, String gameid, String url) {
        int retryTime = 0;

        while (retryTime < 3) {
            retryTime++;

            if (retryTime == 3) {
                return doGetWithResult(appkey, gameid, url);
            }

            try {
                String result = doGetWithResult(appkey, gameid, url);
                JSONObject json = new JSONObject(result);
                if (json.get("result").toString().equals("true")) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buildResult(false, -1, String.format("{\"code\":\"-1\",\"msg\":\"%s\"}", "请检查网络连接"));
    }

    /**
     * Runs getWithRetry on a new thread and hands the unpacked fields to callback on that thread,
     * not the UI thread. info is passed as text, so an object arrives as its JSON. If the result
     * cannot be parsed, the exception is printed and callback is not called.
     */
    public static void doGetWithRetry(final String appkey, final String gameid, final String url, final NetCallback callback) {
        new Thread() {
            @Override
            public void run() {
                String result = getWithRetry(appkey, gameid, url);
                try {
                    JSONObject json = new JSONObject(result);
                    boolean succeeded = json.get("result").toString().equals("true");
                    String code = json.get("code").toString();
                    String msg = json.get("info").toString();
                    callback.onReceive(succeeded, code, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends a POST and always returns a buildResult string for I/O failures. Signing and all
     * custom headers, including Content-Type, are added only when headParams is non-null. The
     * caller's map is modified with the Sign, X-Game-ID, user and env entries. When headParams is
     * non-null, body must be non-null, because it is signed.
     */
    static public String doPostWithResult(String appkey, String gameid, String url, String body, Map<String, String> headParams) {

        HttpURLConnection connection = null;
        OutputStream dos = null;
        String signData, resultBuffer = null;

        FLog("--flow post", String.format("gameID:%s, url:%s, body:%s", gameid, url, body));

        try {
            connection = SDKTool.openConnection(url);
            if (headParams != null) {
                signData = SDKTool.getSignedData(appkey, body, gameid);
                headParams.put("Sign", signData.trim());
                headParams.put("X-Game-ID", gameid);
                if (isLogin) {
                    headParams.put("X-User-ID", userID);
                    if (!XData.isEmpty()){
                        for (String i : XData.keySet()) {
                            headParams.put(i, XData.get(i));
                        }
                    }
                }
                if (env != null) {
                    headParams.put("env", env);
                }
                //for键值对操作
                for (String key : headParams.keySet()) {
                    connection.setRequestProperty(key, headParams.get(key));
                }
            }

            // The method and setDoOutput must be set before getOutputStream, which opens the
            // connection.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            dos = connection.getOutputStream();
            // 将参数输出到连接
            if (body != null) {
                // The body is encoded with the platform default charset, while the signature was
                // computed over its UTF-8 bytes.
                dos.write(body.getBytes());
                // flush输出流的缓冲
                dos.flush();
            }

            // Reading the headers finishes sending the request. A Set-X-Data header updates XData
            // before the status is examined.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String name : headerFields.keySet()) {
                if (name != null){
                    if (name.equals("Set-X-Data")) {
                        List<String> values = headerFields.get(name);
                        StringBuffer buffer = new StringBuffer();
                        for (String i : values) {
                            buffer.append(i);
                        }
                        parseXData(buffer.toString());
                    }
                }
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                resultBuffer = readStreams(connection.getInputStream());
                FLog("--flow post succ:", responseCode + "|" + resultBuffer);
                return buildResult(true, responseCode, resultBuffer);
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                resultBuffer = readStreams(connection.getErrorStream());
                FLog("--flow post succ:", responseCode + "|" + resultBuffer);
                return buildResult(true, responseCode, resultBuffer);
            } else {
                resultBuffer = readStreams(connection.getErrorStream());
                FLog("--flow post fail:", responseCode + "|" + resultBuffer);

                if (resultBuffer.indexOf("html") != -1) {
                    return buildResult(false, responseCode, String.format("{\"code\":\"-1\",\"msg\":\"%s\"}", "连接服务器错误"));
                } else {
                    return buildResult(false, responseCode, resultBuffer);
                }
            }

        } catch (IOException e) {

            // Unlike the GET path, this escapes the exception message with JSONObject.quote, so
            // msg becomes a properly quoted JSON string.
            return buildResult(false, -1, String.format("{\"code\":\"-1\",\"msg\":%s}", JSONObject.quote(e.getMessage())));
        }
        finally {
            // Only the output stream is closed here; response streams are closed inside
            // readStreams.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Follows the same three-attempt rule as getWithRetry. The same headParams map is reused, so
     * each attempt overwrites Sign with a fresh signature and timestamp.
     */
    static public String postWithRetry(String appkey, String gameid, String url, String body, Map<String, String> headParams) {
        int retryTime = 0;

        while (retryTime < 3) {
            retryTime++;

            if (retryTime == 3) {
                return doPostWithResult(appkey, gameid, url, body, headParams);
            }

            try {
                String result = doPostWithResult(appkey, gameid, url, body, headParams);
                JSONObject json = new JSONObject(result);
                if (json.get("result").toString().equals("true")) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buildResult(false, -1, String.format("{\"code\":\"-1\",\"msg\":\"%s\"}", "请检查网络连接"));
    }


    /**
     * The POST counterpart of doGetWithRetry. It gives the same threading and callback guarantees
     * and also skips the callback when the result cannot be parsed.
     */
    public static void doPostWithRetry(final String appkey, final String gameid, final String url, final String body, final Map<String, String> headParams, final NetCallback callback) {
        new Thread() {
            @Override
            public void run() {
                String result = postWithRetry(appkey, gameid, url, body, headParams);

                try {
                    JSONObject json = new JSONObject(result);
                    boolean succeeded = json.get("result").toString().equals("true");
                    String code = json.get("code").toString();
                    String msg = json.get("info").toString();
                    callback.onReceive(succeeded, code, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the whole stream into a string with the platform default charset, in 2048-char chunks.
     * Both the buffered stream and the reader are closed even when reading fails.
     */
    static public String readStreams(InputStream is) throws IOException {
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            in = new BufferedInputStream(is);
            reader = new InputStreamReader(in);

            StringBuilder b = new StringBuilder();
            char[] c = new char[2048];
            int read;
            while ((read = reader.read(c)) != -1) {
                b.append(c, 0, read);
            }
            return b.toString();
        } finally {
            if (in != null) {
                in.close();
            }

            if (reader != null) {
                reader.close();
            }
        }
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Returns Base64, without line breaks, of "gameid/hmac/seconds", where hmac is HMAC256 of body
     * keyed by appkey and seconds is the current Unix time. For example, gameid "5", hmac h and
     * time 100 encode "5/h/100". Base64 errors give null, but a failure inside HMAC256 is thrown.
     */
    public static String getSignedData(String appkey, String body, String gameid) {

        String signkey = HMAC256(appkey, body);

        String result = null;
        try {
            String t = String.valueOf(System.currentTimeMillis() / 1000);
            t = String.format("%s/%s/%s", gameid, signkey, t);
            result = Base64.encodeToString(t.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This and the URL builders that follow append a fixed API path to apihost. When
     * new_sdk_server is set, it replaces apihost.
     */
    public static String getUrlOrder(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/order";
        }
        return apihost + "/api/v1/order";
    }

    public static String getUrlUpload(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/roleinfo/upload";
        }
        return apihost + "/api/v1/roleinfo/upload";
    }

    public static String getUrlLogin(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/login";
        }
        return apihost + "/api/v1/login";
    }

    public static String getUrlHeartBeat(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/heartbeat";
        }
        return apihost + "/api/v1/heartbeat";
    }

    public static String getUrlLogoff(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/user/delete";
        }
        return apihost + "/api/v1/user/delete";
    }

    public static String getUrlUploadEvent(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/event";
        }
        return apihost + "/api/v1/event";
    }

    public static String getUrlVerifyReceipt(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/pay/verify_receipt";
        }
        return apihost + "/api/v1/pay/verify_receipt";
    }

    /**
     * Follows the same override rule as the other URL builders, for the logout path.
     */
    public static String getUrLogout(String apihost) {
        if (new_sdk_server != null) {
            return new_sdk_server + "/api/v1/logout";
        }
        return apihost + "/api/v1/logout";
    }

    /**
     * When app_sub_name is null or empty, sub_channel_name is left out. For example, apihost h and
     * app a give h/api/v1/config?channel_name=a. The names are inserted without URL encoding.
     */
    public static String getConfigUrl(String apihost, String app_name, String app_sub_name) {
        if (new_sdk_server != null) {
            apihost = new_sdk_server;
        }
        if (TextUtils.isEmpty(app_sub_name)) {
            return String.format("%s%s?channel_name=%s",
                    apihost, "/api/v1/config", app_name);
        }
        return String.format("%s%s?channel_name=%s&sub_channel_name=%s",
                apihost, "/api/v1/config", app_name, app_sub_name);


    }

    /**
     * An empty JSON object clears XData. A non-empty object adds or overwrites its keys but never
     * removes keys already stored. For example, stored {a:1} plus {"b":"2"} gives {a:1,b:2}.
     * Invalid JSON leaves XData unchanged.
     */
    public static void parseXData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            if (!keys.hasNext()){
                XData.clear();
                return;
            }

            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    XData.put(key, json.get(key).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brand and model joined by a single space.
     */
    public static String getPhoneModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * Returns the installed package's versionName, or null if the package lookup fails.
     */
    public static String getApkPackageVersion(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        String version = null;
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns false for a null context or an empty permission. Below API 23, permissions are
     * granted at install time, so it returns true. Apps targeting API 24 or higher use
     * Context.checkSelfPermission; lower targets use PermissionChecker, which also takes app-op
     * state into account.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean hasPermission = false;
        if (context != null && !TextUtils.isEmpty(permission)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hasPermission = true;
            } else {
                ApplicationInfo info = context.getApplicationContext().getApplicationInfo();
                if (info.targetSdkVersion >= Build.VERSION_CODES.N) {
                    hasPermission = (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(permission));
                } else {
                    hasPermission = (PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, permission));
                }
            }
        }
        return hasPermission;
    }

    public static long getHeartBeatThreadId() {
        return heartBeatThreadId;
    }

    /**
     * Each loop sends a heartbeat through doPostWithRetry, which starts its own thread, so the
     * loop never waits for a reply. apiHost is used as the complete endpoint URL. userID is
     * inserted without quotes, so it must be a JSON literal such as a number.
     */
    public static void startHeartBeat(final String appkey, final String gameId, final String userID, final String accessToken, final String apiHost) {
        heartBeatThread = new Thread() {
            @Override
            public void run() {
                // Runs until stopHeartBeat() or a newer heartbeat thread replaces the active id
                while (SDKTool.getHeartBeatThreadId() == getId()) {
                    String playloadTemplate = "{\"access_token\":\"%s\",\"sdk_user_id\":%s}";
                    String body = String.format(playloadTemplate, accessToken, userID);

                    Map<String, String> headParams = new HashMap<String, String>();
                    headParams.put("Content-Type", "application/json");

                    SDKTool.doPostWithRetry
                            (appkey, gameId,
                                    apiHost, body,
                                    headParams, SDKTool.getFlowLogCallback());
                    try {
                        // The interval is read on each pass, so a value set by configCallback
                        // applies from the next sleep. An interrupt cuts the sleep short, and the
                        // loop continues.
                        Thread.sleep(SDKTool.getHeartBeatInterval() * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // A newly constructed thread is never alive, so this always runs. The id is stored before
        // start so the loop condition holds on its first check.
        if (!heartBeatThread.isAlive()) {
            heartBeatThreadId = heartBeatThread.getId();
            heartBeatThread.start();
        }
    }

    /**
     * Java thread ids are positive, so 0 matches no loop. Each running loop stops after its
     * current sleep and send.
     */
    public static void stopHeartBeat() {
        heartBeatThreadId = 0L;
    }

    /**
     * Returns ANDROID_ID, unless it is empty or equals one specific fixed value. In that case it
     * uses a 32-hex-character random UUID kept in private preferences under flowdeviceid, so the
     * fallback is the same on later calls. commit writes the value synchronously.
     */
    public static String getDeviceID(Activity activity) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(deviceId) || TextUtils.equals("9774d56d682e549c", deviceId)) {
            SharedPreferences prefs = activity.getSharedPreferences("flowLocalData", Context.MODE_PRIVATE);
            deviceId = prefs.getString("flowdeviceid", "");

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = (UUID.randomUUID().toString().replace("-", ""));

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("flowdeviceid", deviceId);
                editor.commit();
            }
        }
        return deviceId;
    }

    /**
     * Passes the URL and the user, game and key values to the web view activity as string extras.
     */
    public static void showWebview(Activity activity, String url, String userId, String gameId, String appKey) {
        Intent intent = new Intent(activity, FlowWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("userId", userId);
        intent.putExtra("gameId", gameId);
        intent.putExtra("appKey", appKey);
        activity.startActivity(intent);
    }

    /**
     * permission must be a JSON array of permission names. If any listed permission is missing,
     * all listed permissions are requested with request code 0, including ones already granted. If
     * parsing fails part way, only the entries read before the failure are considered. Nothing is
     * requested below API 23.
     */
    public static void requestPermission(Activity activity, String permission) {
        JSONArray array = null;
        List<String> permissions = new ArrayList<>();
        boolean shouldRequestPermission = false;
        try {
            array = new JSONArray(permission);
            for (int i = 0; i < array.length(); i++) {
                String permission_item = array.getString(i);
                permissions.add(permission_item);
                if (!checkPermission(activity, permission_item)) {
                    shouldRequestPermission = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (shouldRequestPermission) {
            String[] permissionarray = new String[permissions.size()];
            permissions.toArray(permissionarray);//利用toArray函数直接取得数组对象
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissionarray, 0);
            }
        }
    }


    /**
     * Stores logOffback in the shared logOffCallback before starting the logoff activity with the
     * account details as extras.
     */
    public static void showLogoff(Activity activity, String gameId, String channelId, String subChannelId, String appKey, String userID, String userToken, String accountInfo, LogOffCallback logOffback) {


        logOffCallback = logOffback;
        Intent logoffIntent = new Intent(activity, FlowChannelLogoff.class);
        logoffIntent.putExtra("gameId", gameId);
        logoffIntent.putExtra("channelId", channelId);
        logoffIntent.putExtra("subChannelId", subChannelId);
        logoffIntent.putExtra("appKey", appKey);
        logoffIntent.putExtra("userId", userID);
        logoffIntent.putExtra("userToken", userToken);
        logoffIntent.putExtra("accountInfo", accountInfo);

        activity.startActivity(logoffIntent);
    }

    /**
     * If the stored PermissionAgreed flag is true, callback runs immediately on the calling thread
     * and analytics is marked as agreed. Otherwise the agreement screen opens only if neither
     * screen flag is set; when one is set, the call does nothing and callback is not kept. Its
     * preferences file name differs in case from the one in getDeviceID, so the two are separate
     * files.
     */
    public static void showAgreement(Activity activity, String gameId, String appKey, AgreementCallback callback) {
        SharedPreferences prefs = activity.getApplication().getSharedPreferences("FlowLocalData", Context.MODE_PRIVATE);

        boolean isPrivacyAgreed = prefs.getBoolean("PermissionAgreed", false);
        if (isPrivacyAgreed) {
            callback.OnPrivacyAgreed();
            OAnalytics.setIsAgreementChecked(true);
        } else if (!isAgreementShowing && !isWebViewShowing) {
            SDKTool.LocalAgreementCallback = callback;
            isAgreementShowing = true;

            Intent agreementActiy = new Intent(activity, FlowAgreement.class);
            agreementActiy.putExtra("gameId", gameId);
            agreementActiy.putExtra("appKey", appKey);
            activity.startActivity(agreementActiy);
        }
    }

    /**
     * Builds a load-event JSON: load_time in seconds, load_type as 1 or 0, and extra_info only
     * when extra is non-null. It posts the JSON asynchronously to the fixed event host, or to
     * new_sdk_server if that is set. The result is only logged.
     */
    public static void uploadEvent(int loadId, String loadStep, boolean loadType, String gameId, String pkgVersion, String deviceId, String extra, String channelName, String subChannelName, String appKey) {

        JSONObject json = new JSONObject();
        try {
            json.put("load_id", loadId);
            json.put("load_step", loadStep);
            json.put("load_time", SDKTool.getCurrentTimestamp() / 1000L);
            json.put("load_type", loadType ? 1 : 0);
            json.put("game_id", gameId);
            json.put("game_pkg_version", pkgVersion);
            json.put("device_id", deviceId);
            if (extra != null) {
                json.put("extra_info", extra);
            }
            json.put("channel_name", channelName);
            json.put("sub_channel_name", subChannelName);
            json.put("device_model", getPhoneModel());
            json.put("device_os", "android");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headParams = new HashMap<String, String>();
        headParams.put("Content-Type", "application/json");
        SDKTool.doPostWithRetry(appKey,
                gameId,
                SDKTool.getUrlUploadEvent("https://sdk.example"),
                json.toString(), headParams,
                SDKTool.getFlowLogCallback());
    }

    /**
     * Builds the role payload by string formatting. Only role_name is escaped with
     * JSONObject.quote. user_id, role_level and event_id are inserted without quotes, so they must
     * be JSON literals; the other strings are quoted but not escaped. It posts to the verifyurl
     * value.
     */
    public static void uploadInfo(OData.BaseData obj_data) {
        String playloadTamplate = "{\"access_token\":\"%s\",\"role_id\":\"%s\",\"role_name\":%s,\"sdk_user_id\":%s,\"server_id\":\"%s\",\"role_level\":%s,\"event_type\":%s,\"game_pkg_version\":\"%s\"}";
        String result = String.format(playloadTamplate,
                obj_data.GetData("user_token"),
                obj_data.GetData("role_id"),
                JSONObject.quote(obj_data.GetData("role_name")),
                obj_data.GetData("user_id"),
                obj_data.GetData("server_id"),
                obj_data.GetData("role_level"),
                obj_data.GetData("event_id"),
                apkVersion);

        Map<String, String> headParams = new HashMap<String, String>();
        headParams.put("Content-Type", "application/json");
        SDKTool.doPostWithRetry(obj_data.GetData("app_key"),
                obj_data.GetData("game_id"),
                obj_data.GetData("verifyurl"),
                result, headParams, SDKTool.getFlowLogCallback());
    }

    /**
     * Stores callback as the single pending pay callback, then posts the order asynchronously, and
     * payInfoCallback delivers the reply. user_id, game_id and pay_channel_type must be integer
     * strings: NumberFormatException is not caught, so it reaches the caller after the callback
     * has been stored and before any request is sent.
     */
    public static void getPayInfo(OData.BaseData obj_data, payCallback callback) {
        SDKTool.setPayCallback(callback);
        String user_token = obj_data.GetData("user_token");
        String user_id = obj_data.GetData("user_id");
        String game_id = obj_data.GetData("game_id");
        String product_id = obj_data.GetData("product_id");
        String channel_type = obj_data.GetData("pay_channel_type");
        String extra_param = obj_data.GetData("extra");
        String urlpay = obj_data.GetData("pay_url");
        String flow_key = obj_data.GetData("flow_app_key");
        String flow_spec = obj_data.GetData("flow_spec_param");

        JSONObject json = new JSONObject();

        try {
            json.put("access_token", user_token);
            json.put("sdk_user_id", Integer.parseInt(user_id));
            json.put("game_id", Integer.parseInt(game_id));
            json.put("product_id", product_id);
            json.put("channel_type", Integer.parseInt(channel_type));
            json.put("extra_param", extra_param);
            json.put("spec_param", flow_spec);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headParams = new HashMap<String, String>();
        headParams.put("Content-Type", "application/json");
        SDKTool.doPostWithRetry(flow_key, game_id, urlpay, json.toString(), headParams, SDKTool.payInfoCallback);
    }

    /**
     * Does nothing when userId or userToken is null or empty, and isLogin stays as it was.
     * Otherwise it starts the asynchronous logout post and sets isLogin to false at once, without
     * waiting for the reply.
     */
    public static void logout(String appKey, String gameId, String userId, String userToken, String url) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (TextUtils.isEmpty(userToken)) {
            return;
        }

        //user_token, user_id
        String playloadTamplate = "{\"access_token\":\"%s\",\"sdk_user_id\":%s}";
        String result = String.format(playloadTamplate,
                userToken,
                userId);

        Map<String, String> headParams = new HashMap<String, String>();
        headParams.put("Content-Type", "application/json");
        SDKTool.doPostWithRetry(appKey, gameId, url, result, headParams, SDKTool.flowLogCallback);
        isLogin = false;
    }

    /**
     * Fetches config asynchronously. configCallback applies the returned heartbeat interval, and
     * the change takes effect at the heartbeat's next sleep.
     */
    public static void getConfig(String appKey, String gameId, String apiHost, String appBundle, String subAppBundle) {
        doGetWithRetry
                (appKey,
                        gameId,
                        getConfigUrl(apiHost, appBundle, subAppBundle),
                        configCallback);
    }

    /**
     * Puts the token and user id into the query string without URL encoding, using new_sdk_server
     * as the host when it is set.
     */
    public static String getCustomerService(String apiHost, String userToken, String userId) {
        if (new_sdk_server != null) {
            return String.format("%s%s?access_token=%s&sdk_user_id=%s",
                    new_sdk_server, "/api/v1/qidian", userToken, userId);
        }

        return String.format("%s%s?access_token=%s&sdk_user_id=%s",
                apiHost, "/api/v1/qidian", userToken, userId);
    }

    /**
     * Reports a completed payment to the verifyurl value. The "other" value is nested as
     * access_token in a JSON object that is sent as a string field named extra. user_id and
     * pay_type must be integers, and sdk_order_id must fit in a long. Parse errors propagate to
     * the caller, and a JSONException is rethrown unchecked.
     */
    public static void notifySDKPaySucc(OData.BaseData obj_data, NetCallback callback) {
        JSONObject json = new JSONObject(), extra = new JSONObject();
        try {
            json.put("access_token", obj_data.GetData("user_token"));
            json.put("sdk_user_id", Integer.parseInt(obj_data.GetData("user_id")));
            json.put("channel_type", Integer.parseInt(obj_data.GetData("pay_type")));
            json.put("receipt", obj_data.GetData("extra"));
            json.put("order_id", Long.parseLong(obj_data.GetData("sdk_order_id")));
            json.put("channel_order_id", obj_data.GetData("open_order_id"));

            extra.put("access_token", obj_data.GetData("other"));
            json.put("extra", extra.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        final Map<String, String> headParams = new HashMap<String, String>();
        headParams.put("Content-Type", "application/json");

        SDKTool.doPostWithRetry(obj_data.GetData("app_key"),
                obj_data.GetData("game_id"),
                obj_data.GetData("verifyurl"),
                json.toString(),
                headParams,
                callback);
    }
}
