/*
 * Wraps one org.json JSONObject, held in a field that every accessor and mutator shares, giving
 * lenient reads and writes that never throw. Reads return a fallback (null, "", false, 0, -1 or a
 * caller default) when there is no object or no key. Parse and put failures print a stack trace
 * instead of propagating. put creates the object on first write, while set and fullUrl change only
 * an existing one, and subclasses call fullUrl to turn a relative value into a full one.
 */
package com.solmetec.base.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBean {

    /**
     * Null when no data was given or parsing failed; isNull and toString report that case.
     */
    protected JSONObject jsonObject;

    public JsonBean() {
    }

    public JsonBean(String content) {
        try {
            // A malformed string throws here and leaves jsonObject null, so the bean behaves as
            // empty.
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JsonBean(JSONObject data) {
        // Keeps the caller's instance, so later changes through either reference are seen by both.
        jsonObject = data;
    }

    /**
     * Prefixes the stored string in place, e.g. prefix "img/" and value "a.png" become
     * "img/a.png"; no separator is added, and missing or empty values stay untouched.
     */
    protected void fullUrl(String key, String prefix) {
        if (jsonObject == null)
            return;

        if (TextUtils.isEmpty(prefix))
            return;

        String url = get(key);
        if (TextUtils.isEmpty(url))
            return;

        set(key, prefix + url);
    }

    public String get(String key) {
        if (jsonObject == null)
            return null;

        // optString gives "" for a missing key and the text "null" for a JSON null, which the next
        // line turns into "".
        String value = jsonObject.optString(key);
        return "null".equals(value) ? "" : value;
    }

    public String get(String key, String defaultValue) {
        if (jsonObject == null)
            return defaultValue;
        if (!jsonObject.has(key))
            return defaultValue;

        String value = jsonObject.optString(key, defaultValue);
        // A JSON null reads as the text "null" and is mapped to the caller's default as well.
        if ("null".equals(value))
            return defaultValue;
        return value;
    }

    public JSONArray getArray(String key) {
        if (jsonObject == null)
            return null;
        return jsonObject.optJSONArray(key);
    }

    public boolean getBoolean(String key) {
        if (jsonObject == null)
            return false;
        return jsonObject.optBoolean(key);
    }

    public double getDouble(String key) {
        if (jsonObject == null)
            return 0;
        // optDouble gives NaN, not 0, for a missing or non-numeric key.
        return jsonObject.optDouble(key);
    }

    public int getInt(String key) {
        // No object yields -1, but a missing key on an existing object yields optInt's 0.
        if (jsonObject == null)
            return -1;
        return jsonObject.optInt(key);
    }

    public int getInt(String key, int defaultValue) {
        if (jsonObject == null)
            return defaultValue;
        return jsonObject.optInt(key, defaultValue);
    }

    public List<Long> getLongList(String key) {
        // Stays null for a missing or empty array, so callers must check for null rather than for
        // an empty list.
        List<Long> list = null;
        JSONArray jsonArray = getArray(key);
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                int length = jsonArray.length();
                list = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    // getLong throws on a non-numeric element, and the catch then returns the
                    // items read so far, e.g. [1, "x", 3] gives [1].
                    list.add(jsonArray.getLong(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public JSONObject getObject() {
        return jsonObject;
    }

    public JSONObject getObject(String key) {
        // Null for a missing key and, through the caught exception, for a value that is not an
        // object.
        if (jsonObject == null || !jsonObject.has(key))
            return null;

        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasArray(String key) {
        JSONArray array = getArray(key);
        return array != null && array.length() > 0;
    }

    public boolean isNull() {
        return jsonObject == null;
    }

    public void put(String key, int value) {
        try {
            // Creating the object here lets put fill a bean made by the no-argument constructor,
            // which set cannot do.
            if (jsonObject == null)
                jsonObject = new JSONObject();
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, String value) {
        try {
            if (jsonObject == null)
                jsonObject = new JSONObject();
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, JSONArray value) {
        try {
            if (jsonObject == null)
                jsonObject = new JSONObject();
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, boolean value) {
        try {
            if (jsonObject == null)
                jsonObject = new JSONObject();
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void set(String key, String value) {
        // Unlike put, set writes only into an object that already exists.
        if (jsonObject == null)
            return;

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(JSONObject value) {
        jsonObject = value;
    }

    @Override
    public String toString() {
        // Prints "null" for an empty bean instead of throwing.
        return isNull() ? "null" : jsonObject.toString();
    }
}
