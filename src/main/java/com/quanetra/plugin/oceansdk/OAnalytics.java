/*
 * Builds one pipe-separated analytics line per key event and sends it in the background to a UDP
 * address, an HTTP address or both. Callers first store the addresses with setUdpUrl and
 * setHttpUrl, and may set the agreement flag that lets the Wi-Fi level be read. sendEvent then
 * fills a shared field list in a fixed order: 30 header and device fields, followed by 22 slots
 * for the pipe-separated parts of the key event. It replaces separators and line breaks inside
 * each value, joins the list with "|", and starts a thread that does the network sends. getIdInfo
 * and replaceAttName are separate helpers that gather device identifiers and rename parsed
 * attributes.
 */
package com.quanetra.plugin.oceansdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quanetra.plugin.nativeutils.DeviceState;
import com.quanetra.plugin.utils.DeviceUtil;
import com.quanetra.plugin.utils.HttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAnalytics {
    public static final int kVersion = 1;
    /**
     * Matches the layout built in sendEvent: 30 fixed fields plus 22 key-event slots makes 52, as
     * long as the key event has at most 22 parts.
     */
    public static final int kFieldNum = 52;
    public static final String kEmptyStr = "";
    public static String udpUrl;
    public static String httpUrl;
    /**
     * Shared static buffer that sendEvent clears and refills on every call; its contents only mean
     * something until that call has joined them into a string.
     */
    public static ArrayList<String> eventFields = new ArrayList<>();
    /**
     * While false, sendEvent writes an empty Wi-Fi field instead of asking DeviceState for the
     * signal strength.
     */
    public static boolean isAgreementChecked = false;
    public static final Map<String, String> fieldRenames = new HashMap<String, String>() {{
        put("phone_model", "device_model");
    }};

    public static String getUdpUrl() { return udpUrl; }

    public static String getHttpUrl() { return httpUrl; }

    public static OData.BaseData getIdInfo(Context context, Boolean isAllInfo)
    {
        // The three identifier keys are always requested; the flag adds nine network, device and
        // screen keys, for twelve in total.
        List<String> info = new ArrayList<>(Arrays.asList("mac_address", "imei", "android_id"));
        if(isAllInfo) {
            info.addAll(new ArrayList<>(Arrays.asList("network_type", "phone_ip", "sim_operator_id",
                    "phone_model", "phone_productor", "system_version",
                    "screen_width", "screen_height", "gles_version")));
        }
        return DeviceUtil.getInfo(context,info);
    }

    /**
     * Moves every parsed key listed in fieldRenames to the top level under its new name and packs
     * all other keys into one serialized "other_info" entry. For example, phone_model=X and foo=Y
     * come out as device_model=X plus other_info holding the serialized form of foo=Y.
     */
    public static OData.BaseData replaceAttName(String other_info_tmp) {
        OData.BaseData parsed = new OData.BaseData();
        OData.BaseData final_other_info = new OData.BaseData();
        OData.BaseData other_info = new OData.BaseData();
        parsed.StringToData(other_info_tmp);

        for(String key : parsed.m_attMap.keySet()) {
            if(fieldRenames.containsKey(key)) {
                final_other_info.SetData(fieldRenames.get(key), parsed.m_attMap.get(key));
            } else {
                other_info.SetData(key, parsed.m_attMap.get(key));
            }
        }
        final_other_info.SetData("other_info", other_info.DataToString());
        return final_other_info;
    }

    /**
     * Returns without sending when keyEvent is empty or when neither URL is set. pdata supplies
     * most fields, and exdata is optional: when it is null, role, engine version and patch version
     * stay empty.
     */
    public static void sendEvent(final Activity activity, String keyEvent, OData.BaseData pdata, OData.BaseData exdata) {
        if (TextUtils.isEmpty(keyEvent)) {
            Log.e("Empty keyEvent ", "true");
            return;
        }
        if (TextUtils.isEmpty(httpUrl) && TextUtils.isEmpty(udpUrl)) {
            Log.e("Empty url ", "report_key_event_http and report_key_event_udp");
            return;
        }

        String roleId     = exdata != null ? exdata.GetData("role_id") : kEmptyStr;
        String engineVer  = exdata != null ? exdata.GetData("engine_version") : kEmptyStr;
        String patchVer   = exdata != null ? exdata.GetData("patch_version") : kEmptyStr;

        // Clearing first keeps the previous event's fields out of this line, because the list is
        // static and reused.
        eventFields.clear();
        eventFields.add(String.valueOf(kVersion));
        eventFields.add(String.valueOf(kFieldNum));
        eventFields.add(pdata.GetData("game"));
        eventFields.add(pdata.GetData("platform"));
        eventFields.add(pdata.GetData("channel_id"));
        eventFields.add(pdata.GetData("sub_channel_id"));
        eventFields.add(pdata.GetData("app_version_code"));
        eventFields.add(engineVer);
        eventFields.add(patchVer);
        // These three positions, and the four before roleId, stay empty so that every later field
        // keeps its column index in the 52-field layout.
        eventFields.add(kEmptyStr);
        eventFields.add(kEmptyStr);
        eventFields.add(kEmptyStr);
        eventFields.add(pdata.GetData("flow_uuid"));
        eventFields.add(pdata.GetData("android_id"));
        eventFields.add(pdata.GetData("imei"));
        eventFields.add(pdata.GetData("mac_address"));
        eventFields.add(pdata.GetData("sim_operator_id"));
        eventFields.add(pdata.GetData("network_type"));
        // The signal strength is only read once the user has agreed, as recorded by
        // setIsAgreementChecked.
        eventFields.add(isAgreementChecked ? String.valueOf(DeviceState.getWIFISignalStrength(activity)) : kEmptyStr); // wifi_level
        eventFields.add(pdata.GetData("phone_model"));
        eventFields.add(pdata.GetData("system_version"));
        eventFields.add(pdata.GetData("memory_total_mb"));
        eventFields.add(pdata.GetData("gles_version"));
        eventFields.add(pdata.GetData("screen_width"));
        eventFields.add(pdata.GetData("screen_height"));
        eventFields.add(kEmptyStr);
        eventFields.add(kEmptyStr);
        eventFields.add(kEmptyStr);
        eventFields.add(kEmptyStr);
        eventFields.add(roleId); // role id

        // key event, padded with empty fields up to 22 entries
        int extra_field_num = 22;
        // Each part of the key event takes one of the 22 slots. For "a|b|c" the counter ends at
        // 19, so 19 empty fields follow and the line has 52 fields. With more than 22 parts the
        // counter goes negative, no padding is added, and the line runs past 52. String.split also
        // drops trailing empty parts.
        for (String part : keyEvent.split("\\|")) {
            eventFields.add(part);
            extra_field_num--;
        }

        for(int i = 0; i < extra_field_num; i++){
            eventFields.add(kEmptyStr);
        }

        // strip separators and line breaks out of the field values
        int size = eventFields.size();
        // Changes each value in place so that a "|" inside a value cannot shift the columns when
        // the list is joined, and so that a value cannot split the line.
        for(int i = size - 1; i >= 0; i--) {
            String field = eventFields.get(i);
            // The character classes include '|' literally, so this check is true for any value
            // that contains a carriage return, tab, newline or pipe.
            if(field.contains("|") || field.matches("[\\s|\\S]*[\r|\t|\n][\\s|\\S]*")) {
                field = field.replace("|", "_");
                // Runs after the pipe replacement, so only carriage returns, tabs and newlines are
                // turned into spaces at this point.
                field = field.replaceAll("[\r|\t|\n]"," ");
                eventFields.set(i,field);
            }
        }

        // eventStr is final and complete before the thread starts, so later calls that refill
        // eventFields cannot change what this thread sends.
        final String eventStr = TextUtils.join("|", eventFields);

        OLog.e("logKeyEvent : " + eventStr);

        // The network sends run off the calling thread. The getters are read again here, so a URL
        // changed before the thread runs decides where the line goes, and a URL that has become
        // empty skips that channel.
        new Thread() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(getUdpUrl())) {
                    HttpUtil.jsonUdp(getUdpUrl(), eventStr);
                }
                if (!TextUtils.isEmpty(getHttpUrl())) {
                    HttpUtil.jsonHttpPost(getHttpUrl(), eventStr);
                }
            }
        }.start();
    }
    /**
     * This function is used to set udp url.
     * @param url Param of the url.
     */
    public static void setUdpUrl(String url) {
        udpUrl = url;
        Log.e("set udp url : ", "succ");
    }

    /**
     * This function is used to set http url.
     * @param url Param of the url.
     */
    public static void setHttpUrl(String url) {
        httpUrl = url;
        Log.e("set http url : ", "succ");
    }

    /**
     * This function is used to set if user has agreed the agreement
     * @param isChecked Param of the check value.
     */
    public static void setIsAgreementChecked(boolean isChecked) {
        isAgreementChecked = isChecked;
    }
}
