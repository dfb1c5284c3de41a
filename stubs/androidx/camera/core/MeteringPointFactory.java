/* Stand-in for CameraX (not served here): makes metering points. */
package androidx.camera.core;

public class MeteringPointFactory {
    public MeteringPoint createPoint(float x, float y) { return new MeteringPoint(); }
}
