/*
 * Stand-in for Capacitor's PluginCall (Capacitor is not served in a form that links here): one call
 * of the web page, with its data, answered once through the caller's listener.
 */
package com.getcapacitor;

public class PluginCall {
    /** The web page's side of the call. */
    public interface Listener {
        void resolved(JSObject data);
        void rejected(String message, String code);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data == null ? new JSObject() : data;
        this.listener = listener;
    }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) { return data.getString(name, defaultValue); }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { listener.resolved(result); }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, String code) { listener.rejected(message, code); }
}
