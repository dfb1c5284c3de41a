/* Stand-in for CameraX (not served here): the view that shows the camera's picture and reports when it streams. */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    public enum StreamState { IDLE, STREAMING }

    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory();

    public PreviewView(Context context) { super(context); }

    /** The stand-in draws no picture, so the scale type changes nothing. */
    public void setScaleType(ScaleType type) {}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return streaming -> post(() -> streamState.setValue(streaming ? StreamState.STREAMING : StreamState.IDLE));
    }

    public LiveData<StreamState> getPreviewStreamState() { return streamState; }

    public MeteringPointFactory getMeteringPointFactory() { return meteringPointFactory; }
}
