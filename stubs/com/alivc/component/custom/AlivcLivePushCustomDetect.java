// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here): the
// hook its detector thread calls with each camera frame (texture id, size, rotation, format and the
// address of the frame's YUV bytes in native memory).
package com.alivc.component.custom;

public interface AlivcLivePushCustomDetect {
  void customDetectCreate();

  long customDetectProcess(long texture, int width, int height, int rotation, int format, long yuvFrameBuffer);

  void customDetectDestroy();
}
