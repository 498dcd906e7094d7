/*
 * Lazily created singleton that keeps a snapshot of diary statistics and the cover and avatar
 * choices shown on the home screen. The counts are read from the database managers when the object
 * is built. update() re-reads all of them, while updateMemoInfo and updateMemorialInfo refresh one
 * count each. The cover image and userpic are stored in the "DiaryInfo" shared preferences. The
 * home screen identifies each cell by an INFO_* flag, which getCellLayoutID, getInfoItem and
 * getUpdateItem each map to a layout, a label with a count, and the cell's data. loadSettings
 * applies a server settings object to the userpic, the template and the start year.
 */
package com.dalbevex.tenyear.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.MemoDataManager;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

//singleton
//manager for diary information, such as like how many days in the diary, how many photos, and so on
//also provides the data for the home screen cells
public class DiaryInfo {

    /**
     * The instance is created by the first getInstance call. It reads the database at that point,
     * so the database helper must already be usable.
     */
    private static DiaryInfo INSTANCE = null;

    /**
     * Each INFO_* value is a distinct power of two from 2 to 16384 that names one home-screen cell
     * type. The switch methods below decide what each type shows.
     */
    public static final int INFO_DIARY = 2;
    public static final int INFO_PHOTO = 4;
    public static final int INFO_TAG = 8;
    public static final int INFO_MEM = 16;
    public static final int INFO_YEAR = 32;
    public static final int INFO_FAV = 64;
    public static final int INFO_CALENDAR = 128;
    public static final int INFO_SEARCH = 256;
    public static final int INFO_MEMO = 512;
    public static final int INFO_PANEL = 1024;
    public static final int INFO_MONTHPLAN = 2048;
    public static final int INFO_LOCATION = 4096;
    public static final int INFO_TOTAL = 8192;
    public static final int INFO_RANDOM_DIARY = 16384;

    /**
     * These counts are a snapshot and do not track database changes. They change only when update
     * or one of the single-count refresh methods runs.
     */
    private int diaryCount;
    private int photoCount;
    private int tagCount;
    private int memCount;
    private int favCount;
    private int yearCount;
    private int memoCount;
    private int locationCount;
    private int totalCount;

    private String userpic;

    /**
     * This sentinel marks a cover the user removed. It differs from the empty string, which means
     * the cover is picked automatically from the latest photo.
     */
    public final String EMPTY_COVER = "EMPTY";
    private String coverImage;

    /**
     * The constructor loads the same values as update except userpic, which stays null until
     * getUserpic reads it.
     */
    private DiaryInfo(){
        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        DiaryDataManager ddm = new DiaryDataManager(db);
        TagDataManager tm = new TagDataManager(db);
        MemorialDataManager mm = new MemorialDataManager(db);
        SharedPreferences sharedPreferences = DiaryApplication.getContext().getSharedPreferences("DiaryInfo", Context.MODE_PRIVATE);
        diaryCount = ddm.getDiaryCount();
        photoCount = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).getPhotoCount();
        tagCount = tm.getTagCount();
        memCount = mm.getMemorialCount();
        yearCount = ddm.getYearsCount();
        favCount = ddm.getFavCount();
        coverImage = sharedPreferences.getString("coverImage", "");
        memoCount = new MemoDataManager(db).getMemoCount();
        // locationCount is the size of the location list returned by getLocations, not a count
        // kept in the database.
        locationCount = ddm.getLocations().size();
        totalCount = ddm.getTotalCount();
    }

    public static DiaryInfo getInstance(){
        if(INSTANCE==null){
            INSTANCE = new DiaryInfo();
        }
        return INSTANCE;
    }

    /**
     * update re-reads every count and also reloads userpic, which the constructor leaves unloaded.
     */
    public void update(){
        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        DiaryDataManager ddm = new DiaryDataManager(db);
        TagDataManager tm = new TagDataManager(db);
        MemorialDataManager mm = new MemorialDataManager(db);
        SharedPreferences sharedPreferences = DiaryApplication.getContext().getSharedPreferences("DiaryInfo", Context.MODE_PRIVATE);
        diaryCount = ddm.getDiaryCount();
        photoCount = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase()).getPhotoCount();
        tagCount = tm.getTagCount();
        memCount = mm.getMemorialCount();
        yearCount = ddm.getYearsCount();
        favCount = ddm.getFavCount();
        coverImage = sharedPreferences.getString("coverImage", "");
        memoCount = new MemoDataManager(db).getMemoCount();
        locationCount = ddm.getLocations().size();
        totalCount = ddm.getTotalCount();
        userpic = sharedPreferences.getString("userpic", "");
    }

    public String getUserpic() {
        // userpic is null only before the first load. After loading it is at least the empty
        // string, so preferences are read once.
        if(userpic == null){
            SharedPreferences sharedPreferences = DiaryApplication.getContext().getSharedPreferences("DiaryInfo", Context.MODE_PRIVATE);
            userpic = sharedPreferences.getString("userpic", "");
        }
        return userpic;
    }

    public void setUserpic(String userpic) {
        // An unchanged non-null value skips the preference write. A null value is always written,
        // and putString with null removes the key, so it reads back as "".
        if(userpic!=null && userpic.equals(this.userpic)){
            return ;
        }
        this.userpic = userpic;
        SharedPreferences sharedPreferences = DiaryApplication.getContext().getSharedPreferences("DiaryInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userpic", this.userpic);
        editor.apply();
    }

    public void removeUserpic(){
        // Removal stores the empty string rather than deleting the key, which getUserpic then
        // returns as is.
        setUserpic("");
    }

    public String getCoverImage() {
        // Three states are handled here. An empty value asks the photo manager for the last photo
        // on every call, EMPTY_COVER gives null for no cover, and any other value is returned as
        // stored.
        if(StringUtil.isEmpty(coverImage)){
            SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
            PhotoDataManager pm = new PhotoDataManager(db);
            return pm.getLastPhoto();
        }
        else if(EMPTY_COVER.equals(coverImage)){
            return null;
        }
        return coverImage;
    }

    public void setCoverImageAuto(){
        // Storing "" turns on automatic cover selection through getCoverImage.
        this.setCoverImage("");
    }

    public void removeCoverImage(){
        this.setCoverImage(EMPTY_COVER);
    }

    public void setCoverImage(String coverImage) {
        // Null and empty input both become "" and select automatic mode. The write uses apply, so
        // it is saved in the background.
        if(StringUtil.isEmpty(coverImage)){
            this.coverImage = "";
        }
        else{
            this.coverImage = coverImage;
        }
        SharedPreferences sharedPreferences = DiaryApplication.getContext().getSharedPreferences("DiaryInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("coverImage", this.coverImage);
        editor.apply();
    }

    /**
     * The result is an Integer so that unknown flags return null. INFO_TOTAL is among them and has
     * no layout here.
     */
    public Integer getCellLayoutID(int infoItem){
        switch(infoItem){
            case INFO_DIARY:
            case INFO_FAV:
                return R.layout.cell_diary_day;
            case INFO_SEARCH:
            case INFO_RANDOM_DIARY:
                return R.layout.cell_home_search;
            case INFO_CALENDAR:
                return R.layout.cell_calendar_week;
            case INFO_TAG:
                return R.layout.cell_home_tags;
            case INFO_PHOTO:
                return R.layout.cell_home_photo;
            case INFO_YEAR:
                return R.layout.cell_home_year;
            case INFO_MEM:
                return R.layout.cell_home_memorial;
            case INFO_MONTHPLAN:
                return R.layout.cell_home_empty;
            case INFO_PANEL:
                return R.layout.cell_home_panel;
            case INFO_MEMO:
                return R.layout.cell_home_memo;
            case INFO_LOCATION:
                return R.layout.cell_home_location;
        }
        return null;
    }

    /**
     * The calendar, search, month-plan and random-diary cells carry no count text. INFO_PANEL and
     * unknown flags return null.
     */
    public InfoItem getInfoItem(int infoItem){
        switch(infoItem){
            case INFO_DIARY:
                return new InfoItem(R.string.action_timeline, R.drawable.nav_all, String.valueOf(diaryCount));
            case INFO_PHOTO:
                return new InfoItem(R.string.action_photo, R.drawable.nav_photos, String.valueOf(photoCount));
            case INFO_TAG:
                return new InfoItem(R.string.action_tag, R.drawable.nav_tags, String.valueOf(tagCount));
            case INFO_MEM:
                return new InfoItem(R.string.action_memorial, R.drawable.nav_mem, String.valueOf(memCount));
            case INFO_YEAR:
                return new InfoItem(R.string.action_year, R.drawable.nav_year, String.valueOf(yearCount));
            case INFO_FAV:
                return new InfoItem(R.string.action_favourite, R.drawable.nav_fav, String.valueOf(favCount));
            case INFO_CALENDAR:
                return new InfoItem(R.string.action_calendar, R.drawable.nav_calendar, null);
            case INFO_SEARCH:
                return new InfoItem(R.string.action_search, R.drawable.nav_search, null);
            case INFO_MONTHPLAN:
                return new InfoItem(R.string.title_monthplan, R.drawable.nav_search, null);
            case INFO_MEMO:
                return new InfoItem(R.string.title_memo, R.drawable.nav_search, String.valueOf(memoCount));
            case INFO_LOCATION:
                return new InfoItem(R.string.title_location, R.drawable.nav_search, String.valueOf(locationCount));
            case INFO_RANDOM_DIARY:
                return new InfoItem(R.string.title_random_diary, R.drawable.nav_search, null);
            case INFO_TOTAL:
                return new InfoItem(R.string.title_text, R.drawable.nav_search, String.valueOf(totalCount));
        }
        return null;
    }

    public void updateMemoInfo(){
        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        MemoDataManager mdm = new MemoDataManager(db);
        memoCount = mdm.getMemoCount();
    }

    public void updateMemorialInfo(){
        SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
        MemorialDataManager mdm = new MemorialDataManager(db);
        memCount = mdm.getMemorialCount();
    }

    /**
     * The result type depends on the flag. It can be a Calendar, a list of maps, the result of
     * dayForSearchContext, or a layout id, so callers must cast according to the flag they passed.
     */
    public Object getUpdateItem(int infoItem){
        switch (infoItem) {
            case INFO_CALENDAR:
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                return cal;
            case INFO_YEAR:
                SQLiteDatabase db = DiaryApplication.getDbHelper().getReadableDatabase();
                DiaryDataManager ddm = new DiaryDataManager(db);
                // Each year row's name and count become the cell's title and subtitle, and the
                // name is also kept for navigation.
                List<Map<String, String>> yearList = ddm.getYears();
                List<Map<String, String>> retList = new LinkedList<Map<String, String>>();
                if(yearList!=null && !yearList.isEmpty()){
                    for(Map<String, String> y : yearList){
                        Map<String, String> yearItem = new HashMap<String, String>();
                        yearItem.put("title", y.get("name"));
                        yearItem.put("subtitle", y.get("count"));
                        yearItem.put("name", y.get("name"));
                        retList.add(yearItem);
                    }
                }
                return retList;
            case INFO_TAG:
                db = DiaryApplication.getDbHelper().getWritableDatabase();
                TagDataManager tdm = new TagDataManager(db);
                List<Map<String, String>> tags = tdm.getAllTags(TagDataManager.FLAG_ORDER_FEW, 5);
                if(tags!=null) {
                    for (Map<String, String> t : tags) {
                        // The display name has the form dispname(count), for example a count of
                        // "3" gives "<dispname>(3)". The maps returned by the tag manager are
                        // changed in place.
                        String dispname = String.format("%s(%s)", TagDataManager.dispname(t.get("name")), t.get("count"));
                        t.put("dispname", dispname);
                    }
                }
                // An empty tag list is returned as null, unlike the memorial, memo and location
                // branches, which return empty lists.
                if(tags==null || tags.isEmpty()){
                    tags = null;
                }
                return tags;
            case INFO_FAV:
                DiarySearchContext searchContext = new DiarySearchContext();
                // With limit 1 and the favourite filter set, the search returns only the latest
                // favourite entry.
                searchContext.limit = 1;
                searchContext.isFav = true;
                //nothing search, show the latest one
                DiaryDataManager diaryManager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
                return diaryManager.dayForSearchContext(searchContext);
            case INFO_PHOTO:
                PhotoDataManager photoManager = new PhotoDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
                return photoManager.getAssetList(5);
            case INFO_DIARY:
                searchContext = new DiarySearchContext();
                searchContext.limit = 1;
                //nothing search, show the latest one
                diaryManager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
                // This is the same search without the favourite filter, so the diary cell shows
                // the latest entry of any kind.
                return diaryManager.dayForSearchContext(searchContext);
            case INFO_MEM:
                MemorialDataManager dataManager = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
                List<Map<String, String>> memList = dataManager.getMemorialList();
                List<Map<String, String>> results = new ArrayList<>();
                if(memList==null || memList.isEmpty()){
                    return results;
                }
                // Memorials are sorted by their "days" value, smallest first, and the loop keeps
                // at most the first five.
                Collections.sort(memList, new Comparator<Map<String, String>>() {
                    @Override
                    public int compare(Map<String, String> o1, Map<String, String> o2) {
                        return Integer.valueOf(o1.get("days")).compareTo(Integer.valueOf(o2.get("days")));
                    }
                });
                int count = 0;
                for(Map<String, String> item : memList){
                    if(count==5){
                        break;
                    }
                    // The memorial maps are changed in place, gaining title and subtitle keys
                    // before they are added to results.
                    item.put("title", item.get("name"));
                    // A "luna" value of 1 marks a lunar date, which changes how formatForMonthDay
                    // renders the month and day.
                    boolean isLuna = Integer.valueOf(item.get("luna")).intValue()==1;
                    String subtitle = DateUtil.formatForMonthDay(Integer.valueOf(item.get("month")).intValue(), Integer.valueOf(item.get("day")).intValue(), isLuna);
                    // The day text from R.string.todays is added only when days is positive. A
                    // value of 0 or less leaves just the month and day.
                    if(Integer.valueOf(item.get("days")).intValue()>0){
                        subtitle = subtitle.concat(String.format(Locale.getDefault(), DiaryApplication.getContext().getString(R.string.todays), Integer.valueOf(item.get("days"))));
                    }
                    item.put("subtitle", subtitle);
                    results.add(item);
                    count++;
                }
                return results;
            case INFO_SEARCH:
                // The search and month-plan cells get a layout id instead of data.
                return R.layout.cell_calendar_week;
            case INFO_MONTHPLAN:
                return R.layout.cell_calendar_week;
            case INFO_MEMO:
                MemoDataManager manager = new MemoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
                List<Map<String, String>> memoList = manager.getMemoList();
                results = new ArrayList<>();
                if(memoList==null || memoList.isEmpty()){
                    return results;
                }
                count = 0;
                // This keeps the first five memos in the order getMemoList returns them, with the
                // maps left unchanged.
                for(Map<String, String> item : memoList){
                    if(count==5){
                        break;
                    }
                    results.add(item);
                    count++;
                }
                return results;
            case INFO_PANEL:
                return R.layout.cell_home_panel;
            case INFO_LOCATION:
                diaryManager = new DiaryDataManager(DiaryApplication.getDbHelper().getReadableDatabase());
                List<Map<String, String>> locations = diaryManager.getLocations();
                retList = new LinkedList<>();
                if(locations==null || locations.isEmpty()){
                    return retList;
                }
                count = 0;
                // At most five locations are kept. Each is rewritten so its place name becomes the
                // title and the name, and its count becomes the subtitle.
                for(Map<String, String> loc : locations){
                    if(count==5){
                        break;
                    }
                    Map<String, String> locItem = new HashMap<String, String>();
                    locItem.put("title", loc.get("location"));
                    locItem.put("subtitle", loc.get("count"));
                    locItem.put("name", loc.get("location"));
                    retList.add(locItem);
                    count++;
                }
                return retList;
        }
        return null;
    }

    public void loadSettings(JSONObject settings) {
        // A null or empty settings object changes nothing.
        if(settings==null || settings.length()==0){
            return ;
        }
        //reload userpic
        setUserpic(settings.optString("userpic"));
        //reload template
        Settings.setDiaryTemplate(settings.optString("template"));
        //reload start year
        if(settings.optInt("startyear")>0){
            Settings.setStartYear(settings.optInt("startyear"));
        }
    }

    /**
     * Immutable holder for one cell header: a string resource id for the title, a drawable id for
     * the icon, and count text that may be null.
     */
    public static class InfoItem {

        private int title;
        private int icon;
        private String info;

        public InfoItem(int title, int icon, String info){
            this.title = title;
            this.icon = icon;
            this.info = info;
        }

        public int getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public String getInfo() {
            return info;
        }
    }
}
