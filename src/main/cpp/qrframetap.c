/*
 * qrframetap: the native half of QrFrameScanner's detector frame source.
 *
 * Copies the centre region of interest of a camera frame's Y plane into the scanner's direct NV21
 * buffer, keeping every step-th pixel of every step-th row.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/*
 * yuvFrameBuffer: address of the frame in native memory, its Y plane first (frameW x frameH, row
 * stride frameW). The region (originX, originY, cropW x cropH) is copied into dstNv21 as a
 * (cropW / step) x (cropH / step) luma plane, both sides rounded down to even as the caller does.
 * Returns the number of Y bytes written, or -1 when the arguments do not describe a region inside the
 * frame or the destination is too small.
 */
JNIEXPORT jint JNICALL
Java_com_evvalia_LivePushBridge_QrFrameScanner_nativeCopyLumaRoi(
    JNIEnv *env, jclass clazz, jlong yuvFrameBuffer, jint frameW, jint frameH, jobject dstNv21,
    jint originX, jint originY, jint cropW, jint cropH, jint step) {
  (void) clazz;
  const uint8_t *src = (const uint8_t *) (intptr_t) yuvFrameBuffer;
  if (src == NULL || dstNv21 == NULL || step < 1 || frameW <= 0 || frameH <= 0
      || originX < 0 || originY < 0 || cropW <= 0 || cropH <= 0
      || (jlong) originX + cropW > frameW || (jlong) originY + cropH > frameH) {
    return -1;
  }
  uint8_t *dst = (uint8_t *) (*env)->GetDirectBufferAddress(env, dstNv21);
  jlong capacity = (*env)->GetDirectBufferCapacity(env, dstNv21);
  const jint dstW = (cropW / step) & ~1;
  const jint dstH = (cropH / step) & ~1;
  if (dst == NULL || dstW <= 0 || dstH <= 0 || capacity < (jlong) dstW * dstH) {
    return -1;
  }
  for (jint y = 0; y < dstH; y++) {
    const uint8_t *row = src + (size_t) (originY + y * step) * frameW + originX;
    uint8_t *out = dst + (size_t) y * dstW;
    if (step == 1) {
      memcpy(out, row, (size_t) dstW);
    } else {
      for (jint x = 0; x < dstW; x++) out[x] = row[(size_t) x * step];
    }
  }
  return dstW * dstH;
}
