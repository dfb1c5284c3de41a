/* Stand-in for CameraX (not served here): a point to focus and meter on; the stand-in cameras have a fixed focus. */
package androidx.camera.core;

public final class MeteringPoint {}
