// Stand-in for CameraX (not usable here): the camera preview. With no camera picture to show, it
// draws nothing.
package androidx.camera.core;

public final class Preview extends UseCase {
  private Preview() {
  }

  /** Ignored: nothing is drawn on the provider's surface. */
  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
  }

  /** Where a preview would draw. */
  public interface SurfaceProvider {
  }

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
