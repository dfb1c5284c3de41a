/* Stand-in for CameraX (not served here): a request to focus and meter on a point. */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    private final MeteringPoint point;
    private final int flags;

    private FocusMeteringAction(MeteringPoint point, int flags) {
        this.point = point;
        this.flags = flags;
    }

    public MeteringPoint getPoint() { return point; }

    public int getFlags() { return flags; }

    public static final class Builder {
        private final MeteringPoint point;
        private final int flags;

        public Builder(MeteringPoint point, int flags) {
            this.point = point;
            this.flags = flags;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) { return this; }

        public FocusMeteringAction build() { return new FocusMeteringAction(point, flags); }
    }
}
