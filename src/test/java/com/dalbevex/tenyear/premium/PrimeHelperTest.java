/*
 * Feeds PrimeHelper's singleton with dashboard JSON built in the server's field layout and checks
 * what it reports: premium status, whether premium was bought, plan, expiry and storage limit. It
 * also checks the storage warning dialog shown after a sync. Each update replaces the state left
 * by the previous one.
 */
package com.dalbevex.tenyear.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalbevex.tenyear.util.PrimeHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** PrimeHelper's rules, read from dashboards as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class PrimeHelperTest {

    /**
     * vip_plan is set only for a bought dashboard and is empty otherwise, so each test chooses
     * plan and bought status with one flag.
     */
    private static JSONObject dashboard(boolean vip, String expire, boolean bought, int limitMb, int usedK) throws Exception {
        return new JSONObject().put("vip", vip).put("vip_expire", expire).put("vip_plan", bought ? "inapp.diary.prime.plan2" : "")
                .put("have_bought", bought).put("storage_limit", limitMb).put("s_used", usedK);
    }

    @Test
    public void premiumStateFollowsTheDashboard() throws Exception {
        PrimeHelper helper = PrimeHelper.getInstance();

        // An expiry far in the future, with vip true, counts as premium that is still in date.
        helper.update(dashboard(true, "2999-01-02 03:04:05", true, 50000, 10));
        assertTrue(helper.isPrimeInDate());
        assertTrue(helper.isHaveBoughtPrime());
        assertEquals("2999-01-02 03:04:05", helper.getExpireDate());
        assertEquals("inapp.diary.prime.plan2", helper.getVipplan());
        assertEquals(50000, helper.getStorageLimit());

        // A cached dashboard whose expiry has passed no longer counts, though it said vip.
        helper.update(dashboard(true, "2001-01-02 03:04:05", true, 50000, 10));
        assertFalse(helper.isPrimeInDate());
        assertTrue(helper.isHaveBoughtPrime());

        // With nothing bought, the storage limit follows the dashboard's lower value.
        helper.update(dashboard(false, "", false, 500, 10));
        assertFalse(helper.isPrimeInDate());
        assertFalse(helper.isHaveBoughtPrime());
        assertEquals(500, helper.getStorageLimit());

        // A null dashboard clears the state: the account is not in date, and the plan becomes null
        // rather than empty.
        helper.update(null);
        assertFalse(helper.isPrimeInDate());
        assertNull(helper.getVipplan());
    }

    @Test
    public void storageCheckAfterSyncWarnsOnlyOverTheLimit() throws Exception {
        // A plain activity is enough to host the warning dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The limit is 500 and s_used is 500000, which is exactly at the limit, so no dialog is
        // shown. At 500001 the warning appears and names 500M.
        PrimeHelper.getInstance().update(dashboard(false, "", false, 500, 500000));
        PrimeHelper.SyncFinishAndStorageCheck(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PrimeHelper.getInstance().update(dashboard(false, "", false, 500, 500001));
        PrimeHelper.SyncFinishAndStorageCheck(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains("500M"));
    }
}
