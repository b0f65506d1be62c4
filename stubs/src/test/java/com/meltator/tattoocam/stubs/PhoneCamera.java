// Stand-in for the phone's camera, a Robolectric shadow of android.hardware.Camera: Robolectric's
// own camera offers no torch and hands the JPEG callback an empty array. This one adds torch to the
// flash modes and, like a phone, delivers a real JPEG of the configured picture size (a plain frame
// made with Bitmap.compress) on the main looper after the preview stops.
package com.meltator.tattoocam.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    /** The colour of every frame the camera sees. */
    public static final int FRAME_COLOR = 0xFFE0AC69;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        String modes = parameters.get("flash-mode-values");
        // Torch is always offered, while a real camera lists it only when the hardware has one.
        if (!modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.set("flash-mode-values", modes + "," + Camera.Parameters.FLASH_MODE_TORCH);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        // A flat frame, not a real capture.
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        stopPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }
}
