/*
 * Keeps diary media on disk in step with the ZPHOTO table: each file is named "Y_M_D-N.suffix",
 * lives under photo/Y/M/D/, and has a jpg thumbnail mirrored under thum/Y/M/D/. Most methods split
 * that name back into year, month, day and number, which together are the key of a table row. A
 * save goes through getNewPhotoPathForYMD to pick a free number, then saveDevicePhotoToPath or
 * saveVideoToPath to write the file, then addAsset to insert the row and make the thumbnail.
 * Deleting moves files to trash/ under a timestamp prefix and restorePhoto brings them back under
 * a new number, while the pid column tracks upload state.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.util.FileUtil;
import com.dalbevex.tenyear.util.ImageUtil;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class PhotoDataManager extends DbDataManager {
    /**
     * The three folder paths are built once, when the class loads, from
     * Settings.getDiaryDataDir(), so they do not follow a later change of that directory.
     */
    public static String PHOTO_PATH = Settings.getDiaryDataDir() + "/photo/";
    public static String TRASH_PATH = Settings.getDiaryDataDir() + "/trash/";
    public static String THUM_PATH = Settings.getDiaryDataDir() + "/thum/";
    private static String TABLE_NAME = "ZPHOTO";
    private static String PK_NAME = "Photo";
    /**
     * Passed to the inherited getPrimaryKeyForTable when addAsset allocates Z_PK; the row itself
     * is written with Z_ENT 0.
     */
    private static final int PK_Z_ENT = 5;
    /**
     * Thumbnails are square, THUM_SIZE pixels on each side.
     */
    private static int THUM_SIZE = 400;

    /**
     * Longest side a picked photo is scaled towards; the VIP values apply while PrimeHelper
     * reports isPrimeInDate.
     */
    private static int PHOTO_MAX_SIZE = 1200;
    private static int PHOTO_MAX_SIZE_VIP = 1600;
    /**
     * Shortest side resizeImage lets a scaled photo drop to; it wins over the max size when the
     * two conflict.
     */
    private static float PHOTO_MIN_SIZE = 600;
    private static int PHOTO_MIN_SIZE_VIP = 800;

    /**
     * Takes a media name, reads the full image from its photo folder path and writes a
     * centre-cropped 400x400 JPEG to the matching thum path. An existing thumbnail is kept and
     * counts as success, so a thumbnail is never regenerated. A missing or undecodable source
     * gives a null bitmap, which saveBitmapFile reports as false.
     */
    public static boolean savePhotoToThum(String pathName) {
        String toFile = localThumPathForName(pathName);
        boolean exists = (new File(toFile)).exists();
        if (!exists) {
            File thumFile = new File(toFile);
            File thumDir = new File(thumFile.getParent());
            if (!thumDir.exists()) {
                thumDir.mkdirs();
            }

            Bitmap originalBitmap = BitmapFactory.decodeFile(localPathForName(pathName));

            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(originalBitmap, THUM_SIZE, THUM_SIZE);

            return saveBitmapFile(thumbnail, toFile);
        } else {
            return true;
        }
    }

    /**
     * Returns {year, month, day} parsed from a name like "Y_M_D-N.ext", or null if it doesn't have
     * three "_" parts or one "-" in the last part. The number and suffix are not checked.
     */
    public static int[] getYMDForName(String pathName) {
        String name = StringUtil.getFileName(pathName);
        String[] strs = name.split("_");
        if (strs.length != 3) {
            return null;
        }

        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return null;
        }
        String day = tmps[0];
        return new int[]{
                Integer.parseInt(year),
                Integer.parseInt(month),
                Integer.parseInt(day),
        };
    }

    /**
     * Full on-disk path for a media name, with any leading folders of the input dropped, so both a
     * bare name and a full path map to the same file. Returns null for a name that doesn't follow
     * the pattern.
     */
    public static String localPathForName(String pathName) {
        String fileName = StringUtil.getFileName(pathName);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return null;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return null;
        }
        String day = tmps[0];
        return PHOTO_PATH + year + "/" + month + "/" + day + "/" + fileName;
    }

    /**
     * Same as localPathForName but relative to the diary data dir, starting at "/photo/".
     */
    public static String PathForName(String pathName) {
        String fileName = StringUtil.getFileName(pathName);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return null;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return null;
        }
        String day = tmps[0];
        return "/photo/" + year + "/" + month + "/" + day + "/" + fileName;
    }

    /**
     * Thumbnail path for a media name: the same Y/M/D layout and file name under THUM_PATH. The
     * suffix is kept as given, so callers pass the jpg name when they want a video's preview
     * thumbnail.
     */
    public static String localThumPathForName(String pathName) {
        String fileName = StringUtil.getFileName(pathName);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return null;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return null;
        }
        String day = tmps[0];
        return THUM_PATH + year + "/" + month + "/" + day + "/" + fileName;
    }

    public PhotoDataManager(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Needs the full "Y_M_D-N.ext" form; a name without the suffix part returns before anything is
     * deleted.
     */
    public void deletePhoto(String pathName) {
        String fileName = StringUtil.getFileName(pathName);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return;
        }
        String day = tmps[0];
        // The dot is escaped because split takes a regex.
        tmps = tmps[1].split("\\.");
        if (tmps.length != 2) {
            return;
        }
        String number = tmps[0];

        // The row check comes first so that delete is only run when a row exists.
        if (photoIsExists(year, month, day, number)) {
            db.delete(
                    TABLE_NAME,
                    "ZYEAR=? and ZMONTH=? and ZDAY=? and ZNUMBER=?",
                    new String[]{year, month, day, number});
        }

        // The file is trashed even when no table row exists. A video's jpg preview is trashed
        // alongside it, and the thumbnail name is switched to jpg because thumbnails are only ever
        // made from jpg files. Both get one timestamp, which pairs them in the trash.
        String date = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
        movePhotoToTrash(pathName, date);
        if (pathName.endsWith("mp4")) {
            movePhotoToTrash(pathName.replace("mp4", "jpg"), date);
            fileName = fileName.replace("mp4", "jpg");
        }
        String thumPath = localThumPathForName(fileName);

        if (thumPath != null) {
            File thumbFile = new File(thumPath);
            // Glide caches are cleared only when a thumbnail was actually removed, so a later save
            // under the same path won't show the old image.
            if (thumbFile.exists() && thumbFile.delete()) {

                // Glide's clearDiskCache must run off the main thread, so it gets its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(DiaryApplication.getContext()).clearDiskCache();
                    }
                }).start();

                // clearMemory must run on the main thread, so from a background caller the memory
                // cache is left as it is.
                if (Util.isOnMainThread()) {
                    Glide.get(DiaryApplication.getContext()).clearMemory();
                }
            }
        }
    }

    /**
     * Counts rows with this year, month, day and number; the suffix plays no part in the match.
     */
    private boolean photoIsExists(String year, String month, String day, String number) {
        String sql = String.format(
                "select count(1) as count from %s where ZYEAR=? and ZMONTH=? and ZDAY=? and ZNUMBER=?",
                TABLE_NAME);
        Cursor cur = db.rawQuery(sql, new String[]{year, month, day, number});
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();
        return count > 0;
    }

    /**
     * Highest number among names in pathList that fall on the given day, or 0 when none do. Names
     * that don't fit the pattern are skipped.
     */
    private int getMaxNumInList(List<String> pathList, int year, int month, int day) {
        int maxNumber = 0;
        for (String pathName : pathList) {
            String fileName = StringUtil.getFileName(pathName);
            if (fileName == null) {
                continue;
            }
            String[] strs = fileName.split("_");
            if (strs.length != 3) {
                continue;
            }
            int aYear = Integer.parseInt(strs[0]);
            int aMonth = Integer.parseInt(strs[1]);
            String[] tmps = strs[2].split("-");
            if (tmps.length != 2) {
                continue;
            }
            int aDay = Integer.parseInt(tmps[0]);
            if (year != aYear || month != aMonth || day != aDay) {
                continue;
            }
            tmps = tmps[1].split("\\.");
            if (tmps.length != 2) {
                continue;
            }
            int number = Integer.parseInt(tmps[0]);
            if (number > maxNumber) {
                maxNumber = number;
            }
        }
        return maxNumber;
    }

    /**
     * Makes the parent folder of toFile. Returns true when it already exists or was created, and
     * false for a null path or a failed mkdirs.
     */
    public boolean createPhotoDir(String toFile) {
        if (toFile == null) {
            return false;
        }
        File file = new File(toFile);
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on, and leaves the source as
     * it is.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Loads the picked image, scales and rotates it through resizeImage, saves it as JPEG at
     * pathName and adds its row. On success it returns the thumbnail path that addAsset made for a
     * jpg name, and null at the first step that fails. pathName should come from
     * getNewPhotoPathForYMD so that its name parses.
     */
    public String saveDevicePhotoToPath(Context context, Uri selectUri, int degree, String pathName, int diaryId) {
        if (!createPhotoDir(pathName)) {
            return null;
        }

        int size = PHOTO_MAX_SIZE;
        if (PrimeHelper.getInstance().isPrimeInDate()) {
            size = PHOTO_MAX_SIZE_VIP;
        }
        Bitmap photo = resizeImage(context, selectUri, size, degree);
        if (photo == null) {
            return null;
        }

        // When addAsset fails, the JPEG already written stays on disk.
        if (saveBitmapFile(photo, pathName) && addAsset(pathName, diaryId)) {
            return localThumPathForName(pathName);
        }

        return null;
    }

    /**
     * previewPath receives the jpg preview and videoPath the video. Any old file at
     * videoPath is removed first because FileUtils.moveFile refuses an existing destination.
     * The thumbnail is made here from the preview because addAsset only makes one for a jpg
     * suffix. Returns the preview's thumbnail path.
     */
    public String saveVideoToPath(String cameraPath, Bitmap previewBitmap, String videoPath, String previewPath, int diaryId) throws IOException {
        if (!createPhotoDir(previewPath)) {
            return null;
        }

        if (previewBitmap == null) {
            return null;
        }

        if (saveBitmapFile(previewBitmap, previewPath)) {
            // This File is the video's destination; any old file there is removed so that the move
            // can succeed.
            File cameraFile = new File(videoPath);
            if (cameraFile.exists()) {
                cameraFile.delete();
            }
            File videoFile = new File(cameraPath);
            FileUtils.moveFile(videoFile, cameraFile);
            // The source is checked again after the move and deleted if it is still there.
            if (videoFile.exists()) {
                videoFile.delete();
            }
            if (addAsset(videoPath, diaryId)) {
                // addAsset makes no thumbnail for an mp4, so one is built here from the preview.
                savePhotoToThum(previewPath);
                return localThumPathForName(previewPath);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Example: if day's highest number in use is 4, the result ends in "/Y/M/D/Y_M_D-5.suffix"
     * under PHOTO_PATH.
     */
    public String getNewPhotoPathForYMD(int year, int month, int day, String suffix) {
        int number = getNewPhotoNumber(year, month, day);
        String fileName = year + "_" + month + "_" + day + "-" + number + "." + suffix;
        return PHOTO_PATH + year + "/" + month + "/" + day + "/" + fileName;
    }

    /**
     * Inserts the table row for a media file and, for a jpg, its thumbnail. Returns false when the
     * name doesn't parse, a row for that day and number already exists, no key above 0 is got, or
     * the insert fails. Callers use a false result to stop before returning a thumbnail path.
     */
    public boolean addAsset(String photoPath, int diaryid) {
        if (!createPhotoDir(photoPath)) {
            return false;
        }

        String fileName = StringUtil.getFileName(photoPath);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return false;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return false;
        }
        String day = tmps[0];
        tmps = tmps[1].split("\\.");
        if (tmps.length != 2) {
            return false;
        }
        String number = tmps[0];
        String suffix = tmps[1];
        int pk = 0;
        if (!photoIsExists(year, month, day, number)) {
            pk = getPrimaryKeyForTable(PK_NAME, PK_Z_ENT);

            if (pk > 0) {
                ContentValues values = new ContentValues();
                values.put("Z_PK", pk);
                values.put("Z_ENT", 0);
                values.put("Z_OPT", 0);
                values.put("ZYEAR", year);
                values.put("ZMONTH", month);
                values.put("ZDAY", day);
                values.put("ZNUMBER", number);
                // ZCOMMENT holds the suffix; getAssets reads it back to rebuild the file name.
                values.put("ZCOMMENT", suffix);
                values.put("diaryid", diaryid);
                long rowId = db.insert(TABLE_NAME, null, values);
                if (rowId > 0) {
                    if ("jpg".equals(suffix)) {
                        savePhotoToThum(fileName);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Newest photo by year, month, day, then number. Rows with an empty or null suffix count as
     * jpg, and mp3 and mp4 rows are left out.
     */
    public String getLastPhoto() {
        List<DiaryAsset> assets = getAssets("where (ZCOMMENT = 'jpg' or ZCOMMENT is null or ZCOMMENT = '') order by ZYEAR desc,ZMONTH desc,ZDAY desc,ZNUMBER desc limit 1");
        if (assets != null && !assets.isEmpty()) {
            return assets.get(0).getAssetPath();
        }

        return null;
    }

    /**
     * A limit of 0 or less returns every row. Like every getAssets caller, this gives null rather
     * than an empty list when nothing matches.
     */
    public ArrayList<DiaryAsset> getAssetList(int limit) {
        String query = "order by ZYEAR desc,ZMONTH desc,ZDAY desc,ZNUMBER desc ";
        if (limit > 0) {
            query += String.format(Locale.US, " limit %d", limit);
        }
        return getAssets(query);
    }

    public ArrayList<DiaryAsset> getAllAssetList() {
        return getAssetList(0);
    }

    /**
     * One day's media in ascending number order, or null when the day has none.
     */
    public List<DiaryAsset> getAssets(int year, int month, int day) {
        return getAssets(String.format(Locale.US, " where ZYEAR=%d AND ZMONTH=%d AND ZDAY=%d order by ZNUMBER asc", year, month, day));
    }

    /**
     * The same month and day across every year.
     */
    public List<DiaryAsset> getAssetsByMonthDay(int month, int day) {
        return getAssets(String.format(Locale.US, " where ZMONTH=%d AND ZDAY=%d order by ZNUMBER asc", month, day));
    }

    /**
     * Each asset is deleted locally and then removed from SyncPhotoManager's list, which is saved
     * after every asset rather than once at the end.
     */
    public void delAssets(int year, int month, int day) {
        List<DiaryAsset> assets = getAssets(year, month, day);
        if (assets != null && !assets.isEmpty()) {
            for (DiaryAsset asset : assets) {
                String path = localPathForName(asset.getAssetPath());
                deletePhoto(path);
                SyncPhotoManager syncPhotoManager = SyncPhotoManager.getInstance();
                syncPhotoManager.delPhoto(StringUtil.getFileName(path));
                syncPhotoManager.save();
            }
        }
    }

    /**
     * The local half of delAssets for one name; SyncPhotoManager is not told.
     */
    public void delPhotoWithoutSyncWithName(String assetName) {
        String path = localPathForName(assetName);
        deletePhoto(path);
    }


    /**
     * Counts only rows whose suffix is jpg, mp3, mp4, empty or null; getAssetCount below counts
     * every row.
     */
    public int getPhotoCount() {
        Cursor cur = db.query(TABLE_NAME, new String[]{"count(1)"}, " (ZCOMMENT = 'jpg' or ZCOMMENT = 'mp3' or ZCOMMENT = 'mp4' or ZCOMMENT is null or ZCOMMENT = '') ", null, null, null, null, null);

        if (cur.moveToFirst()) {
            int count = cur.getInt(0);
            cur.close();
            return count;
        } else {
            cur.close();
            return 0;
        }
    }


    public int getAssetCount() {
        Cursor cur = db.query(TABLE_NAME, new String[]{"count(1)"}, null, null, null, null, null, null);

        if (cur.moveToFirst()) {
            int count = cur.getInt(0);
            cur.close();
            return count;
        } else {
            cur.close();
            return 0;
        }
    }


    /**
     * whereClause is appended as raw SQL after the table name, so it may also hold order by and
     * limit and must start with "where" when filtering. The suffix is rebuilt from ZCOMMENT: mp3
     * and mp4 are kept, and any other value, including null, becomes jpg. Returns null instead of
     * an empty list.
     */
    private ArrayList<DiaryAsset> getAssets(String whereClause) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ZYEAR,ZMONTH,ZDAY,ZNUMBER,ZCOMMENT,diaryid from ");
        builder.append(TABLE_NAME);
        builder.append(" ");
        if (whereClause != null) {
            builder.append(whereClause);
        }
        Cursor cur = db.rawQuery(builder.toString(), null);
        ArrayList<DiaryAsset> assets = new ArrayList<DiaryAsset>();
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String suffix = "mp3";
            if (!"mp3".equals(cur.getString(4))) {
                suffix = "mp4".equals(cur.getString(4)) ? "mp4" : "jpg";
            }
            DiaryAsset asset = DiaryAsset.assetWithPath(String.format(Locale.US, "%d_%d_%d-%d.%s", cur.getInt(0), cur.getInt(1), cur.getInt(2), cur.getInt(3), suffix), cur.getInt(5));
            assets.add(asset);
            cur.moveToNext();
        }
        cur.close();

        if (assets.size() > 0) {
            return assets;
        }

        return null;
    }

    /**
     * The new number is one more than the larger of the day's highest number in the table and the
     * highest number on SyncPhotoManager's delete list. Example: table max 4, delete-list max 6
     * gives 7, so a number still waiting to be deleted is not reused.
     */
    private int getNewPhotoNumber(int year, int month, int day) {
        String sql = String.format(
                "select ZNUMBER from %s where ZYEAR=%s and ZMONTH=%s and ZDAY=%s order by ZNUMBER desc limit 1", TABLE_NAME, year, month, day);
        Cursor cur = db.rawQuery(sql, null);

        SyncPhotoManager manager = SyncPhotoManager.getInstance();
        List<String> pathList = manager.getDellist();
        int maxNumInList = getMaxNumInList(pathList, year, month, day);

        if (cur.moveToFirst()) {
            int number = cur.getInt(0);
            if (number > maxNumInList) {
                maxNumInList = number;
            }
            maxNumInList++;
            cur.close();
            return maxNumInList;
        }

        // With no row for that day, only the delete list counts: an empty list gives 1.
        cur.close();
        return maxNumInList + 1;
    }

    /**
     * Always writes JPEG at quality 75, whatever suffix toFile has. Returns false for a null
     * bitmap or an IOException while writing.
     */
    private static boolean saveBitmapFile(Bitmap bitmap, String toFile) {
        File file = new File(toFile);
        if (bitmap != null) {
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                try { bos.flush(); } finally { bos.close(); }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Scales so that the longer side reaches maxSide, then raises the scale if either side would
     * fall below the minimum. Example with maxSide 1200 and min 600: a 4000x3000 image gets
     * min(0.3, 0.4)=0.3, giving 1200x900; a 3000x600 image gets 0.4, but 600*0.4=240 is below 600,
     * so the scale becomes 1.0 and the image stays 3000x600. Small images are scaled up the same
     * way.
     */
    private Bitmap resizeImage(Context context, Uri uri, int maxSide, int rotation) {
        Bitmap bitmap = ImageUtil.getBitmapFromUri(context, uri);
        if (bitmap != null) {
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();
            float scalePhoto = Math.min((float) maxSide / bitmapWidth, (float) maxSide / bitmapHeight);
            float minSize = PHOTO_MIN_SIZE;
            if (PrimeHelper.getInstance().isPrimeInDate()) {
                minSize = PHOTO_MIN_SIZE_VIP;
            }
            if (bitmapWidth * scalePhoto < minSize) {
                scalePhoto = minSize / bitmapWidth;
            }
            if (bitmapHeight * scalePhoto < minSize) {
                scalePhoto = minSize / bitmapHeight;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scalePhoto, scalePhoto);
            // Only a positive rotation is applied; 0 or a negative value leaves the image
            // unrotated.
            if (rotation > 0) {
                matrix.postRotate(rotation);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        }
        return null;
    }

    /**
     * Rows not yet given a pid, that is, not recorded as uploaded.
     */
    public List<DiaryAsset> getPendingUploadAssets() {
        return getAssets("where pid is null or pid = 0");
    }

    /**
     * Stores the pid and diary id on the matching row. A name that doesn't parse leaves the table
     * untouched.
     */
    public void setPhotoUploaded(String pathName, int pid, int diaryId) {
        String fileName = StringUtil.getFileName(pathName);
        String[] strs = fileName.split("_");
        if (strs.length != 3) {
            return;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return;
        }
        String day = tmps[0];
        tmps = tmps[1].split("\\.");
        if (tmps.length != 2) {
            return;
        }
        String number = tmps[0];
        ContentValues values = new ContentValues();
        values.put("pid", pid);
        values.put("diaryid", diaryId);
        db.update(TABLE_NAME, values, "ZYEAR=? and ZMONTH=? and ZDAY=? and ZNUMBER=?", new String[]{year,
                month, day, number});
    }

    /**
     * True when a row for the same day and number exists, even if its suffix differs from this
     * name's.
     */
    public boolean isPhotoExistsWithFileName(String fileName) {
        String photoName = StringUtil.getFileName(fileName);
        String[] strs = photoName.split("_");
        if (strs.length != 3) {
            return false;
        }
        String year = strs[0];
        String month = strs[1];
        String[] tmps = strs[2].split("-");
        if (tmps.length != 2) {
            return false;
        }
        String day = tmps[0];
        tmps = tmps[1].split("\\.");
        if (tmps.length != 2) {
            return false;
        }
        String number = tmps[0];

        return photoIsExists(year, month, day, number);
    }

    /**
     * Returns null when the trash folder has never been created. Otherwise gives full paths in the
     * reverse of the order File.list returns, leaving out a video's jpg preview trashed with it.
     */
    public List<String> getPhotoTrashList() {
        File trashFile = new File(TRASH_PATH);
        if (!trashFile.exists()) {
            return null;
        } else {
            String[] filenames = trashFile.list();
            // Reversed in place before filtering, so the result keeps the reversed order.
            ArrayUtils.reverse(filenames);
            List<String> trashPhotos = new ArrayList<String>();
            for (String filename : filenames) {
                // A jpg is skipped only when an mp4 with the same trash name is beside it.
                if (filename.endsWith(".jpg") && new File(TRASH_PATH + filename.replace(".jpg", ".mp4")).exists()) {
                    continue;
                }
                trashPhotos.add(TRASH_PATH + filename);
            }
            return trashPhotos;
        }
    }

    /**
     * Moves a file into trash/ as "photo_<date>_<name>"; a missing source is ignored. When the
     * move fails, the source is deleted, so it is gone from the photo folder either way.
     */
    private void movePhotoToTrash(String pathname, String date) {
        File sourceFile = new File(pathname);
        if (sourceFile.exists()) {
            File trashFile = new File(TRASH_PATH);
            if (!trashFile.exists()) {
                // mkdir makes only the trash folder itself.
                trashFile.mkdir();
            }

            String targetPathname = TRASH_PATH + String.format("%s_%s_%s", "photo", date, sourceFile.getName());
            try {
                FileUtils.moveFile(sourceFile, new File(targetPathname));
            } catch (IOException e) {
                sourceFile.delete();
            }
        }
    }

    /**
     * Trash names are "photo_" + yyyyMMddHHmmss + "_" + the original name. The timestamp holds no
     * underscore, so splitting on "_" gives 5 parts, with year, month and day at indexes 2 to 4.
     * The file comes back with its own suffix under a freshly allocated number, not its old one; a
     * video's preview, trashed under the same timestamp, comes back as jpg under that number.
     */
    public void restorePhoto(String trashPhotoName) {
        File photoFile = new File(trashPhotoName);
        if (!photoFile.exists()) {
            return;
        }

        String fileName = photoFile.getName();
        String[] strs = fileName.split("_");
        // Any name without exactly five "_" parts, for example a file not made by
        // movePhotoToTrash, is left in the trash.
        if (strs.length != 5) {
            return;
        }
        String year = strs[2];
        String month = strs[3];
        String[] tmps = strs[4].split("-");
        if (tmps.length != 2) {
            return;
        }
        String day = tmps[0];
        tmps = tmps[1].split("\\.");
        if (tmps.length != 2) {
            return;
        }

        String newPhotoPath = getNewPhotoPathForYMD(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), tmps[1]);

        File newPhotoFile = new File(newPhotoPath);
        // If the new path is already taken, nothing is restored and the trash file stays.
        if (newPhotoFile.exists()) {
            return;
        }

        if (!newPhotoFile.getParentFile().exists()) {
            newPhotoFile.getParentFile().mkdirs();
        }

        try {
            // Copied rather than moved, so that if a later step fails the trash copy is still
            // there; it is deleted only at the end.
            FileUtils.copyFile(photoFile, newPhotoFile);
            if ("mp4".equals(tmps[1])) {
                // The preview is moved under the same timestamp and gets a new thumbnail, since
                // addAsset makes none for an mp4.
                FileUtils.moveFile(new File(trashPhotoName.replace(".mp4", ".jpg")), new File(newPhotoPath.replace(".mp4", ".jpg")));
                savePhotoToThum(newPhotoPath.replace(".mp4", ".jpg"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            newPhotoFile.delete();
            return;
        }

        // The restored row is linked to the last diary of that day as reported by
        // DiaryDataManager.
        if (!isPhotoExistsWithFileName(newPhotoFile.getName())) {
            DiaryDataManager diaryDataManager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            int diaryId = diaryDataManager.getLastDiaryIDWithYMD(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            addAsset(newPhotoPath, diaryId);
        }

        photoFile.delete();
    }

    /**
     * Returns null when remotephoto is empty. Otherwise lists uploaded rows (pid above 0) whose
     * name, tried with jpg, mp3 and mp4 suffixes, is not in remotephoto.
     */
    public List<DiaryAsset> getPendingDeletePhotos() {
        Cursor cur = db.query("remotephoto", new String[]{"count(1)"}, null, null, null, null, null, null);
        int count = 0;
        if (cur.moveToFirst()) {
            count = cur.getInt(0);
            cur.close();
        }
        if (count == 0) {
            return null;
        }

        String queryStr = "where (ZYEAR||'_'||ZMONTH||'_'||ZDAY||'-'||ZNUMBER||'.jpg') not in (select name from remotephoto) and (ZYEAR||'_'||ZMONTH||'_'||ZDAY||'-'||ZNUMBER||'.mp3') not in (select name from remotephoto) and (ZYEAR||'_'||ZMONTH||'_'||ZDAY||'-'||ZNUMBER||'.mp4') not in (select name from remotephoto) and pid > 0;";
        return getAssets(queryStr);
    }

    /**
     * Removes the photo, trash and thumbnail folders from disk; ZPHOTO rows are left as they are.
     */
    public void deleteAllPhoto() {
        FileUtil.DelDir(new File(PHOTO_PATH));
        FileUtil.DelDir(new File(TRASH_PATH));
        FileUtil.DelDir(new File(THUM_PATH));
    }
}
