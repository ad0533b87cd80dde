// Stand-in for CameraX (not usable here): what is known about a frame besides its pixels.
package androidx.camera.core;

public final class ImageInfo {
  private final int rotationDegrees;

  ImageInfo(int rotationDegrees) {
    this.rotationDegrees = rotationDegrees;
  }

  /** How far clockwise the frame must turn to be upright. */
  public int getRotationDegrees() {
    return rotationDegrees;
  }
}
