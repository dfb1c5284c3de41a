/* Stand-in for Capacitor's JSObject (Capacitor is not served in a form that links here): a JSON object whose puts do not throw. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return this;
    }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, long value) { return put(key, (Object) value); }

    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }
}
