// Stand-in for CameraX (not usable here): a frame handed to an analyzer, which closes it when done.
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy {
  private final Image image;

  private final ImageInfo imageInfo;

  ImageProxy(Image image, ImageInfo imageInfo) {
    this.image = image;
    this.imageInfo = imageInfo;
  }

  public Image getImage() {
    return image;
  }

  public ImageInfo getImageInfo() {
    return imageInfo;
  }

  public void close() {
    image.close();
  }
}
