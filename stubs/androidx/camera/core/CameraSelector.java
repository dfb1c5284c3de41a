/* Stand-in for CameraX (not served here): chooses the camera to bind. */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    private final List<CameraFilter> filters;
    private final String physicalCameraId;

    private CameraSelector(List<CameraFilter> filters, String physicalCameraId) {
        this.filters = filters;
        this.physicalCameraId = physicalCameraId;
    }

    /** The cameras that pass every filter, in order. */
    public List<CameraInfo> filter(List<CameraInfo> cameras) {
        List<CameraInfo> selected = new ArrayList<>(cameras);
        for (CameraFilter filter : filters) selected = filter.filter(selected);
        return selected;
    }

    public String getPhysicalCameraId() { return physicalCameraId; }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();
        private String physicalCameraId;

        public Builder addCameraFilter(CameraFilter filter) { filters.add(filter); return this; }

        public Builder setPhysicalCameraId(String id) { physicalCameraId = id; return this; }

        public CameraSelector build() { return new CameraSelector(new ArrayList<>(filters), physicalCameraId); }
    }
}
