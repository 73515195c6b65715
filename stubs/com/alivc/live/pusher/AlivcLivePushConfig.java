// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here).
package com.alivc.live.pusher;

public class AlivcLivePushConfig {
  private AlivcResolutionEnum resolution = AlivcResolutionEnum.RESOLUTION_540P;
  private AlivcFpsEnum fps = AlivcFpsEnum.FPS_20;
  private AlivcPreviewOrientationEnum previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
  private AlivcLivePushCameraTypeEnum cameraType = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;

  public void setResolution(AlivcResolutionEnum resolution) { this.resolution = resolution; }
  public void setFps(AlivcFpsEnum fps) { this.fps = fps; }
  public void setPreviewOrientation(AlivcPreviewOrientationEnum o) { previewOrientation = o; }
  public void setCameraType(AlivcLivePushCameraTypeEnum cameraType) { this.cameraType = cameraType; }
  public AlivcLivePushCameraTypeEnum getCameraType() { return cameraType; }
}
