/* Stand-in for CameraX (not served here): the use case that hands frames to an analyzer. */
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Hands a frame to the analyzer on its executor; false when no analyzer is set. */
    public synchronized boolean deliver(ImageProxy image) {
        if (analyzer == null) return false;
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(image));
        return true;
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector selector) { return this; }

        public Builder setBackpressureStrategy(int strategy) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
