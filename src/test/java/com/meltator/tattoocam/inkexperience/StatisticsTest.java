/*
 * Checks the statistics screen reached through the menu's btn10, which shows the total time and
 * the launch count. Each test drives real activity lifecycles with ActivityControllers made by
 * launch, and sleeps between resume and pause to add a known amount of time. It then opens
 * Statistics and reads its TextViews through text and seconds. What one launch records is still
 * there for the next launch in the same test, which lets the time add up across screens.
 */
package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app times a screen with the real clock (Calendar) from onResume to onPause, so a known
 * amount of time passes by sleeping a little over a second while a screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void showsAndSharesTheTimeAndLaunchesAddedUpAcrossScreens() throws Exception {
        ActivityController<MenuPrincipal> first = launch();
        Statistics none = Phone.open(first.get(), R.id.btn10);
        // With nothing recorded yet, Statistics shows a toast and finishes instead of showing
        // numbers.
        assertEquals("You don't have any statistics", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        // The first menu stays resumed while Statistics opens over it, so this sleep counts for it
        // once pause ends the interval.
        Thread.sleep(1100);
        first.pause().stop();

        ActivityController<MenuPrincipal> menu = launch();
        menu.get().findViewById(R.id.btn2).performClick();
        // Pausing the menu after the btn2 click hands over to MenuTattooDesign, built from the
        // intent that click started, so that screen's resume-to-pause time is added too.
        menu.pause().stop();
        Intent toDesign = shadowOf(menu.get()).getNextStartedActivity();
        ActivityController<MenuTattooDesign> design =
                Robolectric.buildActivity(MenuTattooDesign.class, toDesign).setup();
        Thread.sleep(1100);
        design.pause().stop();
        menu.restart().resume();

        Statistics stats = Phone.open(menu.get(), R.id.btn10);
        String time = text(stats, R.id.statsTime);
        // Two intervals of about 1.1 s each add up to at least 2.2 s, which shows as at least 2
        // whole seconds. Only the two launch() calls count as launches, which gives 2.
        assertTrue(time, seconds(time) >= 2);
        assertEquals("2", text(stats, R.id.statsStartGame));

        stats.findViewById(R.id.statsShare).performClick();
        Intent chooser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds each label, then a colon and a space, then the value, then a
        // newline.
        assertTrue(sent, sent.contains(text(stats, R.id.textView0) + ": " + time + "\n"));
        assertTrue(sent, sent.contains(text(stats, R.id.textView1) + ": 2\n"));
    }

    @Test
    public void addsEveryIntervalOfAScreenButCountsItsLaunchOnce() throws Exception {
        ActivityController<MenuPrincipal> menu = launch();
        Thread.sleep(1100);
        menu.pause();
        // A second pause with no resume between must not add time twice. The two resumed intervals
        // of 1.1 s give at least 2 s, and the resumes add no launch.
        menu.pause();
        menu.resume();
        Thread.sleep(1100);
        menu.pause();
        menu.resume();

        Statistics stats = Phone.open(menu.get(), R.id.btn10);
        String time = text(stats, R.id.statsTime);
        assertTrue(time, seconds(time) >= 2);
        assertEquals("1", text(stats, R.id.statsStartGame));
    }

    @Test
    public void startsOverWhenKeyAndStatsWereWrittenApart() throws Exception {
        launch().pause().stop();
        launch().pause().stop();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File index = new File(dir, "index.dat");
        // Makes stats.dat 6 s newer than index.dat, and the assert fails if the change could not
        // be made. The third launch then finds the two files written apart and starts over, so
        // only it is counted.
        assertTrue(new File(dir, "stats.dat").setLastModified(index.lastModified() + 6000));

        ActivityController<MenuPrincipal> menu = launch();
        menu.pause().resume();

        Statistics stats = Phone.open(menu.get(), R.id.btn10);
        assertEquals("1", text(stats, R.id.statsStartGame));
    }

    private static ActivityController<MenuPrincipal> launch() {
        return Robolectric.buildActivity(MenuPrincipal.class).setup();
    }

    private static String text(Statistics stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    /** Seconds of a time shown as "<h>h:<m>m:<s>s". */
    private static int seconds(String shown) {
        // Each field takes any number of digits: 0h:1m:5s gives 0*3600 + 1*60 + 5 = 65, and text
        // of any other shape fails the assertion.
        Matcher m = Pattern.compile("(\\d+)h:(\\d+)m:(\\d+)s").matcher(shown);
        assertTrue(shown, m.matches());
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Integer.parseInt(m.group(3));
    }
}
