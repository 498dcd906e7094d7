/*
 * The lock screens are built from the intent their host really started (openStarted), then driven
 * by drawing strokes (draw) and reading the prompt line (info). A pattern is stored as its dot ids
 * in drawing order, so RIGHT is saved as "0124" and OTHER as "6784". The first test uses the
 * background flag of DiaryApplication: after a stop and restart, the resumed screen opens the
 * validate screen. The second test needs a cloud token, which signOut clears after every test.
 * Results from lock screens are fed back to the host by hand with receiveResult, because
 * Robolectric does not link the two activities.
 */
package com.dalbevex.tenyear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.MottoActivity;
import com.dalbevex.tenyear.controller.activity.NewSettingsActivity;
import com.dalbevex.tenyear.controller.activity.lock.CancelLockActivity;
import com.dalbevex.tenyear.controller.activity.lock.ChangeLockActivity;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.activity.lock.SetLockActivity;
import com.dalbevex.tenyear.controller.activity.lock.ValidateLockActivity;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The pattern lock as a user meets it: the lock after a return from the background, and setting,
 * cancelling and changing the pattern from the settings tab. Patterns are drawn on the lock
 * screen's PatternLockView with touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /** Top row left to right, then the centre: dots 0, 1, 2, 4. */
    private static final int[] RIGHT = {0, 1, 2, 4};
    /**
     * Bottom row left to right, then the centre.
     */
    private static final int[] OTHER = {6, 7, 8, 4};

    /**
     * RijiCloudConnect is a singleton, so the token set in the settings test is cleared here to
     * keep later tests signed out.
     */
    @After
    public void signOut() {
        RijiCloudConnect.getInstance().updateAccessToken(null, null);
    }

    /**
     * Runs the main-looper tasks that the lock screens post after a stroke, so the prompt, the
     * result and finish are in place before the assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the dots (id = row * 3 + column) in one stroke, touching each dot's centre. */
    static void draw(Activity lockScreen, int... dots) {
        PatternLockView view = lockScreen.findViewById(R.id.lock);
        // A view that was never laid out has zero width, which would put every dot at the origin.
        // The view is forced to 600 × 600 instead, giving 200-pixel cells with no margin.
        if (view.getWidth() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
            view.measure(spec, spec);
            view.layout(0, 0, 600, 600);
        }
        // The 3 × 3 grid is square and centred in the view. Each cell is a third of the shorter
        // side, and the spare space is split evenly to the left or top.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2f;
        float top = (view.getHeight() - cell * 3) / 2f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Column is id mod 3 and row is id div 3. For example, dot 4 in a 600-pixel view sits
            // at x = 1.5 × 200 = 300 and y = 300.
            float x = left + (dots[i] % 3 + 0.5f) * cell;
            float y = top + (dots[i] / 3 + 0.5f) * cell;
            // All events share one down time and are 10 ms apart. The ACTION_UP 5 ms after the
            // last point ends the stroke, and that is what makes the view hand over the pattern.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    static String info(Activity lockScreen) {
        return ((TextView) lockScreen.findViewById(R.id.info_text)).getText().toString();
    }

    /** Builds the lock screen that the given screen started, as Android would. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type, int requestCode) {
        // Takes the next intent started for a result, so it must be called right after the click
        // that started the lock screen. It checks both the class and the request code before
        // building the screen.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void lockAfterReturnFromBackgroundOpensOnlyWithTheRightPattern() {
        // "0124" is the stored form of RIGHT.
        Settings.setLockPattern("0124");
        DiaryApplication.setBackground(false);
        ActivityController<MottoActivity> screen = Robolectric.buildActivity(MottoActivity.class,
                new Intent().putExtra(MottoActivity.KEY_NAME, "KEY_MOTTO1")).setup();
        // While the app is in the foreground, opening a screen starts no lock.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Home: the last started screen stops, the app counts as in the background.
        screen.pause().stop();
        assertTrue(DiaryApplication.isBackground());
        // On resume, the screen sees the background flag, starts the validate screen and clears
        // the flag.
        screen.restart().start().resume();
        ValidateLockActivity lock = openStarted(screen.get(), ValidateLockActivity.class, LockActivity.VALIDATE_PATTERN);
        assertFalse(DiaryApplication.isBackground());

        // Back does not close the validate screen, so the lock cannot be skipped that way.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        // Fewer than four dots are rejected with their own prompt before any comparison.
        draw(lock, 0, 1, 2);
        assertEquals(lock.getString(R.string.at_least_four_points), info(lock));
        draw(lock, OTHER);
        assertEquals(lock.getString(R.string.lock_pattern_error), info(lock));
        assertFalse(lock.isFinishing());
        draw(lock, RIGHT);
        assertTrue(lock.isFinishing());
        assertEquals(LockActivity.PATTERN_SUCCEED, shadowOf(lock).getResultCode());
    }

    @Test
    public void setCancelAndChangeFromTheSettingsTab() {
        DiaryApplication.setBackground(false);
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        NewSettingsActivity settings = controller.get();
        Switch lockSwitch = settings.findViewById(R.id.setting_value_password);
        View change = settings.findViewById(R.id.cell_change_password);
        // The change row is hidden while no pattern is stored.
        assertEquals(View.GONE, change.getVisibility());

        // Without a cloud account the switch asks for one and stays off.
        lockSwitch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.set_account_for_lockpattern), shadowOf(dialog).getMessage().toString());
        assertFalse(lockSwitch.isChecked());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Set: drawn twice; a second drawing that differs is refused.
        RijiCloudConnect.getInstance().updateAccessToken("token", "refresh");
        lockSwitch.performClick();
        SetLockActivity set = openStarted(settings, SetLockActivity.class, LockActivity.SET_PATTERN);
        draw(set, RIGHT);
        assertEquals(set.getString(R.string.draw_pattern_again), info(set));
        assertEquals(set.getString(R.string.reset_pattern), ((TextView) set.findViewById(R.id.cancel_text)).getText().toString());
        // A mismatch stores nothing and keeps the first drawing as the one to repeat, so drawing
        // RIGHT once more completes the set.
        draw(set, OTHER);
        assertEquals(set.getString(R.string.pattern_not_match), info(set));
        assertNull(Settings.getLockPattern());
        draw(set, RIGHT);
        assertEquals("0124", Settings.getLockPattern());
        assertEquals(LockActivity.PATTERN_SUCCEED, shadowOf(set).getResultCode());
        // The result goes to the host's onActivityResult. Pausing and resuming then refreshes the
        // switch and the change row from Settings.
        shadowOf(settings).receiveResult(new Intent(settings, SetLockActivity.class), LockActivity.PATTERN_SUCCEED, null);
        controller.pause().resume();
        assertTrue(lockSwitch.isChecked());
        assertEquals(View.VISIBLE, change.getVisibility());

        // Change: the old pattern first, then the new one twice.
        change.performClick();
        ChangeLockActivity changeLock = openStarted(settings, ChangeLockActivity.class, LockActivity.CHANGE_PATTERN);
        assertEquals(changeLock.getString(R.string.draw_old_pattern), info(changeLock));
        // A wrong old pattern keeps the screen on the first step.
        draw(changeLock, OTHER);
        assertEquals(changeLock.getString(R.string.lock_pattern_error), info(changeLock));
        draw(changeLock, RIGHT);
        assertEquals(changeLock.getString(R.string.draw_pattern), info(changeLock));
        // The new pattern drawn twice is saved at once, and the change screen closes without the
        // host doing anything.
        draw(changeLock, OTHER);
        draw(changeLock, OTHER);
        assertEquals("6784", Settings.getLockPattern());
        assertTrue(changeLock.isFinishing());

        // Cancel: the stored pattern must be drawn; the host then removes it.
        lockSwitch.performClick();
        CancelLockActivity cancel = openStarted(settings, CancelLockActivity.class, LockActivity.CANCEL_PATTERN);
        // RIGHT is no longer the stored pattern after the change, so it is refused.
        draw(cancel, RIGHT);
        assertEquals(cancel.getString(R.string.lock_pattern_error), info(cancel));
        draw(cancel, OTHER);
        assertEquals(LockActivity.PATTERN_SUCCEED, shadowOf(cancel).getResultCode());
        // On PATTERN_SUCCEED from the cancel screen, the host deletes the pattern, unchecks the
        // switch and hides the change row.
        shadowOf(settings).receiveResult(new Intent(settings, CancelLockActivity.class), LockActivity.PATTERN_SUCCEED, null);
        assertNull(Settings.getLockPattern());
        assertFalse(lockSwitch.isChecked());
        assertEquals(View.GONE, change.getVisibility());
    }
}
