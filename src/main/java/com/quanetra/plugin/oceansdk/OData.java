package com.quanetra.plugin.oceansdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Key-value data passed between Unity and the SDK. Every value is kept as a string and the whole
 * set travels as one JSON object.
 */
public class OData {

    public static class BaseData {
        public Map<String, String> m_attMap = new HashMap<String, String>();

        public void Clear() {
            m_attMap.clear();
        }

        public void SetData(String key, String value) {
            m_attMap.put(key, value);
        }

        /**
         * An absent key reads as "".
         */
        public String GetData(String key) {
            String value = m_attMap.get(key);
            return value == null ? "" : value;
        }

        public void SetBool(String key, boolean value) {
            SetData(key, String.valueOf(value));
        }

        public void SetInt(String key, int value) {
            SetData(key, String.valueOf(value));
        }

        public void SetFloat(String key, float value) {
            SetData(key, String.valueOf(value));
        }

        /**
         * Copies one key from another set, if that set holds it.
         */
        public void CopyAtt(BaseData from, String key) {
            if (from != null && from.m_attMap.containsKey(key)) {
                SetData(key, from.m_attMap.get(key));
            }
        }

        public void CopyAttByData(BaseData from) {
            if (from != null) {
                m_attMap.putAll(from.m_attMap);
            }
        }

        public String DataToString() {
            return new JSONObject(m_attMap).toString();
        }

        public void StringToData(String json) {
            StringToData(json, false);
        }

        /**
         * Reads the members of a JSON object into this set; keepOld keeps the keys already set.
         */
        public void StringToData(String json, boolean keepOld) {
            if (!keepOld) {
                Clear();
            }
            try {
                JSONObject obj = new JSONObject(json);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    SetData(key, obj.get(key).toString());
                }
            } catch (JSONException e) {
                OLog.e("StringToData: " + e.getMessage());
            }
        }
    }

    public static class UserInfoData extends BaseData {
    }

    public static class PayInfoData extends BaseData {
    }
}
