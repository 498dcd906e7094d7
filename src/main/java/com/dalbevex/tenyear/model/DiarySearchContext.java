/*
 * Turns the set fields into one SQLite query made of two halves that must stay in step.
 * getQueryString appends a condition for each set field, and getQueryArgs appends the value for
 * each placeholder in the same order. keywords and tagList drop empty entries for both halves, so
 * a blank keyword or tag adds neither a condition nor an argument.
 */
package com.dalbevex.tenyear.model;

import android.text.TextUtils;

import com.dalbevex.tenyear.model.objects.DateObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search conditions for diaries (ZDIARY rows not deleted), passed between screens as the
 * Serializable "searchContext" extra. Unset fields (0, false, null) do not filter.
 */
public class DiarySearchContext implements Serializable {

    /** At most this many rows; 0 means no limit. */
    public int limit;
    /**
     * Favourites only. This adds a literal condition with no placeholder, so it has no entry in
     * getQueryArgs.
     */
    public boolean isFav;
    /** Random order instead of date order. */
    public boolean isRandom;
    /** Oldest date first; newest first otherwise. */
    public boolean isAsc;
    /** Tag names joined by "#,#", the way ZTAGS stores them; a diary must have every one. */
    public String tags;
    /** Every keyword must occur in the content (case-insensitive for ASCII). */
    public List<String> keywordList;
    /** Inclusive date range; either end may be null. */
    public DateObject startDate;
    public DateObject endDate;
    /** Day and month of the year; 0 means any. */
    public int day;
    public int month;
    /** Year of the diary; 0 means any. */
    public int year;
    /** Place (ZGEOCODE) of the diary; null means any. */
    public String location;
    /**
     * When set, displayTitle shows it instead of the keywords and tags.
     */
    public String pageTitle;

    /**
     * Selects whole ZDIARY rows. Day, month, year, place, keywords, tags, the date range and the
     * limit are "?" placeholders whose values getQueryArgs() gives in the same order.
     */
    public String getQueryString() {
        StringBuilder sql = new StringBuilder("select * from ZDIARY where ZDELFLAG!=1");
        // Placeholder order is day, month, year, place, keywords, tags, start, end, limit; a new
        // condition must be added at the same point in getQueryArgs.
        if (day > 0) {
            sql.append(" and ZDAY=?");
        }
        if (month > 0) {
            sql.append(" and ZMONTH=?");
        }
        if (isFav) {
            sql.append(" and ZISFAV=1");
        }
        if (year > 0) {
            sql.append(" and ZYEAR=?");
        }
        if (location != null) {
            sql.append(" and ZGEOCODE=?");
        }
        for (int i = 0; i < keywords().size(); i++) {
            sql.append(" and ZCONTENT like ? escape '\\'");
        }
        // "#,#" around both sides makes each tag match whole: "home" does not match "homework".
        for (int i = 0; i < tagList().size(); i++) {
            sql.append(" and instr('#,#'||ZTAGS||'#,#', ?)>0");
        }
        if (startDate != null) {
            // Both sides encode the date as year*10000+month*100+day, so comparing the integers
            // compares the dates. The cast is there because every argument is bound as a string.
            sql.append(" and (ZYEAR*10000+ZMONTH*100+ZDAY)>=cast(? as integer)");
        }
        if (endDate != null) {
            sql.append(" and (ZYEAR*10000+ZMONTH*100+ZDAY)<=cast(? as integer)");
        }
        if (isRandom) {
            sql.append(" order by random()");
        } else {
            // Year, month and day are separate integer columns, so sorting all three in one
            // direction gives date order.
            String order = isAsc ? "asc" : "desc";
            sql.append(" order by ZYEAR ").append(order).append(", ZMONTH ").append(order).append(", ZDAY ").append(order);
        }
        if (limit > 0) {
            sql.append(" limit cast(? as integer)");
        }
        return sql.toString();
    }

    /** The values of getQueryString()'s placeholders, in order. */
    public String[] getQueryArgs() {
        List<String> args = new ArrayList<>();
        if (day > 0) {
            args.add(String.valueOf(day));
        }
        if (month > 0) {
            args.add(String.valueOf(month));
        }
        if (year > 0) {
            args.add(String.valueOf(year));
        }
        if (location != null) {
            args.add(location);
        }
        for (String keyword : keywords()) {
            // The backslash is doubled first so that the backslashes added for % and _ are not
            // doubled again. For example, "50%" becomes "%50\%%", which matches a literal percent
            // sign anywhere in the content.
            args.add("%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        for (String tag : tagList()) {
            // A ZTAGS of "home#,#work" is wrapped to "#,#home#,#work#,#", which contains this
            // argument for "work".
            args.add("#,#" + tag + "#,#");
        }
        if (startDate != null) {
            // Month 3 and day 9 add 309, so year Y gives Y*10000+309, the same encoding the query
            // applies to each row.
            args.add(String.valueOf(startDate.year * 10000 + startDate.month * 100 + startDate.day));
        }
        if (endDate != null) {
            args.add(String.valueOf(endDate.year * 10000 + endDate.month * 100 + endDate.day));
        }
        if (limit > 0) {
            args.add(String.valueOf(limit));
        }
        return args.toArray(new String[0]);
    }

    /**
     * A null list gives an empty one, and empty strings are dropped so that a blank keyword does
     * not become "%%" and match everything.
     */
    private List<String> keywords() {
        List<String> list = new ArrayList<>();
        if (keywordList != null) {
            for (String keyword : keywordList) {
                if (!TextUtils.isEmpty(keyword)) list.add(keyword);
            }
        }
        return list;
    }

    private List<String> tagList() {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tags)) {
            // For example, "a#,##,#b" splits into "a", "" and "b", and the empty piece is dropped.
            for (String tag : tags.split("#,#")) {
                if (!TextUtils.isEmpty(tag)) list.add(tag);
            }
        }
        return list;
    }

    /**
     * pageTitle when set; otherwise the keywords and the tags (each with a leading "#"),
     * separated by spaces, or "" when there are none.
     */
    public String displayTitle() {
        // Applies the same filtering of empty entries as keywords() and tagList(), so the title
        // names exactly the conditions the query uses.
        if (!TextUtils.isEmpty(pageTitle)) {
            return pageTitle;
        }
        List<String> parts = new ArrayList<>();
        if (keywordList != null) {
            for (String keyword : keywordList) {
                if (!TextUtils.isEmpty(keyword)) parts.add(keyword);
            }
        }
        if (!TextUtils.isEmpty(tags)) {
            for (String tag : tags.split("#,#")) {
                if (!TextUtils.isEmpty(tag)) parts.add("#" + tag);
            }
        }
        return TextUtils.join(" ", parts);
    }
}
