package com.meltator.tattoocam.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meltator.tattoocam.inkexperience.TattooCam;

import java.util.Collections;
import java.util.List;

/**
 * The free camera's preview. Once its surface is there it sets the largest preview size that fits
 * the surface and the smallest picture size that covers it, starts the preview, and hands the
 * picture size and whether the camera has a torch to TattooCam. With no camera it shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
        // Required for a camera preview before Android 3.0; later versions ignore it.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // The preview size can't change while the preview runs, so it stops here and restarts
            // once the parameters are set.
            mCamera.stopPreview();
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Largest area within the surface: for 800x480, the sizes 1280x720, 800x480 and
                // 640x480 give 800x480. If none fits, the camera keeps its current size.
                if (size.width <= width && size.height <= height
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            // From the largest picture size down, the last one that still covers the surface.
            List<Camera.Size> pictures = parameters.getSupportedPictureSizes();
            // Puts the largest first. Only the two ends are compared, so the list must already be
            // sorted one way.
            if (pictures.get(0).height < pictures.get(pictures.size() - 1).height) {
                Collections.reverse(pictures);
            }
            Camera.Size picture = pictures.get(0);
            for (Camera.Size size : pictures) {
                // For a 640x480 surface, 2048x1536, 1280x960, 640x480 and 320x240 give 640x480. If
                // even the first is too small, it is kept.
                if (size.width < width || size.height < height) {
                    break;
                }
                picture = size;
            }
            parameters.setPictureSize(picture.width, picture.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            mCamera.setParameters(parameters);
            mCamera.startPreview();

            TattooCam.fotoScaleWidth = picture.width;
            TattooCam.fotoScaleHeight = picture.height;
            List<String> flashModes = parameters.getSupportedFlashModes();
            // A null list means the camera has no flash modes at all.
            TattooCam.flashavailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // TattooCam releases the camera in onPause before it removes this view.
    }
}
