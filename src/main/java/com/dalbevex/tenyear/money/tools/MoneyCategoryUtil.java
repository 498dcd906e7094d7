/*
 * Looks up category names and icons in the income and expend category lists held by the
 * MoneyDataHelper instance, and loads a category's icon into an ImageView with Glide. Each lookup
 * reads the lists at call time, so it reflects whatever MoneyDataHelper holds at that moment and
 * returns null while both lists are null.
 */
package com.dalbevex.tenyear.money.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalbevex.tenyear.money.item.MoneyCategoryItem;

import java.util.List;
import java.util.Objects;

public class MoneyCategoryUtil {
    /**
     * Searches income categories before expend ones and skips any category flagged deleted, so an
     * id present in both lists yields the income icon; returns null when no live category matches.
     */
    public static String IconNameWithCategory(Integer categoryIdentifier) {
        List<MoneyCategoryItem> incomeCategoryList = MoneyDataHelper.getInstance().incomeCategoryList;
        if (incomeCategoryList != null) {
            for (MoneyCategoryItem incomeCategory: incomeCategoryList) {
                if (!incomeCategory.delflag && Objects.equals(incomeCategory.categoryId, categoryIdentifier)) {
                    return incomeCategory.iconName;
                }
            }
        }
        List<MoneyCategoryItem> expendCategoryList = MoneyDataHelper.getInstance().expendCategoryList;
        if (expendCategoryList != null) {
            for (MoneyCategoryItem expendCategory: expendCategoryList) {
                if (!expendCategory.delflag && Objects.equals(expendCategory.categoryId, categoryIdentifier)) {
                    return expendCategory.iconName;
                }
            }
        }

        return null;
    }

    /**
     * Same search order and rules as IconNameWithCategory, returning the display name instead of
     * the icon name.
     */
    public static String NameWithCategory(Integer categoryIdentifier) {
        List<MoneyCategoryItem> incomeCategoryList = MoneyDataHelper.getInstance().incomeCategoryList;
        if (incomeCategoryList != null) {
            for (MoneyCategoryItem incomeCategory: incomeCategoryList) {
                if (!incomeCategory.delflag && Objects.equals(incomeCategory.categoryId, categoryIdentifier)) {
                    return incomeCategory.name;
                }
            }
        }
        List<MoneyCategoryItem> expendCategoryList = MoneyDataHelper.getInstance().expendCategoryList;
        if (expendCategoryList != null) {
            for (MoneyCategoryItem expendCategory: expendCategoryList) {
                if (!expendCategory.delflag && Objects.equals(expendCategory.categoryId, categoryIdentifier)) {
                    return expendCategory.name;
                }
            }
        }

        return null;
    }

    public static void SetCategoryIcon(Integer categoryIdentifier, ImageView imageView, Context context) {
        String categoryIconName = IconNameWithCategory(categoryIdentifier);
        if (categoryIconName != null) {
            if (categoryIconName.startsWith("http://") || categoryIconName.startsWith("https://")) {
                Glide.with(context).load(categoryIconName).into(imageView);
            } else {
                // getIdentifier returns 0 when no drawable has that name.
                Integer iconId = context.getResources().getIdentifier(categoryIconName, "drawable", context.getPackageName());
                Glide.with(context).load(iconId).into(imageView);
            }
        }
    }

    /**
     * Returns the same list object MoneyDataHelper holds, which may be null and still contains
     * categories flagged deleted.
     */
    public static List<MoneyCategoryItem> IncomeCategoryList() {
        return MoneyDataHelper.getInstance().incomeCategoryList;
    }

    public static List<MoneyCategoryItem> ExpendCategoryList() {
        return MoneyDataHelper.getInstance().expendCategoryList;
    }
}
