/* Stand-in for Capacitor's JSArray (Capacitor is not served in a form that links here). */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
