// Stand-in for ML Kit (served only as an Android AAR, its decoder native Android code): an image to
// scan, from a Bitmap or from an NV21 buffer, whose Y plane is the luminance the scanner reads. QR codes read
// at any rotation, so the rotation is not kept.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class InputImage {
  public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

  private final Bitmap bitmap;
  private final byte[] luma;
  private final int width;
  private final int height;

  private InputImage(Bitmap bitmap, byte[] luma, int width, int height) {
    this.bitmap = bitmap;
    this.luma = luma;
    this.width = width;
    this.height = height;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
  }

  public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
    // Only NV21 is accepted here; ML Kit also takes YV12.
    if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("unsupported format " + format);
    byte[] luma = new byte[width * height];
    buffer.duplicate().get(luma);
    return new InputImage(null, luma, width, height);
  }

  public Bitmap getBitmapInternal() { return bitmap; }
  public byte[] getLuma() { return luma; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
}
