/*
 * Stand-in for Capacitor's Plugin base class (Capacitor is not served in a form that links here):
 * the bridge, the host objects, permission aliases and results of started activities.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives plugins the bridge and permission checks. An alias counts as denied only if this plugin
 * instance has requested it before, and PROMPT_WITH_RATIONALE, which Capacitor can return, never
 * occurs.
 */
public class Plugin {
    protected Bridge bridge;
    private final Set<String> requested = new HashSet<>();

    public void load() {}

    /** Null leaves the navigation to the other plugins and the WebView. */
    public Boolean shouldOverrideLoad(Uri url) { return null; }

    public Bridge getBridge() { return bridge; }

    public Context getContext() { return bridge.getActivity(); }

    public AppCompatActivity getActivity() { return bridge.getActivity(); }

    public PermissionState getPermissionState(String alias) {
        boolean granted = true;
        for (String permission : permissions(alias))
            granted &= ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        if (granted) return PermissionState.GRANTED;
        return requested.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requested.add(alias);
        bridge.requestPermissions(this, permissions(alias), call, callbackName);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, intent, call, callbackName);
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (permission.alias().equals(alias)) return permission.strings();
        throw new IllegalArgumentException("Alias non dichiarato: " + alias);
    }
}
