// Stand-in for the phone's display surface, a Robolectric shadow of android.view.SurfaceView:
// Robolectric's holder has no Surface and never calls its callbacks. Here, as on a phone, once the
// view is laid out its holder has a Surface and calls surfaceCreated, then surfaceChanged with the
// view's size, again whenever that size changes.
package com.meltator.tattoocam.stubs;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final PhoneHolder holder = new PhoneHolder();
    private Surface surface;
    private int width, height;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // surfaceDestroyed is never called, unlike Android, which calls it when the surface goes
        // away.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (view.getWidth() == 0 || view.getHeight() == 0
                        || (view.getWidth() == width && view.getHeight() == height)) {
                    return;
                }
                width = view.getWidth();
                height = view.getHeight();
                ArrayList<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks());
                if (surface == null) {
                    surface = new Surface(new SurfaceTexture(0));
                    for (SurfaceHolder.Callback callback : callbacks) {
                        callback.surfaceCreated(holder);
                    }
                }
                for (SurfaceHolder.Callback callback : callbacks) {
                    // The format is always RGBA_8888 here, whatever the holder was set to.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
                }
            }
        });
    }

    private class PhoneHolder extends FakeSurfaceHolder {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
