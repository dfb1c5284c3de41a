/* Stand-in for Capacitor's PermissionState (Capacitor is not served in a form that links here). */
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED, PROMPT }
