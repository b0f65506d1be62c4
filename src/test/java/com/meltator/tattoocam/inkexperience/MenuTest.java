/*
 * Tests the main menu: its ten buttons, exit on a second Back, its link, share and about buttons,
 * and the prompts counted by launches. Each Phone.menu() call is one launch. The tests rely on
 * every start of the menu calling AppRecommends and AppRater, whose counters start at zero in each
 * test.
 */
package com.meltator.tattoocam.inkexperience;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The same publisher search link that AppRecommends opens.
     */
    static final String MARKET_SEARCH = "market://search?q=pub:%22ExampleStudio%22";

    @Test
    public void startsWithItsButtonsAndExitsOnSecondBack() {
        MenuPrincipal menu = Phone.menu();
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
                R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10};
        for (int id : buttons) {
            // isShown needs the button and all its parents to be visible.
            assertTrue(menu.findViewById(id).isShown());
        }

        menu.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        // The first Back only warns; the menu stays.
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void linksOpenPagesShareAndAbout() {
        MenuPrincipal menu = Phone.menu();

        assertView(click(menu, R.id.btn5), "https://www.facebook.com/ExampleStudio");
        assertView(click(menu, R.id.btn8), MARKET_SEARCH);
        assertView(click(menu, R.id.btn9),
                "https://play.google.com/store/apps/details?id=com.examplestudio.tattoocam");

        Intent chooser = click(menu, R.id.btn7);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(menu.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(menu.getString(R.string.shareLink), send.getStringExtra(Intent.EXTRA_TEXT));

        // About starts no activity; it shows a dialog with the about text.
        assertNull(click(menu, R.id.btn6));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        assertEquals(menu.getString(R.string.about), message.getText().toString());
    }

    @Test
    public void recommendsOnThirdLaunchAndAsksToRateOnFifth() {
        // Launches 1 and 2 show nothing; launch 3 brings the recommendation.
        assertNull(launch());
        assertNull(launch());

        AlertDialog recommend = launch();
        assertNotNull(recommend);
        assertView(press(recommend, AlertDialog.BUTTON_POSITIVE), MARKET_SEARCH);

        // Launch 4 is quiet: recommending needs a count of exactly 3, and rating needs at least 5.
        assertNull(launch());

        AlertDialog rate = launch();
        assertNotNull(rate);
        assertView(press(rate, AlertDialog.BUTTON_POSITIVE),
                "market://details?id=com.meltator.tattoocam.inkexperience");
    }

    @Test
    public void laterAsksAgainAfterFiveMoreLaunches() {
        AlertDialog rate = launchUntilRatePrompt();
        press(rate, AlertDialog.BUTTON_NEUTRAL);

        // Later set the count to 0, so the next four launches count 1 to 4 and only the fifth
        // reaches 5.
        for (int i = 1; i <= 4; i++) {
            assertNull("launch " + i + " after Later", launch());
        }
        assertNotNull(launch());
    }

    @Test
    public void noThanksStopsAskingForGood() {
        AlertDialog rate = launchUntilRatePrompt();
        // No, thanks starts nothing, so press returns null.
        assertNull(press(rate, AlertDialog.BUTTON_NEGATIVE));

        // With the flag set, app_launched returns before counting, so no later launch asks.
        for (int i = 1; i <= 6; i++) {
            assertNull("launch " + i + " after No, thanks", launch());
        }
    }

    /** Launches the menu; returns the dialog this launch showed, or null if none. */
    static AlertDialog launch() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Phone.menu();
        Phone.idle();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // The same object as before means this launch showed no new dialog.
        return after == before ? null : after;
    }

    static AlertDialog launchUntilRatePrompt() {
        // The recommendation shown on the third of these launches is left unanswered.
        for (int i = 1; i <= 4; i++) {
            launch();
        }
        AlertDialog rate = launch();
        assertNotNull(rate);
        return rate;
    }

    /** Clicks the button; returns the intent it started, or null if none. */
    static Intent click(MenuPrincipal menu, int id) {
        menu.findViewById(id).performClick();
        Phone.idle();
        // getNextStartedActivity hands back the next recorded intent and removes it, or null if
        // none was started.
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Presses the dialog button; returns the intent it started, or null if none. */
    static Intent press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Phone.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertView(Intent intent, String uri) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
