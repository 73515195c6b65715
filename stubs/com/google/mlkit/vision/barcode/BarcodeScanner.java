// Stand-in for ML Kit's barcode scanner (served only as an Android AAR, its decoder native Android code
// that cannot load on the JVM): hands decoding to ZXing and reports the QR codes found, each with its
// raw value and bounding box.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BarcodeScanner implements Closeable {
  private static final Map<DecodeHintType, ?> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

  private final boolean qr;
  private volatile boolean closed;

  BarcodeScanner(BarcodeScannerOptions options) {
    boolean wantsQr = false;
    for (int f : options.formats) wantsQr |= f == Barcode.FORMAT_QR_CODE;
    qr = wantsQr;
  }

  public Task<List<Barcode>> process(InputImage image) {
    CompletableFuture<List<Barcode>> result = new CompletableFuture<>();
    if (closed) {
      result.completeExceptionally(new IllegalStateException("scanner closed"));
    } else {
      // Done synchronously, unlike ML Kit's asynchronous task; only QR codes are read, so a
      // scanner without the QR format always finds nothing.
      result.complete(qr ? decode(image) : Collections.emptyList());
    }
    return new Task<>(result);
  }

  @Override
  public void close() {
    closed = true;
  }

  private static List<Barcode> decode(InputImage image) {
    LuminanceSource source;
    int w = image.getWidth();
    int h = image.getHeight();
    if (image.getLuma() != null) {
      source = new PlanarYUVLuminanceSource(image.getLuma(), w, h, 0, 0, w, h, false);
    } else {
      int[] argb = new int[w * h];
      Bitmap bitmap = image.getBitmapInternal();
      bitmap.getPixels(argb, 0, w, 0, 0, w, h);
      source = new RGBLuminanceSource(w, h, argb);
    }
    List<Barcode> found = new ArrayList<>();
    try {
      Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
      for (Result r : results) found.add(new Barcode(r.getText(), box(r.getResultPoints())));
    } catch (NotFoundException e) {
      // No QR code in the image.
    }
    return found;
  }

  /**
   * The box spans ZXing's result points, the finder pattern centres, so it falls inside the code's
   * edges, which ML Kit's box covers.
   */
  private static Rect box(ResultPoint[] points) {
    if (points == null || points.length == 0) return null;
    float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
    for (ResultPoint p : points) {
      l = Math.min(l, p.getX());
      t = Math.min(t, p.getY());
      r = Math.max(r, p.getX());
      b = Math.max(b, p.getY());
    }
    return new Rect(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
  }
}
