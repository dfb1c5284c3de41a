/*
 * Stand-in for Capacitor's Bridge (Capacitor is not served in a form that links here): the host's
 * part only. It creates the registered plugins, loads them, builds the WebView whose client asks
 * the plugins about navigation, loads the server URL of the app's Capacitor config, runs calls of
 * the web page by plugin and method name, routes permission and activity answers to the plugins'
 * callbacks and runs slow work off the main thread.
 */
package com.getcapacitor;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the web page to native plugins the way Capacitor's Bridge does. Each plugin is created by
 * reflection and filed under the name in its annotation, and answers from Android are matched to
 * waiting calls by request number.
 */
public class Bridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final String serverUrl;
    private final String errorUrl;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Waiting> waiting = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int nextRequest = 1;

    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        JSONObject server = config(activity).optJSONObject("server");
        serverUrl = server == null ? "http://localhost" : server.optString("url", "http://localhost");
        errorUrl = server == null || !server.has("errorPath") ? null : serverUrl.replaceAll("^(\\w+://[^/]+).*", "$1/") + server.optString("errorPath");
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                for (Plugin plugin : plugins.values()) {
                    Boolean override = plugin.shouldOverrideLoad(request.getUrl());
                    if (override != null) return override;
                }
                return false;
            }
        });
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Plugin non creato: " + type.getName(), error);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
        webView.loadUrl(serverUrl);
    }

    private static JSONObject config(AppCompatActivity activity) {
        try (InputStream input = activity.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) text.write(buffer, 0, read);
            return new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception missing) {
            return new JSONObject();
        }
    }

    public AppCompatActivity getActivity() { return activity; }

    public WebView getWebView() { return webView; }

    public String getServerUrl() { return serverUrl; }

    public String getErrorUrl() { return errorUrl; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * Each task runs on a pooled thread, so tasks can overlap, while Capacitor posts them one
     * after another to a single plugin thread.
     */
    public void execute(Runnable work) { executor.execute(work); }

    /** The web page's call of a plugin method; a method that throws rejects the call. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Listener listener) {
        // The plugin method runs at once on the caller's thread, whereas Capacitor hands the call
        // to its plugin thread and returns straight away.
        PluginCall call = new PluginCall(data, listener);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " non registrato", "UNIMPLEMENTED");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("Metodo " + methodName + " non disponibile", "UNIMPLEMENTED");
        } catch (InvocationTargetException error) {
            call.reject(String.valueOf(error.getCause().getMessage()));
        } catch (IllegalAccessException error) {
            call.reject(error.getMessage());
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callback) {
        int request = remember(plugin, call, callback);
        // Uses plain request codes that BridgeActivity passes back, whereas Capacitor requests
        // permissions and starts activities through activity result launchers.
        activity.requestPermissions(permissions, request);
    }

    void startActivityForResult(Plugin plugin, Intent intent, PluginCall call, String callback) {
        int request = remember(plugin, call, callback);
        activity.startActivityForResult(intent, request);
    }

    private int remember(Plugin plugin, PluginCall call, String callback) {
        int request = nextRequest++;
        waiting.put(request, new Waiting(plugin, call, callback));
        return request;
    }

    void permissionsAnswered(int request) {
        Waiting entry = waiting.remove(request);
        if (entry != null) entry.answer(new Class<?>[] {PluginCall.class}, entry.call);
    }

    void activityAnswered(int request, int resultCode, Intent data) {
        Waiting entry = waiting.remove(request);
        if (entry != null) entry.answer(new Class<?>[] {PluginCall.class, ActivityResult.class}, entry.call, new ActivityResult(resultCode, data));
    }

    /** A call waiting for Android's answer, and the plugin's callback method that takes it. */
    private static final class Waiting {
        final Plugin plugin;
        final PluginCall call;
        final String callback;

        Waiting(Plugin plugin, PluginCall call, String callback) {
            this.plugin = plugin;
            this.call = call;
            this.callback = callback;
        }

        void answer(Class<?>[] types, Object... values) {
            try {
                Method method = plugin.getClass().getDeclaredMethod(callback, types);
                method.setAccessible(true);
                method.invoke(plugin, values);
            } catch (InvocationTargetException error) {
                call.reject(String.valueOf(error.getCause().getMessage()));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Callback " + callback + " mancante", error);
            }
        }
    }
}
