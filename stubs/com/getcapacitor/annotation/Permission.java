/* Stand-in for Capacitor's permission alias annotation (Capacitor is not served in a form that links here). */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();
    String[] strings();
}
