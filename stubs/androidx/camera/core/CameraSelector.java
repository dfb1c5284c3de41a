/* Stand-in for CameraX (not served here): chooses the camera to bind. */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    private final List<CameraFilter> filters;

    private CameraSelector(List<CameraFilter> filters) { this.filters = filters; }

    /** The cameras that pass every filter, in order. */
    public List<CameraInfo> filter(List<CameraInfo> cameras) {
        List<CameraInfo> selected = new ArrayList<>(cameras);
        for (CameraFilter filter : filters) selected = filter.filter(selected);
        return selected;
    }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder addCameraFilter(CameraFilter filter) { filters.add(filter); return this; }

        /** The stand-in cameras have no physical cameras behind them. */
        public Builder setPhysicalCameraId(String id) { return this; }

        public CameraSelector build() { return new CameraSelector(new ArrayList<>(filters)); }
    }
}
