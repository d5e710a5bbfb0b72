/*
 * Tests the update banner on the language screen and UpdateCheck's version ordering. Each launch
 * first puts a release answer in the "release" system property, then waits for the asynchronous
 * check before it asserts anything. For a newer tag, the X key and a tap on the drawn banner must
 * each start a view intent for the release page. A release the test treats as current, or an empty
 * answer, must leave no banner.
 */
package com.dalvavo.port;

import static com.dalvavo.port.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String URL = "https://example.org/releases/v0.1.0";

    @Before
    public void fresh() throws Exception {
        // Each test starts from a reset state with a ROM file in place, so the activity can get
        // past its ROM prompt to the language screen.
        reset();
        write("rom.nds", rom("AMCP"));
    }

    @Test
    public void newerReleaseShowsTheBannerWhichOpensTheReleasePage() throws Exception {
        System.setProperty("release", "{\"tag_name\": \"v0.1.0\", \"html_url\": \"" + URL + "\"}");
        MainActivity activity = launch().get();
        LanguageScreen screen = get(activity, "mLanguageScreen");
        // The check finishes after launch, so the test polls up to 5000 ms for the update text to
        // appear before it presses anything.
        assertTrue(until(() -> get(screen, "mUpdateText") != null, 5000));
        key(activity, KeyEvent.KEYCODE_BUTTON_X);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
        View view = screen.view();
        // Drawing lays out the banner, so mUpdateBar has bounds whose centre can be tapped.
        draw(view);
        RectF banner = get(view, "mUpdateBar");
        tap(view, banner.centerX(), banner.centerY());
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());
        // Neither the key nor the tap may choose a language: the engine's last language is still
        // 0.
        assertEquals(0, ShadowNative.language);
    }

    @Test
    public void sameReleaseOrNoAnswerShowsNoBanner() throws Exception {
        // Two cases: a tag the test treats as the running release, and an empty answer with no
        // release at all.
        for (String release : new String[] {"{\"tag_name\": \"0.0.12\", \"html_url\": \"" + URL + "\"}", ""}) {
            reset();
            System.setProperty("release", release);
            MainActivity activity = launch().get();
            // A missing banner cannot be waited for, so the test waits on the static sDone flag.
            // Without it, assertNull could pass before the check had finished.
            assertTrue(until(() -> Phone.<Boolean>get(UpdateCheck.class, "sDone"), 5000));
            assertNull(get(get(activity, "mLanguageScreen"), "mUpdateText"));
        }
    }

    @Test
    public void versionRules() {
        // A leading "v" is ignored and parts compare as numbers, so 10 beats 9 rather than sorting
        // as text.
        assertTrue(UpdateCheck.newer("v1.10", "1.9"));
        assertFalse(UpdateCheck.newer("1.9", "v1.10"));
        // A trailing ".0" does not make a version newer, and a "-dev" suffix makes it neither
        // newer nor older than the plain version.
        assertFalse(UpdateCheck.newer("1.2", "1.2.0"));
        assertFalse(UpdateCheck.newer("0.0.12-dev", "0.0.12"));
        assertFalse(UpdateCheck.newer("0.0.12", "0.0.12-dev"));
        // The second part decides here: 1 is greater than 0, whatever the third parts are.
        assertTrue(UpdateCheck.newer("0.1.0", "0.0.12"));
    }
}
