/* Stand-in for CameraX (not served here): the wanted frame size. */
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final class Builder {
        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) { return this; }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) { return this; }

        public ResolutionSelector build() { return new ResolutionSelector(); }
    }
}
