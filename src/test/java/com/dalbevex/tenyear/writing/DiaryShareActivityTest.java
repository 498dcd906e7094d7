/*
 * Builds a DayObject with one copied-in photo and some text, then passes it to DiaryShareActivity
 * as the "diary" extra. The first test hides the text through its delete confirmation, saves the
 * shown layout as a PNG into MediaStore, and opens the share chooser. The second test checks that
 * a large photo is decoded down close to the row width. After each click the main looper is idled,
 * so posted work and dialogs settle before the assertions read them.
 */
package com.dalbevex.tenyear.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.activity.DiaryShareActivity;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.model.objects.DayObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A started DiaryShareActivity shows the day, hides an item, saves its PNG and shares. */
@RunWith(RobolectricTestRunner.class)
public class DiaryShareActivityTest {

    /**
     * Robolectric's application, used for the cache directory, the content resolver and the check
     * on started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hidesTextSavesPngAndShares() throws Exception {
        // A fixed past day, so the photo path and the asset lookup never depend on the clock.
        DateObject date = new DateObject(2005, 8, 9);
        PhotoDataManager photos = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        // A small red JPEG in the cache directory is the device photo that saveDevicePhotoToPath
        // copies into the managed path.
        File src = new File(app.getCacheDir(), "share.jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(src)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String path = photos.getNewPhotoPathForYMD(date.year, date.month, date.day, "jpg");
        // A non-null result is the test's only check that the copy into the managed path
        // succeeded.
        assertNotNull(photos.saveDevicePhotoToPath(app, Uri.fromFile(src), 0, path, 0));
        DayObject day = new DayObject(date);
        day.content = "A day to share.";
        day.assets = new ArrayList<DiaryAsset>(photos.getAssets(date.year, date.month, date.day));

        Intent intent = new Intent(app, DiaryShareActivity.class);
        // The activity reads the day back from this extra, which putExtra accepts only because
        // DayObject is Serializable or Parcelable.
        intent.putExtra("diary", day);
        // setup runs create, start and resume; visible() also makes the window visible, which the
        // later button search through the decor view relies on.
        DiaryShareActivity a = Robolectric.buildActivity(DiaryShareActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = a.findViewById(R.id.container);
        // title, text, one photo row, footer
        assertEquals(4, container.getChildCount());
        assertEquals("A day to share.", ((TextView) a.findViewById(R.id.content)).getText().toString());

        button(a, R.string.edit).performClick();
        a.findViewById(R.id.deltext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In this dialog the negative button confirms the hiding, as the GONE check right after it
        // shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());

        // The next MediaStore row gets the id after a probe's; its bytes are caught there (the fake
        // media store's own files need a JVM flag under Robolectric).
        ContentResolver resolver = app.getContentResolver();
        ContentValues probe = new ContentValues();
        probe.put(MediaStore.Images.Media.DISPLAY_NAME, "probe.png");
        // The probe insert shows the current row id, and the URI for the next id is made by
        // swapping the last path segment, so .../media/7 becomes .../media/8.
        Uri probeUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, probe);
        Uri next = Uri.parse(probeUri.toString().substring(0, probeUri.toString().lastIndexOf('/') + 1)
                + (ContentUris.parseId(probeUri) + 1));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any output stream the activity opens on that URI writes into this buffer instead.
        shadowOf(resolver).registerOutputStream(next, png);

        button(a, R.string.activity_diary_share_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.save_photo_success), ShadowToast.getTextOfLatestToast());
        // Bytes 1 to 3 of every PNG signature spell "PNG", so this checks the format without
        // decoding the image.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, "US-ASCII"));
        try (Cursor c = resolver.query(next, new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            // The display name must be a four-digit year, two-digit month and day, then
            // hour_minute_second, ending in .png.
            assertTrue(c.getString(0), c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.png"));
            assertTrue(c.getString(1), c.getString(1).startsWith("Pictures/" + app.getString(R.string.app_name)));
        }

        button(a, R.string.share).performClick();
        // Share starts a chooser that wraps the send intent, and the send intent's subject must
        // equal the title view's text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(((TextView) a.findViewById(R.id.title)).getText().toString(), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Native graphics make the JPEG really encode and decode, so the decoded bitmap has real
     * dimensions to check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraSizedPhotoIsDecodedAtTheRowsSize() throws Exception {
        DateObject date = new DateObject(2005, 8, 10);
        PhotoDataManager photos = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        String path = photos.getNewPhotoPathForYMD(date.year, date.month, date.day, "jpg");
        // Here the file is written straight to the managed path, so the directory has to exist
        // first and the asset is registered by hand with addAsset.
        assertTrue(photos.createPhotoDir(path));
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(photos.addAsset(path, 0));
        DayObject day = new DayObject(date);
        day.assets = new ArrayList<DiaryAsset>(photos.getAssets(date.year, date.month, date.day));
        DiaryShareActivity a = Robolectric.buildActivity(DiaryShareActivity.class,
                new Intent(app, DiaryShareActivity.class).putExtra("diary", day)).setup().get();
        // Each photo's ImageView in the container carries the photo path as its tag.
        ImageView image = a.findViewById(R.id.container).findViewWithTag(path);
        // rows are 300 px wide here: a quarter of 2000 is the smallest still as wide
        assertEquals(500, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /**
     * findViewsWithText matches any view showing the label, not just buttons, so only a Button is
     * returned; the test fails if no match is a Button.
     */
    private static Button button(DiaryShareActivity a, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + a.getString(textRes));
    }
}
