// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here).
package com.alivc.live.pusher;

public enum AlivcLivePushCameraTypeEnum { CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT }
