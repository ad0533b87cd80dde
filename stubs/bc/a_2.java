// Stand-in for ML Kit's input image (ML Kit's barcode decoding is native and cannot load on the
// JVM): holds a camera frame for the stand-in scanner wb.a_2.
package bc;

import android.media.Image;

public final class a_2 {
  private final Image image;

  private a_2(Image image) {
    this.image = image;
  }

  /** The rotation is dropped, since ZXing finds QR codes in any orientation. */
  public static a_2 a(Image image, int rotation) {
    return new a_2(image);
  }

  /** For the stand-in scanner, not ML Kit API: the frame as given. */
  public Image getMediaImage() {
    return image;
  }
}
