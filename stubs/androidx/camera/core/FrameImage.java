// Stand-in for CameraX (not usable here): a camera frame made from a picture, in the YUV_420_888
// layout: the picture's luma (Y) in plane 0, and neutral chroma (U, V) at half size in planes 1
// and 2, so the colours are dropped.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class FrameImage extends Image {
  private final int width;

  private final int height;

  private final long timestamp = System.nanoTime();

  private final Plane[] planes;

  FrameImage(Bitmap picture) {
    width = picture.getWidth();
    height = picture.getHeight();
    int[] argb = new int[width * height];
    picture.getPixels(argb, 0, width, 0, 0, width, height);
    byte[] luma = new byte[width * height];
    for (int i = 0; i < argb.length; i++) {
      int alpha = argb[i] >>> 24;
      int red = (argb[i] >> 16) & 0xFF;
      int green = (argb[i] >> 8) & 0xFF;
      int blue = argb[i] & 0xFF;
      // Full-range BT.601 luma, as a camera would see the picture laid on white paper.
      int y = (77 * red + 150 * green + 29 * blue + 128) >> 8;
      luma[i] = (byte) ((y * alpha + 255 * (255 - alpha)) / 255);
    }
    int chromaWidth = (width + 1) / 2;
    byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
    Arrays.fill(chroma, (byte) 128);
    planes = new Plane[] {
        new FramePlane(luma, width), new FramePlane(chroma.clone(), chromaWidth),
        new FramePlane(chroma, chromaWidth)};
    mIsImageValid = true;
  }

  @Override
  public int getFormat() {
    throwISEIfImageIsInvalid();
    return ImageFormat.YUV_420_888;
  }

  @Override
  public int getWidth() {
    throwISEIfImageIsInvalid();
    return width;
  }

  @Override
  public int getHeight() {
    throwISEIfImageIsInvalid();
    return height;
  }

  @Override
  public long getTimestamp() {
    throwISEIfImageIsInvalid();
    return timestamp;
  }

  @Override
  public int getTransform() {
    return 0;
  }

  @Override
  public int getScalingMode() {
    return 0;
  }

  @Override
  public Plane[] getPlanes() {
    throwISEIfImageIsInvalid();
    return planes.clone();
  }

  @Override
  public void close() {
    mIsImageValid = false;
  }

  /** Tightly packed rows: the row stride is the plane's width, and the pixel stride 1. */
  private static final class FramePlane extends Plane {
    private final ByteBuffer buffer;

    private final int rowStride;

    FramePlane(byte[] bytes, int rowStride) {
      this.buffer = ByteBuffer.wrap(bytes);
      this.rowStride = rowStride;
    }

    @Override
    public int getRowStride() {
      return rowStride;
    }

    @Override
    public int getPixelStride() {
      return 1;
    }

    @Override
    public ByteBuffer getBuffer() {
      return buffer;
    }
  }
}
