// Stand-in for CameraX (not usable here): image analysis, fed from a picture file instead of a
// camera. The system property camera.frame names the file; without it the device has no camera,
// and the analyzer gets no frames.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  /** The setting naming the picture file that the camera sees. */
  private static final String FRAME_PROPERTY = "camera.frame";

  private Executor executor;

  private Analyzer analyzer;

  private ImageAnalysis() {
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /**
   * One frame per bind, decoded and analysed on the analyzer's executor, unless the use case was
   * unbound by then.
   */
  @Override
  void onBound() {
    String path = System.getProperty(FRAME_PROPERTY);
    Executor executor = this.executor;
    Analyzer analyzer = this.analyzer;
    if (path == null || analyzer == null) {
      return;
    }
    executor.execute(() -> {
      if (!isBound()) {
        return;
      }
      Bitmap picture = BitmapFactory.decodeFile(path);
      if (picture == null) {
        throw new IllegalArgumentException(FRAME_PROPERTY + ": cannot decode " + path);
      }
      analyzer.analyze(new ImageProxy(new FrameImage(picture), new ImageInfo(0)));
    });
  }

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public static final class Builder {
    public ImageAnalysis build() {
      return new ImageAnalysis();
    }
  }
}
