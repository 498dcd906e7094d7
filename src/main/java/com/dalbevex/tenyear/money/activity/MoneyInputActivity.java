/*
 * Screen for entering a new income or expense bill, or editing one loaded by id, using a category
 * pager, a memo field and an on-screen keypad. The keypad edits the amountLabel text as a small
 * formula, usually one pending operation such as "12+3.5". formulaComponents splits that text at
 * the last plus or minus, calcValue evaluates it, and canDone decides whether the done key saves
 * or first collapses the formula to its result. The fields direction, selectedCategory and date
 * hold the choices made on screen, and saveBill passes them to MoneyBillManager, finishing with
 * result code 0x13 on success.
 */
package com.dalbevex.tenyear.money.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.money.item.MoneyCategoryItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.tools.MoneyBillManager;
import com.dalbevex.tenyear.money.tools.MoneyCategoryUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MoneyInputActivity extends AppCompatActivity {

    /**
     * Always replaced in onCreate by BILL_DIRECTION_EXPEND or BILL_DIRECTION_INCOME, then kept in
     * step with the visible pager page by updateCategorySwitch.
     */
    private Integer direction = 0;
    /**
     * Category id of the highlighted grid cell. updateCategorySwitch resets it to 0 when the
     * direction changes, and both CategoryAdapters compare every cell against it on each redraw.
     */
    private Integer selectedCategory = 0;
    /**
     * The bill date: now for a new bill, the loaded bill's date when editing, or whatever the date
     * picker last returned.
     */
    private Date date;
    private ViewPager categoryPager = null;
    /**
     * Category grids for page 0 (expense) and page 1 (income) of categoryPager, kept so both
     * adapters can be refreshed when the selection changes.
     */
    private View expendGrid;
    private View incomeGrid;
    /**
     * Non-null only when editing; saveBill then updates this object instead of adding a new bill.
     */
    private MoneyBillModel billModel;
    /**
     * Created with the activity on the main thread; save callbacks are posted through it so dialog
     * and finish calls run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Opens the screen for a new bill preset to the given direction, with request code 0; a saved
     * bill comes back with result code 0x13 from didSaveBill.
     */
    public static void StartWithDirection(Activity activity, Integer direction) {
        Intent intent = new Intent(activity, MoneyInputActivity.class);
        intent.putExtra("direction", direction);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Opens the screen to edit the bill with this id. No direction extra is sent, so onCreate
     * falls back to expense until the loaded bill overrides it.
     */
    public static void StartWithModel(Activity activity, Integer billId) {
        Intent intent = new Intent(activity, MoneyInputActivity.class);
        intent.putExtra("bill_id", billId);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_input);

        this.categoryPager = findViewById(R.id.categoryPager);
        this.date = new Date();


        // A missing or unknown direction value defaults to expense; only an exact match with the
        // income value selects income.
        int d = getIntent().getIntExtra("direction", 0);
        if (d == MoneyBillModel.BILL_DIRECTION_INCOME.intValue()) {
            direction = MoneyBillModel.BILL_DIRECTION_INCOME;
        } else {
            direction = MoneyBillModel.BILL_DIRECTION_EXPEND;
        }

        // Dark mode recolors the root, the amount and memo boxes, their labels and the digit and
        // operator keys, before any bill data is filled in.
        if (Settings.isDarkMode()) {
            this.findViewById(R.id.main_wrap).setBackgroundColor(getColor(R.color.background_color_dark));


            this.findViewById(R.id.amountLabel).setBackgroundResource(R.drawable.secondary_systembackground_dark_round);
            this.findViewById(R.id.memoLine).setBackgroundResource(R.drawable.secondary_systembackground_dark_round);

            Settings.UpdateFirstTextColor((Button)findViewById(R.id.cancel));
            Settings.UpdateFirstTextColor((TextView)findViewById(R.id.amountLabel));
            Settings.UpdateSecondTextColor((TextView)findViewById(R.id.memoLabel));
            Settings.UpdateSecondTextColor((TextView)findViewById(R.id.memoMaohao));
            Settings.UpdateFirstTextColor((TextView)findViewById(R.id.money_memo));

            this.findViewById(R.id.number0).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number1).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number2).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number3).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number4).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number5).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number6).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number7).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number8).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.number9).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keybordDate).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keybordPlus).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keybordSub).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keybordBack).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keybordDot).setBackgroundColor(getColor(R.color.background_color_dark));
            this.findViewById(R.id.keyword).setBackgroundColor(getColor(R.color.background_color_light_dark));

            TextView dateButton = this.findViewById(R.id.keybordDate);
            // Tints the date key's compound drawables with the primary text color so its icon
            // matches the text.
            for (Drawable drawable : dateButton.getCompoundDrawables()) {
                if (drawable != null) {
                    final PorterDuffColorFilter filter = new PorterDuffColorFilter(
                            Settings.GetFirstTextColor(), PorterDuff.Mode.SRC_IN);
                    drawable.setColorFilter(filter);
                }
            }
        }

        // Only a positive id loads a bill; the default 0 from StartWithDirection means a new bill.
        // If getBill yields null, billModel stays null and the screen acts as it does for a new
        // bill.
        int billId = getIntent().getIntExtra("bill_id", 0);
        if (billId > 0) {
            this.billModel = MoneyBillManager.getInstance().getBill(billId);
        }


        // Editing overrides the intent's direction and preselects the bill's category, amount,
        // memo and date.
        if (this.billModel != null) {
            this.direction = this.billModel.direction;
            this.selectedCategory = this.billModel.bill_category;
            // The pattern #.## with US symbols prints at most two decimals, no trailing zeros and
            // a dot separator, which is the form the keypad and Float.parseFloat expect; 12.5
            // shows as "12.5" and 3.0 as "3".
            DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            ((TextView) findViewById(R.id.amountLabel)).setText(format.format(billModel.amount));
            ((EditText) findViewById(R.id.money_memo)).setText(this.billModel.label);
            this.date = this.billModel.date;

            // A category is already chosen, so the keyword view is shown as didSelectedCategory
            // would show it, and the date key switches to the bill's date.
            this.findViewById(R.id.keyword).setVisibility(View.VISIBLE);
            this.updateDateButton();
        }

        // Cancel closes without saving and without setting a result.
        this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyInputActivity.this.finish();
            }
        });

        // Both grids inflate the same layout. List order puts expense at page 0 and income at page
        // 1, and onPageSelected, the switch buttons and the initial setCurrentItem all rely on
        // that order.
        List<View> viewList = new ArrayList<>();
        this.expendGrid = getLayoutInflater().inflate(R.layout.layout_money_category_grid, null);
        this.incomeGrid = getLayoutInflater().inflate(R.layout.layout_money_category_grid, null);
        this.loadCategory(this.expendGrid, MoneyCategoryUtil.ExpendCategoryList());
        this.loadCategory(this.incomeGrid, MoneyCategoryUtil.IncomeCategoryList());
        viewList.add(this.expendGrid);
        viewList.add(this.incomeGrid);
        ViewPagerAdapter adapter = new ViewPagerAdapter(viewList);
        this.categoryPager.setAdapter(adapter);
        this.categoryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping keeps direction in step with the visible page; updateCategorySwitch
                // clears the category when the page changes direction.
                if (position == 0) {
                    updateCategorySwitch(MoneyBillModel.BILL_DIRECTION_EXPEND);
                }
                if (position == 1) {
                    updateCategorySwitch(MoneyBillModel.BILL_DIRECTION_INCOME);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The field is updated before the pager moves, so the resulting page change passes the
        // same direction and causes no second reset.
        this.findViewById(R.id.switchExpend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCategorySwitch(MoneyBillModel.BILL_DIRECTION_EXPEND);
                categoryPager.setCurrentItem(0, true);
            }
        });
        this.findViewById(R.id.switchIncome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCategorySwitch(MoneyBillModel.BILL_DIRECTION_INCOME);
                categoryPager.setCurrentItem(1, true);
            }
        });
        // this.direction already equals direction here, so the reset branch is skipped and a
        // loaded bill's category stays selected; the pager then jumps to the matching page without
        // animation.
        this.updateCategorySwitch(direction);
        this.categoryPager.setCurrentItem(direction == MoneyBillModel.BILL_DIRECTION_EXPEND ? 0 : 1, false);

        // Each keypad key edits the amountLabel text through the didTap methods below.
        findViewById(R.id.number0).setOnClickListener(v -> didTapNumber(0));
        findViewById(R.id.number1).setOnClickListener(v -> didTapNumber(1));
        findViewById(R.id.number2).setOnClickListener(v -> didTapNumber(2));
        findViewById(R.id.number3).setOnClickListener(v -> didTapNumber(3));
        findViewById(R.id.number4).setOnClickListener(v -> didTapNumber(4));
        findViewById(R.id.number5).setOnClickListener(v -> didTapNumber(5));
        findViewById(R.id.number6).setOnClickListener(v -> didTapNumber(6));
        findViewById(R.id.number7).setOnClickListener(v -> didTapNumber(7));
        findViewById(R.id.number8).setOnClickListener(v -> didTapNumber(8));
        findViewById(R.id.number9).setOnClickListener(v -> didTapNumber(9));
        findViewById(R.id.keybordDate).setOnClickListener(v -> didTapDate());
        findViewById(R.id.keybordPlus).setOnClickListener(v -> didTapPlus());
        findViewById(R.id.keybordSub).setOnClickListener(v -> didTapSub());
        findViewById(R.id.keybordDot).setOnClickListener(v -> didTapDot());
        findViewById(R.id.keybordBack).setOnClickListener(v -> didTapBack());
        findViewById(R.id.keybordDone).setOnClickListener(v -> didTapDone());
    }

    /**
     * 0x13 tells the caller a bill was saved; cancel and back finish without setResult, which
     * leaves the default RESULT_CANCELED.
     */
    private void didSaveBill() {
        setResult(0x13);
        finish();
    }

    /**
     * Wires one grid. The click handler reads the category from the cell's tag, set in
     * CategoryAdapter.getView, rather than from the position.
     */
    private void loadCategory(View view, List<MoneyCategoryItem> categoryList) {
        GridView gridView = view.findViewById(R.id.gridView);
        CategoryAdapter adapter = new CategoryAdapter(categoryList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(((parent, itemView, position, id) -> {
            MoneyCategoryItem category = (MoneyCategoryItem) itemView.getTag();
            didSelectedCategory(category);
        }));
    }


    /**
     * Both grids are redrawn so the old highlight clears and the new one appears, and the keyword
     * view is shown. This relies on direction already matching the category's grid, which
     * onPageSelected and the switch buttons keep in step with the visible page. If they differed,
     * updateCategorySwitch would reset the selection just made to 0 and hide the view again.
     */
    private void didSelectedCategory(MoneyCategoryItem category) {
        this.selectedCategory = category.categoryId;
        ((CategoryAdapter) ((GridView) this.expendGrid.findViewById(R.id.gridView)).getAdapter()).notifyDataSetChanged();
        ((CategoryAdapter) ((GridView) this.incomeGrid.findViewById(R.id.gridView)).getAdapter()).notifyDataSetChanged();

        this.findViewById(R.id.keyword).setVisibility(View.VISIBLE);
        this.updateCategorySwitch(category.direction);
    }

    /**
     * Updates the field and the button highlight, and drops a category of the other direction.
     * Moving the pager is up to the caller.
     */
    private void updateCategorySwitch(Integer direction) {
        // A change of direction invalidates the chosen category: the selection goes back to 0,
        // both grids redraw against it, and the keyword view stays hidden until a new category is
        // tapped.
        if (!direction.equals(this.direction)) {
            this.selectedCategory = 0;
            ((CategoryAdapter) ((GridView) this.expendGrid.findViewById(R.id.gridView)).getAdapter()).notifyDataSetChanged();
            ((CategoryAdapter) ((GridView) this.incomeGrid.findViewById(R.id.gridView)).getAdapter()).notifyDataSetChanged();
            this.findViewById(R.id.keyword).setVisibility(View.GONE);
        }
        this.direction = direction;
        if (MoneyBillModel.BILL_DIRECTION_INCOME == direction) {
            this.findViewById(R.id.switchIncome).setBackgroundResource(R.drawable.diary_list_menu_item_background);
            this.findViewById(R.id.switchExpend).setBackground(null);
        } else {
            this.findViewById(R.id.switchIncome).setBackground(null);
            this.findViewById(R.id.switchExpend).setBackgroundResource(R.drawable.diary_list_menu_item_background);
        }
    }


    /**
     * Serves the two prebuilt grid views as pages. instantiateItem adds each view and returns it
     * as its own page key, which isViewFromObject checks by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        List<View> viewList;

        public ViewPagerAdapter(List<View> list) {
            this.viewList = list;
        }

        @Override
        public int getCount() {
            // Fixed at two to match the expense and income grids, so viewList must hold at least
            // two views.
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(this.viewList.get(position));
            return this.viewList.get(position);
        }
    }

    /**
     * Adapter for one category grid. Cells are highlighted by comparing their id with the
     * activity's selectedCategory, so notifyDataSetChanged alone refreshes the highlight.
     */
    private class CategoryAdapter extends BaseAdapter {

        List<MoneyCategoryItem> list;

        CategoryAdapter(List<MoneyCategoryItem> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of failing.
            if (this.list == null) {
                return 0;
            }
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new cell is inflated on each call, so the icon, name,
            // tag and colors are set fresh every time.
            View v = LayoutInflater.from(MoneyInputActivity.this).inflate(R.layout.layout_money_category_grid_item, null);

            ImageView icon = v.findViewById(R.id.icon);
            MoneyCategoryItem category = this.list.get(position);
            MoneyCategoryUtil.SetCategoryIcon(category.categoryId, icon, MoneyInputActivity.this);
            TextView name = v.findViewById(R.id.name);
            name.setText(MoneyCategoryUtil.NameWithCategory(category.categoryId));

            Settings.UpdateFirstTextColor(name);

            // The click listener in loadCategory reads the category back from this tag.
            v.setTag(category);

            // A selected cell gets a blue circle and a white icon. Other cells get a grey circle,
            // in a dark-mode or light-mode variant, with a white or black icon.
            if (category.categoryId == MoneyInputActivity.this.selectedCategory) {
                v.findViewById(R.id.iconWrap).setBackgroundResource(R.drawable.circle_background_blue);
                icon.setColorFilter(Color.parseColor("#ffffff"));
            } else {
                if (Settings.isDarkMode()) {
                    v.findViewById(R.id.iconWrap).setBackgroundResource(R.drawable.circle_background_grey_dark);
                    icon.setColorFilter(Color.parseColor("#ffffff"));

                } else {
                    v.findViewById(R.id.iconWrap).setBackgroundResource(R.drawable.circle_background_grey);
                    icon.setColorFilter(Color.parseColor("#000000"));
                }
            }
            return v;
        }
    }

    /**
     * Pattern for the date key when the bill date is not today.
     */
    private final static String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Appends digit i to the number after the last operator, allowing at most two decimals and no
     * leading zero. For example, "3.5" plus 2 gives "3.52" and any further digit is ignored; "3.0"
     * ignores another 0; "12+0" plus 5 gives "12+5".
     */
    private void didTapNumber(Integer i) {
        String vString = lastNumberString();
        Integer dotIndex = vString.indexOf(".");
        if (dotIndex >= 0) {
            String decimals = vString.substring(dotIndex + 1);
            // Once two decimals are typed, further digits are ignored.
            if (decimals.length() >= 2) {
                return;
            } else if (i == 0 && "0".equals(decimals)) {
                return;
            }
        }
        // A zero typed after a lone zero is dropped, which prevents "00".
        if (i == 0 && ("0".equals(vString) || "0.0".equals(vString))) {
            return;
        }

        if ("0".equals(vString)) {
            // replace the leading zero instead of appending to it
            String s = ((TextView) this.findViewById(R.id.amountLabel)).getText().toString();
            // Swaps the final character, which is that lone 0, for the digit. Which formula parts
            // are empty does not change, so the done label needs no refresh.
            s = s.substring(0, s.length() - 1);
            s = String.format(Locale.US, "%s%d", s, i);
            ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
        } else {
            concatStr(String.format(Locale.US, "%d", i));
            updateDoneLabel();
        }
    }


    private void didTapDate() {
        this.showDatePicker();
    }

    /**
     * Opens the picker on the current bill date, split into Calendar fields.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // DatePickerDialog months are zero-based, so a March pick arrives as 2 and is passed on as
        // 3.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> {
            didSelectedDate(year, monthOfYear + 1, dayOfMonth);
        }, mYear, mMonth, mDay);
        // Asks the picker to hide its calendar view.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.show();
    }

    /**
     * month arrives as 1 to 12, and the date key is refreshed right away to show the pick.
     */
    private void didSelectedDate(int year, int month, int day) {
        this.date = DateUtil.dateWithYmd(year, month, day);
        this.updateDateButton();
    }

    /**
     * Shows the today label with the date icon when this.date falls on the current day, compared
     * by year, month and day so the time of day is ignored; any other day shows the date in
     * DATE_FORMAT with no icon.
     */
    private void updateDateButton() {
        TextView dateButton = this.findViewById(R.id.keybordDate);

        Date today = new Date();
        if (DateUtil.yearWithDate(today) == DateUtil.yearWithDate(this.date) && DateUtil.monthWithDate(today) == DateUtil.monthWithDate(this.date) && DateUtil.dayWithDate(today) == DateUtil.dayWithDate(this.date)) {
            dateButton.setText(R.string.money_keybord_today);
            dateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_date, 0, 0, 0);
        } else {
            dateButton.setText(DateUtil.stringForDate(this.date, DATE_FORMAT));
            dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Evaluates any pending operation first, then starts a new one. "12+3.5" becomes "15.5+".
     * "12-" becomes "12+", which replaces the operator because an empty second operand evaluates
     * to the first.
     */
    private void didTapPlus() {
        float r = this.calcValue();
        // US symbols keep the decimal mark a dot so formulaComponents and Float.parseFloat can
        // read the text back; the default-locale format only joins strings.
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        String s = String.format(Locale.getDefault(), "%s%s", format.format(r), "+");
        ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
        updateDoneLabel();
    }

    /**
     * Same as didTapPlus but appends a minus; "12+3" becomes "15-".
     */
    private void didTapSub() {
        float r = this.calcValue();
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        String s = String.format(Locale.getDefault(), "%s%s", format.format(r), "-");
        ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
        updateDoneLabel();
    }


    /**
     * Evaluates the label as v1 op v2 in float. An empty v1 gives 0, an empty v2 gives v1 alone,
     * and otherwise v1 is added to or reduced by v2. For "-2+3" the split is at the last operator,
     * so v1 is "-2" and the result is 1.
     */
    private float calcValue() {
        String[] strings = this.formulaComponents();
        String v1 = strings[0];
        if (StringUtil.isEmpty(v1)) {
            return 0;
        }
        String oper = strings[1];
        String v2 = strings[2];
        if (StringUtil.isEmpty(v2)) {
            return Float.parseFloat(v1);
        }
        if ("+".equals(oper)) {
            return Float.parseFloat(v1) + Float.parseFloat(v2);
        } else if ("-".equals(oper)) {
            return Float.parseFloat(v1) - Float.parseFloat(v2);
        } else {
            return Float.parseFloat(v1);
        }
    }

    /**
     * Adds a decimal point to the number after the last operator. An empty number, as in "12+",
     * gets "0." so the text stays parseable, and a number that already holds a dot is left alone.
     */
    private void didTapDot() {
        String vString = lastNumberString();
        if (StringUtil.isEmpty(vString)) {
            concatStr("0.");
            return;
        }
        if (vString.indexOf(".") > 0) {
            return;
        }
        concatStr(".");
        updateDoneLabel();
    }

    /**
     * Deletes the last character of the whole label, whether operator or digit, and leaves "0"
     * instead of an empty label; "12+" becomes "12" and "5" becomes "0".
     */
    private void didTapBack() {
        String s = ((TextView) this.findViewById(R.id.amountLabel)).getText().toString();
        if (StringUtil.isEmpty(s)) {
            return;
        }

        s = s.substring(0, s.length() - 1);
        ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
        if (StringUtil.isEmpty(s)) {
            ((TextView) this.findViewById(R.id.amountLabel)).setText("0");
        }
        updateDoneLabel();
    }

    /**
     * Editing updates the loaded bill; otherwise a new bill is added.
     */
    private void saveBill(float value) {
        if (this.billModel != null) {
            updateBill(value);
        } else {
            addBill(value);
        }
    }

    /**
     * The memo is trimmed and a loading dialog covers the request. The callback is posted to
     * mHandler so the dialog and finish run on the main thread. On error the screen stays open
     * with the message in the dialog; on success didSaveBill returns 0x13.
     */
    private void addBill(float value) {
        String desc = ((TextView) this.findViewById(R.id.money_memo)).getText().toString();
        desc = StringUtils.trim(desc);

        LoadingDialog loadingDialog = new LoadingDialog(this, this.getString(R.string.message_loading));
        loadingDialog.show();

        MoneyBillManager.getInstance().addBill(value, this.date, desc, this.direction, this.selectedCategory, error -> mHandler.post(() -> {
            if (error != null) {
                loadingDialog.dismissError(error);
            } else {
                loadingDialog.dismiss();
                MoneyInputActivity.this.didSaveBill();
            }
        }));
    }

    /**
     * Copies the screen state into the loaded billModel object before sending it, with year, month
     * and day derived from the chosen date so they match it. These fields stay changed on that
     * object even if the update reports an error.
     */
    private void updateBill(float value) {
        String desc = ((TextView) this.findViewById(R.id.money_memo)).getText().toString();
        desc = StringUtils.trim(desc);
        this.billModel.bill_category = this.selectedCategory;
        this.billModel.direction = this.direction;
        this.billModel.amount = value;
        this.billModel.label = desc;
        this.billModel.date = this.date;
        this.billModel.year = DateUtil.yearWithDate(this.date);
        this.billModel.month = DateUtil.monthWithDate(this.date);
        this.billModel.day = DateUtil.dayWithDate(this.date);

        LoadingDialog loadingDialog = new LoadingDialog(this, this.getString(R.string.message_loading));
        loadingDialog.show();
        MoneyBillManager.getInstance().updateBill(this.billModel, error -> mHandler.post(() -> {
            if (error != null) {
                loadingDialog.dismissError(error);
            } else {
                loadingDialog.dismiss();
                MoneyInputActivity.this.didSaveBill();
            }
        }));
    }

    /**
     * Zero totals such as "0", "0." or "5-5" do nothing. With no pending operation the result is
     * saved, and a trailing operator is ignored, so "12+" saves 12. Otherwise the formula
     * collapses to its result and the key turns back to done: "12+3" shows "15", and a second tap
     * saves 15.
     */
    private void didTapDone() {
        float r = calcValue();
        if (r == 0) {
            return;
        }
		if (canDone()) {
			saveBill(r);
		} else {
			DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            String s = String.format(Locale.getDefault(), "%s", format.format(r));
            ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
            updateDoneLabel();
        }
    }

    /**
     * Returns the text after the last + or -, or the whole label when there is neither; "12+3.5"
     * gives "3.5" and "12+" gives an empty string.
     */
    private String lastNumberString() {
        String s = ((TextView) this.findViewById(R.id.amountLabel)).getText().toString();
        Integer operatorIndex = Math.max(s.lastIndexOf("+"), s.lastIndexOf("-"));
        if (operatorIndex == -1) {
            return s;
        }
        return s.substring(operatorIndex + 1);
    }

    /**
     * Appends d to the label without refreshing the done key; each caller decides whether to call
     * updateDoneLabel.
     */
    private void concatStr(String d) {
        String s = ((TextView) this.findViewById(R.id.amountLabel)).getText().toString();
        s = String.format(Locale.getDefault(), "%s%s", s, d);
        ((TextView) this.findViewById(R.id.amountLabel)).setText(s);
    }

    /**
     * The done key reads done while canDone holds and "=" while an operation is pending, showing
     * that a tap will evaluate instead of save.
     */
    private void updateDoneLabel() {
        TextView doneButton = this.findViewById(R.id.keybordDone);
        if (canDone()) {
            doneButton.setText(R.string.money_keybord_done);
        } else {
            doneButton.setText("=");
        }
    }

    /**
     * True when any of the three parts is empty, meaning no complete "a op b" is left to evaluate;
     * "12" and "12+" allow saving, and "12+3" does not.
     */
    private boolean canDone() {
        String[] strings = this.formulaComponents();
        String v1 = strings[0];
        String oper = strings[1];
        String v2 = strings[2];

        if (StringUtil.isEmpty(v1)) {
            return true;
        }
        if (StringUtil.isEmpty(oper)) {
            return true;
        }
        if (StringUtil.isEmpty(v2)) {
            return true;
        }
        return false;
    }

    /**
     * Splits the label at its last + or - into left, operator and right, or returns the whole text
     * with two empty strings when there is no operator; "12-4.5" gives "12", "-", "4.5". Callers
     * index all three slots, so the array always has length 3.
     */
    private String[] formulaComponents() {
        String s = ((TextView) this.findViewById(R.id.amountLabel)).getText().toString();
        Integer i = Math.max(s.lastIndexOf("+"), s.lastIndexOf("-"));
        if (i == -1) {
            return new String[] {s, "", ""};
        }

        String s1 = s.substring(0, i);
        String s2 = s.substring(i, i + 1);
        String s3 = s.substring(i + 1);
        return new String[] {StringUtil.toString(s1), StringUtil.toString(s2), StringUtil.toString(s3)};
    }
}
