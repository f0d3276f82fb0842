/*
 * Builds the SDK's server URLs and sends signed HTTP requests to them with HttpURLConnection on
 * background threads. The public doPostWithRetry and doGetWithRetry start a thread that runs
 * postWithRetry or getWithRetry, which call doPostWithResult or doGetWithResult up to three times
 * and pass the outcome to a NetCallback. Each request carries a signature, the game id, the
 * environment and, once logged in, the user id and the stored XData entries as headers, all read
 * from the Flow and FlowLogin singletons. A NetConst.HeadXData response header is written back
 * into Flow, so later requests carry what the server last returned.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

import android.text.TextUtils;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetUtils {
    /**
     * Both timeouts are in milliseconds: each attempt can wait about 3 s to connect plus 3 s per
     * read before failing.
     */
    private static final int READ_TIMEOUT = 3000;
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Counts total attempts, not extra retries: three calls in all, with a 1000 ms pause after
     * each of the first two failed ones.
     */
    private static final int MAX_RETRY_TIME = 3;

    /**
     * Caching is off so every retry reaches the server; a malformed URL throws
     * MalformedURLException, an IOException, which callers report as onFail(-1).
     */
    private static HttpURLConnection createHttpURLConnection(String urlPath) throws IOException {
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    private static void doPost(final String url, final String body, Map<String, String> head, final NetCallback callback) {
        new Thread() {
            @Override
            public void run() {
                doPostWithResult(url, body, head, callback);
            }
        }.start();
    }

    private static void doGet(final String url, final NetCallback netCallback) {
        new Thread() {
            @Override
            public void run() {
                doGetWithResult(url, netCallback);
            }
        }.start();
    }

    /**
     * Runs one synchronous POST on the calling thread and reports through callback; returns true
     * when the server answered with a status from 200 to 500, false otherwise.
     */
    private static boolean doPostWithResult(String url, String body, Map<String, String> head, NetCallback callback) {
        ClientTools.FLog("--flow http post:", String.format("url:%s, body:%s",url,body));
        OutputStream outputStream = null;
        try {
            HttpURLConnection conn = createHttpURLConnection(url);
            // Signing and identity headers are added only when a head map is given; with null the
            // request goes out with none of them. Entries are put into the caller's own map, so a
            // map reused across retries is overwritten, not grown.
            if (head != null) {
                if (!TextUtils.isEmpty(body)) {
                    // The signature covers the raw body together with the app key and game id; an
                    // empty or null body gets no sign header.
                    String sign = ClientTools.getSignedData(Flow.getInstance().getAppKey(), body, Flow.getInstance().getGameId());
                    head.put(NetConst.HeadSign, sign.trim());
                }
                head.put(NetConst.HeadGameID, Flow.getInstance().getGameId());
                // XData entries are forwarded only while logged in, so values stored before login
                // are not sent until then.
                if(FlowLogin.getInstance().getIsLogin()) {
                    head.put(NetConst.HeadUserID, FlowLogin.getInstance().getUserId());
                    if(!Flow.getInstance().getXData().isEmpty()) {
                        for(String key : Flow.getInstance().getXData().keySet()) {
                            head.put(key, Flow.getInstance().getXData().get(key));
                        }
                    }
                }
                if(Flow.getInstance().getEnv() != null) {
                    head.put(NetConst.HeadXEnv, Flow.getInstance().getEnv());
                }
                for (String key : head.keySet()) {
                    conn.setRequestProperty(key, head.get(key));
                }
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Opening the output stream connects and sends the headers, so every
            // setRequestProperty call must come before this line.
            outputStream = conn.getOutputStream();
            if (body != null) {
                outputStream.write(body.getBytes());
                outputStream.flush();
            }
            // Reading the header fields waits for the response, so it must follow the body write.
            // Several values of the XData header are joined with no separator, e.g. ["ab", "cd"]
            // becomes "abcd".
            Map<String, List<String>> map = conn.getHeaderFields();
            for (String key : map.keySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped here.
                if (key == null) {
                    continue;
                }
                if (key.equals(NetConst.HeadXData)) {
                    List<String> valueList = map.get(key);
                    StringBuffer sb = new StringBuffer();
                    for(String value : valueList){
                        sb.append(value);
                    }
                    Flow.getInstance().setXData(sb.toString());
                }
            }
            int responseCode = conn.getResponseCode();
            // Statuses 200–399 read the normal body. Statuses 400–500 inclusive read the error
            // body but still go to onSuccess and return true, so callers must inspect the payload
            // and the retry loop stops. Anything else, such as 502, is a failure.
            if (responseCode >= 200 && responseCode < 400) {
                InputStream inputStream = conn.getInputStream();
                String ret = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow post succ:", responseCode + " | " + ret);
                callback.onSuccess(ret);
                return true;
            }
            else if(responseCode >= 400 && responseCode <= 500) {
                InputStream inputStream = conn.getErrorStream();
                String ret = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow post succ:", responseCode + " | " + ret);
                callback.onSuccess(ret);
                return true;
            }
            else {
                InputStream inputStream = conn.getErrorStream();
                String ret = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow post fail:", responseCode + " | " + ret);
                // An error body containing "html", such as a gateway's error page, is replaced by
                // a fixed message so markup never reaches the caller.
                if (ret.indexOf("html") != -1) {
                    callback.onFail(responseCode, "连接服务器错误");
                } else {
                    callback.onFail(responseCode, ret);
                }
                return false;
            }
        } catch (IOException e) {
            ClientTools.FLog("--flow post exception", e.getMessage());
            callback.onFail(-1, "请检查网络连接");
        } finally {
            if (outputStream != null) {
                // Closing is best effort; a close failure is only printed and does not change the
                // outcome already reported.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Single synchronous GET with the same headers, XData round trip and status mapping as
     * doPostWithResult. The sign and game id headers are always sent here.
     */
    private static boolean doGetWithResult(String url, NetCallback netCallback) {
        ClientTools.FLog("--flow http get", url);
        try {
            HttpURLConnection connection = createHttpURLConnection(url);
            connection.setRequestMethod("GET");
            // The URL must contain '?': the text between the first and any second '?' is signed,
            // e.g. ".../config?channel_name=ch" signs "channel_name=ch". Without '?' this throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
            String param = url.split("\\?")[1];
            String sign = ClientTools.getSignedData(Flow.getInstance().getAppKey(), param, Flow.getInstance().getGameId());
            connection.setRequestProperty(NetConst.HeadSign, sign);
            connection.setRequestProperty(NetConst.HeadGameID, Flow.getInstance().getGameId());
            if(FlowLogin.getInstance().getIsLogin()) {
                connection.setRequestProperty(NetConst.HeadUserID, FlowLogin.getInstance().getUserId());
                if(!Flow.getInstance().getXData().isEmpty()) {
                    for(String key : Flow.getInstance().getXData().keySet()) {
                        connection.setRequestProperty(key, Flow.getInstance().getXData().get(key));
                    }
                 }
            }
            if(Flow.getInstance().getEnv() != null) {
                connection.setRequestProperty(NetConst.HeadXEnv, Flow.getInstance().getEnv());
            }

            // As in the POST path, reading headers sends the request, so all properties are set
            // above.
            Map<String, List<String>> map = connection.getHeaderFields();
            for (String key : map.keySet()) {
                if (key == null) {
                    continue;
                }
                if (key.equals(NetConst.HeadXData)) {
                    List<String> valueList = map.get(key);
                    StringBuffer sb = new StringBuffer();
                    for(String value : valueList){
                        sb.append(value);
                    }
                    Flow.getInstance().setXData(sb.toString());
                }
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 400) {
                InputStream inputStream = connection.getInputStream();
                String retData = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow get succ:", responseCode + " | " + retData);
                netCallback.onSuccess(retData);
                return true;
            }
            else if(responseCode >= 400 && responseCode <= 500) {
                InputStream inputStream = connection.getErrorStream();
                String ret = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow get succ:", responseCode + " | " + ret);
                netCallback.onSuccess(ret);
                return true;
            }
            else {
                InputStream inputStream = connection.getErrorStream();
                String errorBody = ClientTools.readStreams(inputStream);
                ClientTools.FLog("--flow get fail:", responseCode + " | " + errorBody);
                if (errorBody.indexOf("html") != -1) {
                    netCallback.onFail(responseCode, "连接服务器错误");
                } else {
                    netCallback.onFail(responseCode, errorBody);
                }
                return false;
            }
        } catch (IOException e) {
            ClientTools.FLog("--flow get exception", e.getMessage());
            netCallback.onFail(-1, "请检查网络连接");
        }
        return false;
    }


    /**
     * Returns at once; the request and every callback run on a new thread, so callers that touch
     * UI must switch threads themselves. The signing step writes into head.
     */
    public static void doPostWithRetry(final String url, final String body, final Map<String, String> head, final NetCallback callback) {
        new Thread() {
            @Override
            public void run() {
                postWithRetry(url, body, head, callback);
            }
        }.start();
    }

    /**
     * Sends a fresh map holding only a JSON content type, so body is expected to be JSON text.
     */
    public static void doPostWithRetry(final String url, final String body, final NetCallback callback) {
        final Map<String, String> head = new HashMap<>();
        head.put("Content-Type", "application/json");
        new Thread() {
            @Override
            public void run() {
                postWithRetry(url, body, head, callback);
            }
        }.start();
    }

    public static void doGetWithRetry(final String url, final NetCallback callback) {
        new Thread() {
            @Override
            public void run() {
                getWithRetry(url, callback);
            }
        }.start();
    }

    /**
     * netCallback drops failures of early attempts while failCallback forwards them, so the caller
     * gets one final outcome. Trace: 503, 503, then 200 gives one onSuccess; three 503s give one
     * onFail(503, ...) from the third attempt.
     */
    private static boolean postWithRetry(String url, String body, Map<String, String> head, final NetCallback callback) {
        NetCallback netCallback = new NetCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg) {

            }
        };
        NetCallback failCallback = new NetCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onFail(code, msg);
            }
        };
        int retryTime = 0;
        while(retryTime < MAX_RETRY_TIME) {
            retryTime++;
            // The last attempt runs outside the try, so its failure is reported through
            // failCallback and its result is returned directly.
            if(retryTime == MAX_RETRY_TIME) {
                return doPostWithResult(url, body, head, failCallback);
            }

            try {
                boolean ret = doPostWithResult(url, body, head, netCallback);
                if(ret) {
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Fixed one-second pause between attempts, with no growth between tries.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        callback.onFail(-1, "请检查网络连接");
        return false;
    }

    /**
     * Same three-attempt scheme as postWithRetry; failures of the early attempts are only logged.
     */
    private static boolean getWithRetry(String url, NetCallback callback) {
        NetCallback netCallback = new NetCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg) {
                ClientTools.FLog("--flowsdk get failretry", msg);
            }
        };
        NetCallback failCallback = new NetCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onFail(code, msg);
            }
        };
        int retryTime = 0;
        while(retryTime < MAX_RETRY_TIME) {
            retryTime++;
            if(retryTime == MAX_RETRY_TIME) {
                return doGetWithResult(url, failCallback);
            }

            try {
                boolean ret = doGetWithResult(url, netCallback);
                if(ret) {
                    return ret;
                }
            }catch (Exception e) {
                if(retryTime == MAX_RETRY_TIME) {
                    callback.onFail(0, e.getMessage());
                    return false;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        callback.onFail(-1, "请检查网络连接");
        return false;
    }

    public static String getMessageCodeUrl() {
        return NetConst.ServerApi.Server + "/api/v1/verify_code";
    }

    public static String getLoginTokenUrl() {
        return NetConst.ServerApi.Server + "/api/v1/login";
    }

    public static String getSetRealNameUrl() {
        return NetConst.ServerApi.Server + "/api/v1/realname";
    }

    /**
     * Builds a URL with a query string, which doGetWithResult needs because it signs the part
     * after '?'.
     */
    public static String getIsRealNameUrl(String user_id, String acctoken) {
        return String.format("%s%s?access_token=%s&sdk_user_id=%s", NetConst.ServerApi.Server, "/api/v1/realname", acctoken, user_id);
    }

    public static String getNoticeUrl(String chname, String game_id) {
        return String.format("%s%s?channel_name=%s&game_id=%s", NetConst.ServerApi.Server, "/api/v1/notice", chname, game_id);
    }

    public static String getUserInfoUrl(String user_id, String acctoken) {
        return String.format("%s%s?access_token=%s&sdk_user_id=%s", NetConst.ServerApi.Server, "/api/v1/userinfo", acctoken, user_id);
    }

    public static String getOrderInfoUrl() {
        return NetConst.ServerApi.Server + "/api/v1/order";
    }

    public static String getCustomerService(String access_token, String user_id) {
        return String.format("%s%s?access_token=%s&sdk_user_id=%s", NetConst.ServerApi.Server, "/api/v1/qidian", access_token, user_id);
    }

    public static String getAccLogoffUrl() { return NetConst.ServerApi.Server + "/api/v1/user/delete"; }


    /**
     * onSuccess also receives the bodies of 400–500 responses; onFail gets -1 for network errors
     * and the HTTP status otherwise.
     */
    public interface NetCallback {
        void onSuccess(String data);
        void onFail(int code, String message);
    }

    /**
     * An empty or null sub channel leaves out sub_channel_name, e.g. ("ch", "") gives Server +
     * "/api/v1/config?channel_name=ch".
     */
    public static String getConfigUrl(String chname, String sub_chname) {
        if(TextUtils.isEmpty(sub_chname)) {
            return String.format("%s%s?channel_name=%s", NetConst.ServerApi.Server, "/api/v1/config", chname);
        }
        return String.format("%s%s?channel_name=%s&sub_channel_name=%s", NetConst.ServerApi.Server, "/api/v1/config", chname, sub_chname);
    }

    public static String getUploadUrl() {
        return NetConst.ServerApi.Server + "/api/v1/roleinfo/upload";
    }

    public static String getHeartBeatUrl() {
        return NetConst.ServerApi.Server + "/api/v1/heartbeat";
    }

    public static String getLogoutUrl() {
        return NetConst.ServerApi.Server + "/api/v1/logout";
    }

    public static String getEventUrl() {return NetConst.ServerApi.Server + "/api/v1/event"; }

    public static String getChangePasswordUrl() { return NetConst.ServerApi.Server + "/api/v1/change_password"; }

    public static String getResetPasswordUrl() { return NetConst.ServerApi.Server + "/api/v1/reset_password"; }

    public static String getVerifyReceiptUrl() {return NetConst.ServerApi.Server + "/api/v1/pay/verify_receipt"; }

    public static String getCheckVerifyCodeUrl() {return NetConst.ServerApi.Server + "/api/v1/check_verify_code"; }

    public static String getLogUploadUrl() {return NetConst.ServerApi.Server + "/api/v1/log_upload"; }
}
