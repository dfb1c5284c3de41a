/* Stand-in for CameraX (not served here): the wanted resolution and its fallback. */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {}
}
