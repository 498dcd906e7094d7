/*
 * Builds local backups under the app's external files directory plus BACKUP_PATH, and lists what
 * is already stored there. exportToLocal reads each of the five cloud entity contexts' local data,
 * writes each one to a JSON temp file, and zips them into a timestamped Diary-*.zip. It then
 * copies the photo directory into a Photo-* folder with the same timestamp. exportPhotos copies
 * photos into a fixed "photos" folder instead, and exportPhotosToZip zips the photo files recorded
 * in the photo database. Every method resolves its location through getBackupPath, so all of them
 * depend on the Context given to the constructor.
 */
package com.dalbevex.tenyear.model;

import android.content.Context;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.cloud.CloudEntityContext;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.cloud.MemoCloudContext;
import com.dalbevex.tenyear.model.cloud.MemorialCloudContext;
import com.dalbevex.tenyear.model.cloud.MonthPlanCloudContext;
import com.dalbevex.tenyear.model.cloud.TagCloudContext;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.FileSizeUtil;
import com.dalbevex.tenyear.util.FileUtil;
import com.dalbevex.tenyear.util.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

//manage local backups and photo exports
public class BackupManager {

    private Context context;
    /**
     * The order of the five contexts fixes the order of the JSON files in the zip, and
     * exportToLocal sizes its temp path array from this array's length.
     */
    private CloudEntityContext[] contextList = new CloudEntityContext[5];
    private PhotoDataManager photoManager;

    /**
     * This field is not final, so reassigning it changes the folder used by every later list or
     * export call.
     */
    public static String BACKUP_PATH = "/wwwroot";

    public BackupManager(Context context){
        this.context = context;
        contextList[0] = new DiaryCloudContext();
        contextList[1] = new MemorialCloudContext();
        contextList[2] = new TagCloudContext();
        contextList[3] = new MemoCloudContext();
        contextList[4] = new MonthPlanCloudContext();
        photoManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
    }

    //get backup list
    public List<Map<String, String>> getBackupList(){
        String path = getBackupPath();
        File dir = new File(path);
        if( !dir.exists() ){
            // A missing directory gives null rather than an empty list, so callers must check for
            // null before iterating.
            return null;
        }

        String[] files = dir.list();
        // This reverses whatever order File.list returned, and the platform does not promise that
        // order is sorted. Folders such as Photo-* are listed alongside the zips.
        ArrayUtils.reverse(files);
        List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
        String[] sizes = new String[files.length];
        for(int i=0;i<files.length;i++){
            String filename = files[i];
            String filepath = path + "/" + filename;
            // The size text is computed from the full path, so folder entries get a size too, not
            // only the zip files.
            sizes[i] = FileSizeUtil.getAutoFileOrFilesSize(filepath);

            Map<String, String> item = new HashMap<String, String>();
            item.put("name", filename);
            item.put("path", filepath);
            item.put("size", sizes[i]);

            fileList.add(item);
        }

        return fileList;
    }

    public void removeBackup(String path){
    }

    //export data to local files
    public void exportToLocal() throws IOException {
        //1. mkdir backup path if not exist
        String path = getBackupPath();
        File backupDir = new File(path);
        if( !backupDir.exists() ){
            // Creating the directory up front lets the zip and the photo folder below be written
            // without their own parent checks.
            backupDir.mkdirs();
        }

        //2. get zip file name
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
        // The stamp only has per-second resolution. Two exports in the same second produce the
        // same file name, which is why step 3 deletes an existing zip first.
        String dateStr = dateformat.format(new Date());
        String filename = "Diary-" + dateStr + ".zip";
        String filepath = path + "/" + filename;

        //3. delete if exist
        File filezip = new File(filepath);
        if( filezip.exists() ){
            filezip.delete();
        }

        //4. backup files
        String[] tempJsons = new String[contextList.length];
        String tempPath = Settings.getDiaryDataTempDir();
        int idx = 0;
        //4.1 save temp json files
        for(CloudEntityContext entityContext : contextList){
            //load data
            int localVersion = LocalDataManager.GetLocalVersion(entityContext);
            String json = LocalDataManager.GetData(entityContext, localVersion, 0);
            //4.2 write to temp file
            String tempFile = tempPath + "/" + entityContext.getEntityName() + ".json";
            File jsonFile = new File(tempFile);
            // An old temp file is removed first, so the new dump fully replaces the previous
            // contents.
            if(jsonFile.exists()){
                jsonFile.delete();
            }
            // A null dump is written as an empty file, so every entity still gets an entry in the
            // zip.
            FileUtil.writeToFile(json == null ? "" : json, jsonFile);
            tempJsons[idx++] = tempFile;
        }

        //4.5 try zip files
        try {
            // The stack trace is printed and the exception rethrown. On failure the photo copy
            // below never runs and the caller sees the error.
            ZipArchive.zip(tempJsons, filepath);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        //4.6 backup photos
        File photoPath = new File(PhotoDataManager.PHOTO_PATH);
        // The photo folder reuses dateStr, so each Diary zip can be matched to the photo copy made
        // in the same run.
        File zipPhotoPath = new File(path + "/Photo-" + dateStr);
        if(!zipPhotoPath.exists()){
            zipPhotoPath.mkdirs();
        }
        try {
            FileUtils.copyDirectory(photoPath, zipPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    //export photos to local path
    public void exportPhotos(){
        //1. mkdir backup path if not exist
        File backupPath = new File(getBackupPath());
        if(!backupPath.exists()){
            backupPath.mkdirs();
        }

        //2. copy directory
        File photoPath = new File(PhotoDataManager.PHOTO_PATH);
        File zipPhotoPath = new File(backupPath.getAbsolutePath() + "/photos");
        if(!zipPhotoPath.exists()){
            zipPhotoPath.mkdirs();
        }
        try {
            // Unlike exportToLocal, this copy swallows IOException. The "photos" folder is shared
            // across runs, so each export copies into the same place.
            FileUtils.copyDirectory(photoPath, zipPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportPhotosToZip() throws IOException {
        //1. get date stamp
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
        String dateStr = dateformat.format(new Date());
        //2. get path to store
        String path = getBackupPath() + "/Photo-" + dateStr + ".zip";
        //3. get photo list
        PhotoDataManager manager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        List<DiaryAsset> photoList = manager.getAllAssetList();
        // With no recorded photos the method returns without creating any zip file.
        if(photoList == null || photoList.isEmpty()){
            return;
        }
        //4. build file list
        String[] list = new String[photoList.size()];
        int idx = 0;
        for(DiaryAsset asset : photoList){
            // Each stored asset path is turned into an on-disk file path before zipping. Only
            // photos known to the database are included, not every file in PHOTO_PATH.
            list[idx++] = PhotoDataManager.localPathForName(asset.getAssetPath());
        }
        //5. zip it
        try {
            File zipFile = new File(path);
            // The parent is created here because this export may run before any other export has
            // made the backup directory.
            if(!zipFile.getParentFile().exists()){
                zipFile.getParentFile().mkdirs();
            }
            ZipArchive.zip(list, path);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    //get device backup path
    private String getBackupPath(){
        // Every backup location is the app-specific external files directory with BACKUP_PATH
        // appended.
        return context.getExternalFilesDir(null).getAbsolutePath() + BACKUP_PATH;
    }

    //delete temp json files
    private void clearTempDir(String path){
        //1. remove tempDir
        File dirCacheFile = new File(path);
        if( dirCacheFile.exists() ){
            //1.1 remove files in dirCacheFile
            File[] files = dirCacheFile.listFiles();
            if(files!=null && files.length>0){
                for(File f : files){
                    f.delete();
                }
            }
        }
        else{
            //1.2 make dir if not exist
            dirCacheFile.mkdirs();
        }
    }

}
