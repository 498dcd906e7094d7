/*
 * Both tests run FontSelectActivity and FontManager against StandInServer over real network
 * threads. waitFor therefore mixes wall-clock sleeps with advancing the Robolectric main looper,
 * which is where the callbacks are delivered. The first test goes through the picker's list, the
 * premium refusal, a download that sets the default font, and the switch back to the system font.
 * The second test calls FontManager directly. It shows that a failed list load reports null and
 * can be retried, and that every downloadFont call reports exactly once to the callback it was
 * given, in order.
 */
package com.dalbevex.tenyear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.StandInServer;
import com.dalbevex.tenyear.controller.activity.FontSelectActivity;
import com.dalbevex.tenyear.controller.activity.MottoActivity;
import com.dalbevex.tenyear.util.FontManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The font picker against the stand-in server: the list, a download, the choice, and the chosen
 * font in a screen that uses FontManager.DefaultFont.
 */
@RunWith(RobolectricTestRunner.class)
public class FontTest {

    /**
     * Polls for up to 15 seconds of wall time. Each round sleeps 50 ms so background threads can
     * progress, then runs main-looper tasks due within the next 500 ms of shadow time so posted
     * callbacks fire. Once the deadline passes, the assertion fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * MottoActivity needs the name of the Settings key it edits in its intent. Here it uses the
     * first motto.
     */
    static MottoActivity motto() {
        return Robolectric.buildActivity(MottoActivity.class,
                new Intent().putExtra(MottoActivity.KEY_NAME, "KEY_MOTTO1")).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadAndChooseAFont() throws Exception {
        StandInServer.start();
        // The picker saves downloads under external storage, so it is marked mounted before the
        // picker is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FontSelectActivity picker = Robolectric.buildActivity(FontSelectActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.font_list);
        // The list fills asynchronously. More than two rows means the system row plus at least the
        // free and premium fonts used below.
        waitFor(() -> list.getAdapter().getCount() > 2);

        // Row 0 is the system font, row 1 a free font, row 2 a premium one.
        Map<String, String> premium = (Map<String, String>) list.getAdapter().getItem(2);
        assertEquals("1", premium.get("vip"));
        // Without premium, a premium row only raises an alert and leaves the picker open.
        shadowOf(list).performItemClick(2);
        assertEquals(picker.getString(R.string.alert_vip_font),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(picker.isFinishing());

        Map<String, String> free = (Map<String, String>) list.getAdapter().getItem(1);
        // The download lands in the Downloads directory under the app's external files, named by
        // the row's "file" entry. Checking that it is absent first proves the click fetches it.
        File file = new File(picker.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), free.get("file"));
        assertFalse(file.exists());
        shadowOf(list).performItemClick(1);
        // The picker finishes only once the download has completed and the font has been made the
        // default.
        waitFor(picker::isFinishing);
        assertTrue(file.length() > 0);
        assertEquals(free.get("file"), FontManager.GetDefaultFont());
        assertEquals(FontSelectActivity.RESULT_CHANGE_FONT, shadowOf(picker).getResultCode());

        EditText text = motto().findViewById(R.id.diary_template_text);
        assertNotNull(FontManager.DefaultFont(picker));
        // DefaultFont loads the chosen file, and MottoActivity applies that typeface to its text
        // field.
        assertEquals(FontManager.DefaultFont(picker), text.getTypeface());

        // Back to the system font.
        picker = Robolectric.buildActivity(FontSelectActivity.class).setup().get();
        ListView again = picker.findViewById(R.id.font_list);
        waitFor(() -> again.getAdapter().getCount() > 2);
        // Row 0 needs no download, so the picker finishes during the click itself and DefaultFont
        // then returns null.
        shadowOf(again).performItemClick(0);
        assertTrue(picker.isFinishing());
        assertNull(FontManager.DefaultFont(picker));
    }

    @Test
    public void aFailedListIsLoadedAgainAndEachDownloadCallsItsOwnCallbackOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FontSelectActivity activity = Robolectric.buildActivity(FontSelectActivity.class).setup().get();
        FontManager manager = new FontManager(activity);
        List<List<Map<String, String>>> lists = new ArrayList<>();
        // Port 1 on the loopback address refuses the connection. loadFontList then reports null
        // rather than staying silent, and the next call after StandInServer.start() gets a real
        // list.
        System.setProperty("tenyear.server", "http://127.0.0.1:1");
        manager.loadFontList(lists::add);
        waitFor(() -> lists.size() == 1);
        assertNull(lists.get(0));
        StandInServer.start();
        manager.loadFontList(lists::add);
        waitFor(() -> lists.size() == 2);
        List<Map<String, String>> fonts = lists.get(1);
        assertTrue(fonts.size() > 1);

        // Two downloads on one manager, then one of a font already there.
        List<Map<String, String>> done = new ArrayList<>();
        // Each download waits for its own callback before the next starts. The third repeats font
        // 0, which is already on disk and must still report back.
        manager.downloadFont(fonts.get(0), done::add);
        waitFor(() -> done.size() >= 1);
        manager.downloadFont(fonts.get(1), done::add);
        waitFor(() -> done.size() >= 2);
        manager.downloadFont(fonts.get(0), done::add);
        waitFor(() -> done.size() >= 3);
        // Five more seconds of looper time let any late or repeated callback arrive. A callback
        // fired twice would then show up as a fourth element and fail the exact comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(fonts.get(0), fonts.get(1), fonts.get(0)), done);
    }
}
