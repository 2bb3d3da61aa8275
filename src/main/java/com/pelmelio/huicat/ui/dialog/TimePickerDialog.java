/*
 * Shows a bottom-anchored dialog with five wheels for year, month, day, hour and minute, and
 * reports the picked moment as epoch milliseconds. Every show() runs initDialog, which presets
 * each wheel from initTimeMillis and bounds the year wheel by minTimeMillis and maxTimeMillis, so
 * the setters take effect on the next show. The wheel listeners keep the year, month, day, hour
 * and minute fields in step with the wheels, and a year or month change rebuilds the day wheel to
 * fit that month's length. The confirm button turns those fields into a local Date and passes its
 * time to the TimeChangeListener.
 */
package com.pelmelio.huicat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.NumericWheelAdapter;
import com.pelmelio.huicat.ui.listener.OnWheelChangedListener;
import com.pelmelio.huicat.ui.view.HCWheelView;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TimePickerDialog extends Dialog {

    /**
     * Receives the confirmed time in epoch milliseconds, built in the default time zone by the
     * confirm button.
     */
    public interface TimeChangeListener {
        public void onTimeChanged(long selectedTimeMillis);
    }

    /**
     * Lower bound for the year wheel; it stays 0 unless setMinTimeMillis is called, so the first
     * year is whatever Utils.getYear gives for epoch zero.
     */
    private long minTimeMillis;
    private long maxTimeMillis;
    private long currentTimeMillis;

    private HCWheelView wv_year;
    private HCWheelView wv_month;
    private HCWheelView wv_day;
    private HCWheelView wv_hour;
    private HCWheelView wv_minute;
    private TimeChangeListener timeListener;
    private long selectedTimeMillis;
    
    /**
     * Last values chosen on the wheels, with month 1-based; the confirm button reads all five, and
     * initWheelDay reads year and month to size the day wheel.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * Both are used as raw pixels: the wheels take them through TEXT_SIZE and the buttons through
     * COMPLEX_UNIT_PX.
     */
    private int defaultTimeSize = DensityUtil.getPx(18);
    private int btnTextSize = DensityUtil.getPx(20);
    private RelativeLayout btnLayout = null;

    private Button confirmBtn;
    private Button cancelBtn;
    private Context mContext;
    /**
     * Moment the wheels are preset to; the one-argument constructor sets it to now, otherwise it
     * stays 0 until setInitTimeMillis is called.
     */
    private long initTimeMillis;

    public TimePickerDialog(final Context context, TimeChangeListener l) {
        super(context, R.style.MenusDialog);

        mContext = context;
        timeListener = l;

        currentTimeMillis = System.currentTimeMillis();
        setContentView(R.layout.timepicker);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.MyDialogToggleStyle);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width combined with bottom gravity makes the dialog a sheet along the bottom edge
        // of the screen.
        lp.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
        
        // Default upper bound of 31 December 9999 at local midnight, since the deprecated Date
        // constructor takes the year minus 1900 and a zero-based month.
        Date date  = new Date(9999 - 1900, 11, 31);
        maxTimeMillis = date.getTime();
    }

    public TimePickerDialog(Context context) {
        this(context, null);
        initTimeMillis = System.currentTimeMillis();
    }

    /**
     * The setters only store values; they are applied the next time show() rebuilds the wheels.
     */
    public void setMinTimeMillis(long minTimeMillis) {
        this.minTimeMillis = minTimeMillis;
    }

    public void setTimeListener(TimeChangeListener timeListener) {
        this.timeListener = timeListener;
    }

    public void setMaxTimeMillis(long maxTimeMillis) {
        this.maxTimeMillis = maxTimeMillis;
    }

    public void setInitTimeMillis(long initTimeMillis) {
        this.initTimeMillis = initTimeMillis;
    }

    /**
     * Year and month must be set before initWheelDay runs, because it sizes the day wheel from
     * them; day is taken from initTimeMillis first, because initWheelDay keeps it only if it fits
     * the month.
     */
    private void initDialog() {

        wv_year = (HCWheelView) findViewById(R.id.year);
        initWheelYear();

        wv_month = (HCWheelView) findViewById(R.id.month);
        initWheelMonth();

        wv_day = (HCWheelView) findViewById(R.id.day);
        day = Integer.parseInt(Utils.getDay(initTimeMillis));
        initWheelDay();

        wv_hour = (HCWheelView) findViewById(R.id.hour);
        initWheelHour();

        wv_minute = (HCWheelView) findViewById(R.id.minute);
        initWheelMinute();

        btnLayout = (RelativeLayout) findViewById(R.id.btn_layout);
        btnLayout.setPadding(DensityUtil.getPx(5), 0, DensityUtil.getPx(5), 0);

        // The buttons and the wheel listeners are added on the first show only, while confirmBtn
        // is still null; later shows preset the wheels again.
        initCancelBtn();
        initConfirmBtn();
    }

    private void initCancelBtn() {
        if (btnLayout != null && cancelBtn == null) {
            cancelBtn = new Button(mContext);
            cancelBtn.setGravity(Gravity.CENTER);
            btnLayout.addView(cancelBtn);
            cancelBtn.setBackgroundColor(Color.WHITE);
            cancelBtn.setText("取消");
            cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            cancelBtn.setTextColor(mContext.getResources().getColor(R.color.myblue));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without calling the listener, so the values chosen on the wheels are
                    // dropped.
                    TimePickerDialog.this.dismiss();
                }
            });

        }
    }

    private void initConfirmBtn() {
        if (btnLayout != null && confirmBtn == null) {
            confirmBtn = new Button(mContext);
            confirmBtn.setGravity(Gravity.CENTER);
            // Added before its layout params are read, so the RelativeLayout has already given it
            // RelativeLayout.LayoutParams for the cast below.
            btnLayout.addView(confirmBtn);
            confirmBtn.setBackgroundColor(Color.WHITE);
            confirmBtn.setText("完成");
            confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            confirmBtn.setTextColor(mContext.getResources().getColor(R.color.myblue));
            
            // Aligning right puts the confirm button at the opposite end from the cancel button,
            // which keeps the default top-left position.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmBtn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            confirmBtn.setLayoutParams(params);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the click does nothing and the dialog stays open.
                    if (timeListener != null) {
                        // Date takes the year minus 1900 and a zero-based month in local time; for
                        // 2024-03-15 09:30 this is new Date(124, 2, 15, 9, 30), with seconds at
                        // zero.
                        Date date = new Date(year - 1900, month - 1, day, hour, minute);
                        timeListener.onTimeChanged(date.getTime());
                        TimePickerDialog.this.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 年
     */
    private void initWheelYear() {

        if (wv_year != null) {
            int minYear = Integer.parseInt(Utils.getYear(minTimeMillis));
            int maxYear = Integer.parseInt(Utils.getYear(maxTimeMillis));
            int curYear = Integer.parseInt(Utils.getYear(initTimeMillis));

            wv_year.setAdapter(new NumericWheelAdapter(minYear, maxYear));
            // The wheel wraps around only for a span of more than five years; for 2020 to 2024 it
            // stops at both ends.
            wv_year.setCyclic(maxYear - minYear > 5);
            wv_year.setLabel("年");
            year = curYear;
            // The index counts from the first year: with minYear 2000 and an initial year of 2024
            // the wheel shows item 24.
            wv_year.setCurrentItem(curYear - minYear);
            wv_year.TEXT_SIZE = defaultTimeSize;
            if (confirmBtn == null) wv_year.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(HCWheelView wheel, int oldValue, int newValue) {
                    // The year is read from the adapter's item text, not taken from the index.
                    year = Integer.parseInt(wheel.getAdapter().getItem(newValue));
                    // February's day count depends on the year.
                    initWheelDay();
                }
            });
        }
    }

    /**
     * Months with 31 and 30 days, stored as strings because they are matched against month + "";
     * February is handled apart by the leap year test.
     */
    String months_big[] = { "1", "3", "5", "7", "8", "10", "12" };
    String months_little[] = { "4", "6", "9", "11" };
    final List<String> list_big = Arrays.asList(months_big);
    final List<String> list_little = Arrays.asList(months_little);

    /**
     * 月
     */
    private void initWheelMonth() {
        if (wv_month != null) {
            // Items run from 1 to 12, so the index is the month minus one.
            wv_month.setAdapter(new NumericWheelAdapter(1, 12));
            wv_month.setCyclic(true);
            wv_month.setLabel("月");
            month = Integer.parseInt(Utils.getMonth(initTimeMillis));
            wv_month.setCurrentItem(Integer.parseInt(Utils.getMonth(initTimeMillis)) - 1);
            wv_month.TEXT_SIZE = defaultTimeSize;
            if (confirmBtn == null) wv_month.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(HCWheelView wheel, int oldValue, int newValue) {
                    month = Integer.parseInt(wheel.getAdapter().getItem(newValue));
                    initWheelDay();
                }
            });
        }
    }

    /**
     * 日
     */
    private void initWheelDay() {
        if (wv_day != null) {
            wv_day.setCyclic(true);
            wv_day.setLabel("日");
            wv_day.TEXT_SIZE = defaultTimeSize;
            // Zero-based index of the selected day. A value of -1, or a day past the month's end,
            // falls back to selecting the last day of the month.
            int curDay = day - 1;
            if (confirmBtn == null) wv_day.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(HCWheelView wheel, int oldValue, int newValue) {
                    day = Integer.parseInt(wheel.getAdapter().getItem(newValue));
                }
            });

            // 判断大小月及是否闰年,用来确定"日"的数据
            if (month == 2) {
                // Gregorian leap rule: 2024 and 2000 give 29 days, while 1900 gives 28 because it
                // is divisible by 100 but not by 400.
                if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 29));
                } else {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 28));
                }
            }
            if (list_big.contains(month + "")) {
                wv_day.setAdapter(new NumericWheelAdapter(1, 31));
            } else if (list_little.contains(month + "")) {
                wv_day.setAdapter(new NumericWheelAdapter(1, 30));
            }
            // Example: with day 31 and the month changed to 4, curDay is 30, which is not below
            // the 30 items, so the wheel moves to item 29 and day becomes 30, matching the shown
            // item.
            if (curDay == -1 || curDay >= wv_day.getAdapter().getItemsCount()) {
                wv_day.setCurrentItem(wv_day.getAdapter().getItemsCount() - 1);
                day = wv_day.getAdapter().getItemsCount();
            } else {
                wv_day.setCurrentItem(curDay);
                day = curDay + 1;
            }

        }
    }

    /**
     * 时
     */
    private void initWheelHour() {
        // Items start at 0, so the hour itself is the index. This method and initWheelMinute have
        // no null check and rely on the findViewById calls in initDialog having run first.
        wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
        wv_hour.setCyclic(true);
        wv_hour.setLabel("时");
        hour = Integer.parseInt(Utils.getHour(initTimeMillis));
        wv_hour.setCurrentItem(Integer.parseInt(Utils.getHour(initTimeMillis)));
        wv_hour.TEXT_SIZE = defaultTimeSize;
        if (confirmBtn == null) wv_hour.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(HCWheelView wheel, int oldValue, int newValue) {
                hour = Integer.parseInt(wheel.getAdapter().getItem(newValue));
            }
        });
    }

    /**
     * 分
     */
    private void initWheelMinute() {
        // Same layout as the hour wheel: items 0 to 59, with the index equal to the minute.
        wv_minute.setAdapter(new NumericWheelAdapter(0, 59));
        wv_minute.setCyclic(true);
        wv_minute.setLabel("分");
        minute = Integer.parseInt(Utils.getMinute(initTimeMillis));
        wv_minute.setCurrentItem(Integer.parseInt(Utils.getMinute(initTimeMillis)));
        wv_minute.TEXT_SIZE = defaultTimeSize;
        if (confirmBtn == null) wv_minute.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(HCWheelView wheel, int oldValue, int newValue) {
                minute = Integer.parseInt(wheel.getAdapter().getItem(newValue));
            }
        });
    }

    @Override
    public void dismiss() {
        // No extra work is done here; the wheels and buttons stay attached for the next show.
        super.dismiss();
    }

    @Override
    public void show() {
        // The wheels are preset on every show, using the current values of the min, max and initial
        // times; the buttons are built on the first.
        initDialog();
        super.show();
    }

    /**
     * The wheel getters return null until the first show(), since the wheels are looked up only in
     * initDialog.
     */
    public HCWheelView getYearView() {
        return wv_year;
    }

    public HCWheelView getMonthView() {
        return wv_month;
    }

    public HCWheelView getDayView() {
        return wv_day;
    }

    public HCWheelView getHourView() {
        return wv_hour;
    }

    public HCWheelView getMinuteView() {
        return wv_minute;
    }

}
