/*
 * Holds constants that other classes share: preference and sync key names, broadcast action and
 * extra names, URI-style command strings, and the integer codes passed to and returned from
 * activity launches. There is no logic here. Each value matters only because a sender and a
 * receiver both use the same constant, so values must stay distinct within each group.
 */
package com.dalbevex.tenyear.common;

public class CommonNames {

    public static final String UMENG_KEY = "YOUR_UMENG_APP_KEY";
    public static final String FLURRY_KEY="YOUR_FLURRY_API_KEY";

    public static final String SHARED_PREFERENCES_KEY = "Diary";


	/**
	 * Each action string equals its constant's name. Two actions given the same value could not be
	 * told apart by a receiver that filters on action.
	 */
	public static final String BROADCAST_LOAD_DASHBOARD= "BROADCAST_LOAD_DASHBOARD";

    public final static String LOCAL_MESSAGE_ACTION = "LOCAL_MESSAGE_ACTION";
    public final static String LOCAL_MESSAGE_TEXT = "LOCAL_MESSAGE_TEXT";
    public final static String LOCAL_MESSAGE_HIDE_DELAY = "LOCAL_MESSAGE_HIDE_DELAY";
    public final static String LOCAL_MESSAGE_TYPE = "LOCAL_MESSAGE_TYPE";
    public final static String LOCAL_MESSAGE_TYPE_LOADING = "LOCAL_MESSAGE_TYPE_LOADING";
    public final static String LOCAL_MESSAGE_TYPE_SUCCESS = "LOCAL_MESSAGE_TYPE_SUCCESS";
    public final static String LOCAL_MESSAGE_TYPE_WARNING = "LOCAL_MESSAGE_TYPE_WARNING";

    public final static String BROADCAST_LOCAL_MESSAGE = "BROADCAST_LOCAL_MESSAGE";
    public final static String BROADCAST_PURCHASE = "BROADCAST_PURCHASE";
    public final static String BROADCAST_SHOW_DIARY = "BROADCAST_SHOW_DIARY";
    public final static String BROADCAST_SYNC = "BROADCAST_SYNC";
    public final static String BROADCAST_FILE_NOT_FOUND = "BROADCAST_FILE_NOT_FOUND";

    public static String SCHEMA_NOTHING = "do://nothing";
    public static String SCHEMA_SYNC_STOP = "sync://stop";
    public static String SCHEMA_SYNC_RELOGIN = "sync://relogin";
    public static String SCHEMA_SYNC_RETRY = "sync://retry";

    /**
     * These launch request codes are the 39 consecutive values 961 to 999, one per screen. A new
     * code must not repeat any of them or the REQUEST_CODE_ values below, or the result handler
     * could not tell which launch returned. All of them fit in the lower 16 bits that
     * FragmentActivity requires of request codes.
     */
    public static final int INTENT_REQUEST_RANDOM_DIARY = 961;
    public static final int INTENT_REQUEST_SAVE_FINISH = 962;
    public static final int INTENT_REQUEST_AUDIO_PLAY = 963;
    public static final int INTENT_REQUEST_VIDEO_PLAY = 964;
    public static final int INTENT_REQUEST_PRIME_PLAN = 965;
    public static final int INTENT_REQUEST_PRIME = 966;
    public static final int INTENT_REQUEST_EDIT_TAG = 967;
    public static final int INTENT_REQUEST_PDF_VIEW = 968;
    public static final int INTENT_REQUEST_CHANGE_ACCOUNT_NAME = 969;
    public static final int INTENT_REQUEST_USER_INFO = 970;
    public static final int INTENT_REQUEST_CHANGE_PASSWORD = 971;
    public static final int INTENT_REQUEST_PRIVACY_FIRST = 972;
    public static final int INTENT_REQUEST_PRIVACY = 973;
    public static final int INTENT_REQUEST_TRASH = 974;
    public static final int INTENT_REQUEST_ALARM = 975;
    public static final int INTENT_REQUEST_FONT = 976;
    public static final int INTENT_REQUEST_MOTTO = 977;
    public static final int INTENT_REQUEST_LOCATION_LIST = 978;
    public static final int INTENT_REQUEST_MONTHPLAY_DETAIL = 979;
    public static final int INTENT_REQUEST_MONTHPLAY = 980;
    public static final int INTENT_REQUEST_MEMO_DETAIL = 981;
    public static final int INTENT_REQUEST_MEMO = 982;
    public static final int INTENT_REQUEST_HOME = 983;
    public static final int INTENT_REQUEST_RIJI_SYNC = 984;
    public static final int INTENT_REQUEST_TEMPLATE = 985;
    public static final int INTENT_REQUEST_SELECT_COVER = 986;
    public static final int INTENT_REQUEST_DATA_SYNC = 987;
    public static final int INTENT_REQUEST_SEARCH_RESULT = 988;
    public static final int INTENT_REQUEST_PHOTO_LIST = 989;
    public static final int INTENT_REQUEST_SETTINGS = 990;
    public static final int INTENT_REQUEST_MEM = 991;
    public static final int INTENT_REQUEST_FAV = 992;
    public static final int INTENT_REQUEST_YEAR = 993;
    public static final int INTENT_REQUEST_TAG = 994;
    public static final int INTENT_REQUEST_TIMELINE = 995;
    public static final int INTENT_REQUEST_CALENDAR = 996;
    public static final int INTENT_REQUEST_SHOW_PHOTO = 997;
    public static final int INTENT_REQUEST_EDIT_DIRY = 998;
    public static final int INTENT_REQUEST_GET_IMAGES = 999;


    /**
     * These request codes sit far below the 961 block and skip 11, 12, 15 and 16, which the result
     * codes in this class use.
     */
    public static final int REQUEST_CODE_CHOOSE = 10;
    public static final int REQUEST_CODE_CHOOSE_VIDEO = 13;
    public static final int REQUEST_CODE_RECORD = 14;

    public static final int RESULT_WXPAY_SUCCESS = 15;
    public static final int RESULT_WXPAY_FAILED = 16;

    public static final int REQUEST_CODE_MEMORIAL = 17;

    /**
     * Result codes start at 1, so they never equal the platform's RESULT_CANCELED (0) or RESULT_OK
     * (-1). Request and result codes arrive as separate arguments of onActivityResult, so a result
     * code is not confused with a request code of the same number.
     */
    public static final int RESULT_CODE_CHANGED = 1;
    public static final int RESULT_CODE_PHOTO_DELETED = 2;
    public static final int RESULT_CODE_SHOW_DIARY = 3;
    public static final int RESULT_CODE_DIARY_SEARCH = 4;
    public static final int RESULT_CODE_SELECTED_COVER = 5;
    public static final int RESULT_CODE_RIJI_SYNC = 6;
    public static final int RESULT_CODE_DATA_SYNC = 7;
    public static final int RESULT_CODE_SHOW_MEMO = 8;
    public static final int RESULT_CODE_RESTART = 9;

    /**
     * AGREE and NOT_AGREE take 11 and 12, skipping 10, which REQUEST_CODE_CHOOSE already uses.
     */
    public static final int RESULT_CODE_AGREE = 11;
    public static final int RESULT_CODE_NOT_AGREE = 12;


    public final static String KEY_LAST_SYNC_PHOTO = "KEY_LAST_SYNC_PHOTO";
    public final static String KEY_LAST_SYNC_TIME = "KEY_LAST_SYNC_TIME";


    /**
     * TAG_SEPARATOR is TAG_FLAG, SEPARATOR_COMMA and TAG_FLAG joined. Splitting "#a#,#b#" on it
     * gives "#a" and "b#", and a tag whose own text contains "#,#" would be split in two.
     */
    public final static String TAG_FLAG = "#";
    public final static String TAG_SEPARATOR = "#,#";
    public static final  String SEPARATOR_COMMA = ",";

    public static String SCHEMA_PUSH_ACCOUNT = "push://account";
    public static String SCHEMA_PUSH_VIP = "push://vip";

    /**
     * This string carries a query, so Uri.parse gives scheme "push" and host "reload", and
     * getQueryParameter("pageid") returns "main".
     */
    public static String SCHEMA_PUSH_RELOAD_MAIN = "push://reload?pageid=main";
}
