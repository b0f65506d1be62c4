package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests do as a user of the phone: start the app, press, touch, follow the screens the
 * app opens, and wait for the main looper.
 */
class Phone {

    /** Runs AsyncTasks at once on the calling thread, and fails on what they throw. */
    static void runTasksAtOnce() {
        // The AsyncTask hands its FutureTask to this executor, which run() below relies on when it
        // casts.
        ShadowPausedAsyncTask.overrideExecutor(Phone::run);
    }

    /** Holds the AsyncTasks that the app starts, for the test to run later. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are only queued here, and none runs until the test passes it to run().
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs an AsyncTask on the calling thread, and fails on what it throws. */
    static void run(Runnable task) {
        // FutureTask.run() keeps a thrown exception rather than throwing it, so get() is what
        // brings the failure up to the test.
        FutureTask<?> future = (FutureTask<?>) task;
        future.run();
        try {
            future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setup() takes the menu through create, start and resume, and makes it visible.
     */
    static MenuPrincipal menu() {
        return Robolectric.buildActivity(MenuPrincipal.class).setup().get();
    }

    /** Clicks the view and builds the activity the click started, or returns null if none. */
    static <T extends Activity> T open(Activity from, int id) {
        from.findViewById(id).performClick();
        // The click may post work to the main looper, so idling runs it before the started intent
        // is read.
        idle();
        return follow(from);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        // The intent is taken off the queue, so each call follows a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a wrong T fails only where the caller uses the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs only the posts already due; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int millis) {
        // Moves the looper's clock forward and runs the delayed posts that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap on the view: down and up at (x, y) in its own coordinates. */
    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one time, so the pair reads as a tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** On a screen with the design strip: opens the categories, the first one (aztec), and picks its fifth design. */
    static void pickFifthAztecDesign(Activity screen) {
        screen.findViewById(R.id.button1).performClick();
        LinearLayout strip = screen.findViewById(R.id.linearLayout);
        // 7 categories, then 30 designs once the first category is opened.
        assertEquals(7, strip.getChildCount());
        strip.getChildAt(0).performClick();
        idle();
        assertEquals(30, strip.getChildCount());
        strip.getChildAt(4).performClick();
        idle();
    }

    /** What the view paints, at its size. */
    static Bitmap drawn(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** Writes a picture of one colour to the file, making its folder. */
    static File writePicture(File file, int width, int height, int color, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to JPEG; PNG ignores it.
            picture.compress(format, 90, out);
        }
        return file;
    }

    static File photoDir() {
        return new File(Environment.getExternalStorageDirectory(), "Tattoo Cam");
    }
}
