/*
 * Stand-in for the camera device's characteristics: Robolectric's carry no capabilities, so
 * Android cannot tell their physical cameras. This Robolectric shadow answers as a device whose
 * cameras have no physical cameras behind them. Registered in robolectric.properties.
 */
package shadows;

import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Collections;
import java.util.Set;

@Implements(CameraCharacteristics.class)
public class ShadowSingleCameraCharacteristics extends ShadowCameraCharacteristics {
    @Implementation
    protected Set<String> getPhysicalCameraIds() { return Collections.emptySet(); }
}
