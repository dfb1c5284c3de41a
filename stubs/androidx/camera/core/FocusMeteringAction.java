/* Stand-in for CameraX (not served here): a request to focus and meter on a point. */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final class Builder {
        public Builder(MeteringPoint point, int flags) {}

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) { return this; }

        public FocusMeteringAction build() { return new FocusMeteringAction(); }
    }
}
