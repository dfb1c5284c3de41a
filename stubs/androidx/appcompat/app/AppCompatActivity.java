/*
 * Stand-in for AppCompat's AppCompatActivity: the real one needs appcompat's resources, which
 * Debian's aapt cannot link (they use Android 12 attributes), and its AAR graph does not resolve in
 * Maven. It keeps the real lifecycle of androidx.core's ComponentActivity.
 */
package androidx.appcompat.app;

import androidx.core.app.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {}
