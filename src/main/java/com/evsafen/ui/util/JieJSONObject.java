/*
 * Wraps one parsed JSON value, either an object or an array, for lenient reads that return
 * defaults instead of throwing. The public constructor chooses between them by the first
 * character. Array items and nested objects are wrapped through a private constructor around the
 * existing org.json object.
 */
package com.evsafen.ui.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 寬鬆讀取的 JSON 物件或陣列（建立在 org.json 上）；取不到的值回傳 "" / 0 / false。
 */
public class JieJSONObject {

    /**
     * Both fields start empty, so object reads on an array wrapper, or array reads on an object
     * wrapper, find nothing instead of failing on null.
     */
    private JSONObject jsonObject = new JSONObject();
    private JSONArray jsonArray = new JSONArray();

    public JieJSONObject(String json) throws Exception {
        // Trimming lets leading whitespace before "[" still select array parsing.
        json = json.trim();
        if (json.startsWith("[")) {
            jsonArray = new JSONArray(json);
        }
        else {
            jsonObject = new JSONObject(json);
        }
    }

    private JieJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public ArrayList<JieJSONObject> getJSONArrayList() {
        return toList(jsonArray);
    }

    public ArrayList<JieJSONObject> getJSONArrayList(String key) {
        // Accepts either a real JSON array or a string holding array text, such as '[{"a":1}]';
        // any other value gives an empty list.
        Object value = jsonObject.opt(key);
        if (value instanceof String) {
            try {
                value = new JSONArray((String) value);
            } catch (Exception e) {
                value = null;
            }
        }
        return toList(value instanceof JSONArray ? (JSONArray) value : new JSONArray());
    }

    private static ArrayList<JieJSONObject> toList(JSONArray array) {
        ArrayList<JieJSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects, such as numbers or strings, are skipped, so the list
            // can be shorter than the array.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new JieJSONObject(item));
            }
        }
        return list;
    }

    public JieJSONObject getObject(String key) {
        JSONObject item = jsonObject.optJSONObject(key);
        // Unlike the other getters, a missing or non-object value throws here.
        if (item == null) {
            throw new IllegalArgumentException("No JSON object at " + key);
        }
        return new JieJSONObject(item);
    }

    public String getString(String key) {
        // Non-string values become their text, so a number 5 gives "5"; a missing key or JSON null
        // gives "".
        return contains(key) ? jsonObject.opt(key).toString() : "";
    }

    public int getInt(String key) {
        // optInt also converts numeric strings; missing or unconvertible values give 0.
        return jsonObject.optInt(key);
    }

    public double getDouble(String key) {
        // The explicit fallback of 0 matters because optDouble alone would return NaN.
        return jsonObject.optDouble(key, 0);
    }

    public boolean getBoolean(String key) {
        return jsonObject.optBoolean(key);
    }

    public boolean contains(String key) {
        // JSON null counts as absent, so has() alone is not enough.
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public ArrayList<String> getKeyList() {
        ArrayList<String> keyList = new ArrayList<>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            keyList.add(it.next());
        }
        return keyList;
    }
}
