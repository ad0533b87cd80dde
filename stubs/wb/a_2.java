// Stand-in for ML Kit's barcode scanner (ML Kit's decoding is native and cannot load on the JVM):
// ZXing decodes the frame's luma instead.
package wb;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class a_2 {
  /** ML Kit's format flag of QR codes. */
  private static final int FORMAT_QR_CODE = 256;

  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

  a_2(b_2 options) {
    // Without a restriction ZXing tries every format it knows.
    if (options.formats == FORMAT_QR_CODE) {
      hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    }
  }

  /**
   * Decodes on the calling thread, so the task is complete when returned. It holds at most one
   * code, and none when no code is found; it fails when the frame cannot be read.
   */
  public Task<List<d_2>> l0(bc.a_2 inputImage) {
    try {
      Image image = inputImage.getMediaImage();
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(lumaOf(image)));
      Result result = new MultiFormatReader().decode(bitmap, hints);
      return Tasks.forResult(Collections.singletonList(new d_2(result.getText())));
    } catch (NotFoundException e) {
      return Tasks.forResult(Collections.emptyList());
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  /** Plane 0 holds the luma; its rows may be padded past the width, and its pixels spaced. */
  private static PlanarYUVLuminanceSource lumaOf(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer buffer = plane.getBuffer();
    int rowStride = plane.getRowStride();
    int pixelStride = plane.getPixelStride();
    byte[] luma = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        luma[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
      }
    }
    return new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
  }
}
