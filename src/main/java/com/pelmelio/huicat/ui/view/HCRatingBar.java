/*
 * Draws a star rating from two single-line text views in a bundled star font, one showing filled
 * stars and one showing empty stars. The filled row's width is set to show the rating. The width
 * of one step, minSize, is known only after a measure with an exact width, so setRating called
 * before that stores the value and initLocalParams applies it later. Touches turn an x position
 * into a rating rounded to the step size and report it through OnRatingBarChangeListener while
 * dragging and on release.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class HCRatingBar extends RelativeLayout implements View.OnTouchListener {
    /**
     * Width from the last EXACTLY measure. It is -1 until then, which also makes onTouch ignore
     * every touch.
     */
    private int widthSum = -1;
    private int height = -1;
    private int mNumStars = 5;
    private float rating = -1;
    private float stepSize = 0.1f;
    private float scoreSum = 0;
    /**
     * Pixels per step, rounded from widthSum divided by the number of steps; -1 until widthSum is
     * known.
     */
    private int minSize = -1;
    private String ratingStars = "★★★★★";
    private String unRatingStars = "☆☆☆☆☆";
    private TextView ratingText = null;
    private TextView unRatingText = null;
    private RelativeLayout.LayoutParams ratingParams = null;
    private RelativeLayout.LayoutParams unRatingParams = null;
    private OnRatingBarChangeListener onRatingbarChangeListener = null;
    /**
     * False while a setRating call waits for minSize to become known.
     */
    private boolean isProgressSetting = true;


    /**
     * Formats with at most one decimal and a dot separator whatever the device locale, so that
     * getRating can parse the string back with Float.parseFloat.
     */
    private DecimalFormat format = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public HCRatingBar(Context context) {
        super(context);
        setOnTouchListener(this);
        Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/huicat_stars.ttf");
        ratingText = new TextView(context);
        ratingText.setTypeface(face);
        unRatingText = new TextView(context);
        unRatingText.setTypeface(face);
        addView(ratingText);
        addView(unRatingText);
        initRatingText();
    }

    public void setOnRatingbarChangeListener(OnRatingBarChangeListener onRatingbarChangeListener) {
        this.onRatingbarChangeListener = onRatingbarChangeListener;
    }

    private void initRatingText() {
        ratingText.setSingleLine(true);
        unRatingText.setSingleLine(true);
        if (height == -1) {
            ratingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(30));
            unRatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(30));
        } else {
            ratingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(height));
            unRatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(height));
        }
        setRatingColor(ColorUtil.getInstance().parseColor("myblack".toLowerCase()));
        ratingText.setIncludeFontPadding(false);
        unRatingText.setIncludeFontPadding(false);
        ratingText.setText(ratingStars);
        unRatingText.setText(unRatingStars);
        ratingParams = (RelativeLayout.LayoutParams) ratingText.getLayoutParams();
        unRatingParams = (RelativeLayout.LayoutParams) unRatingText.getLayoutParams();
        initRatingParams();
    }

    private void initRatingParams() {
        // The filled row starts at zero width, so no rating is shown.
        ratingParams.width = 0;
        ratingText.setLayoutParams(ratingParams);
    }

    public void setRatingColor(int color) {
        ratingText.setTextColor(color);
        unRatingText.setTextColor(color);
    }

    public void setRatingSize(int size) {
        ratingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(size));
        unRatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(size));
    }

    // setRating 可能在尺寸确定之前调用，此时在这里补设评分进度
    private void initLocalParams() {
        // Example: widthSum 500 with 5 stars and a step of 0.1 gives 50 steps, so minSize is 10px.
        if (widthSum != -1)
            minSize = (int) (widthSum / (mNumStars / stepSize) + 0.5);
        scoreSum = mNumStars / stepSize;
        // Applies a rating deferred by setRating exactly once and reports it as not coming from
        // the user; a deferred rating of 0 or less is not applied.
        if (rating > 0 && !isProgressSetting) {
            isProgressSetting = true;
            ratingParams.width = (int) (minSize * (rating / stepSize) + 0.5);
            ratingText.setLayoutParams(ratingParams);
            if (onRatingbarChangeListener != null)
                onRatingbarChangeListener.onRatingChanged(HCRatingBar.this, format.format(rating), false);
        }

    }

    public void setNumStars(int numStars) {
        if (numStars > 0) {
            this.mNumStars = numStars;
            // The new count takes effect on the next measure that gives an exact width, where
            // initLocalParams recomputes minSize.
            requestLayout();
        }
    }

    public int getNumStars() {
        return mNumStars;
    }

    public void setRating(float rating) {
        this.rating = rating;
        // 尺寸未确定时推迟到 initLocalParams 中设置
        if (minSize != -1) {
            isProgressSetting = true;
            ratingParams = (RelativeLayout.LayoutParams) ratingText.getLayoutParams();
            // Example: minSize 10 and rating 3.2 make the filled row 320px wide.
            ratingParams.width = (int) (minSize * (rating / stepSize) + 0.5);
            ratingText.setLayoutParams(ratingParams);
            if (onRatingbarChangeListener != null)
                onRatingbarChangeListener.onRatingChanged(HCRatingBar.this, format.format(rating), false);
        } else {
            isProgressSetting = false;
            Log.e("setRating : time", "time=" + System.currentTimeMillis());
        }
    }

    public float getRating() {
        // Rounds through the formatter, so 2.4000001 reads back as 2.4; it returns -1 when no
        // rating was ever set.
        return Float.parseFloat(format.format(rating));
    }

    public void setStepSize(float stepSize) {
        if (stepSize <= 0)
            return;
        this.stepSize = stepSize;
        // Recomputes minSize at once when the width is already known, and applies any deferred
        // rating.
        initLocalParams();
    }

    public float getStepSize() {
        return stepSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact width sets widthSum; under wrap-content measures minSize stays unset and
        // setRating keeps deferring.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            widthSum = MeasureSpec.getSize(widthMeasureSpec);
            initLocalParams();
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float touchX = event.getX();
        float newRating;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (touchX < 0 || touchX > widthSum)
                    break;
                // Rounds the touch to the nearest step: touchX 237 with minSize 10 gives 23.7+0.5,
                // which truncates to 24 steps, or 2.4 stars. A result above the star count is
                // ignored.
                newRating = (int) ((touchX / minSize) + 0.5) * stepSize;
                if (Math.abs(rating - newRating) != 0 && newRating <= mNumStars) {
                    rating = newRating;
                    ratingParams.width = (int) (minSize * (rating / stepSize) + 0.5);
                    ratingText.setLayoutParams(ratingParams);
                    if (onRatingbarChangeListener != null)
                        onRatingbarChangeListener.onRatingChanging(HCRatingBar.this, format.format(rating));
                }
                break;

            // During a drag only onRatingChanging fires; onRatingChanged with fromUser true waits
            // for ACTION_UP or ACTION_CANCEL.
            case MotionEvent.ACTION_MOVE:
                if (touchX < 0 || touchX > widthSum)
                    break;
                newRating = (int) ((touchX / minSize) + 0.5) * stepSize;
                if (Math.abs(rating - newRating) != 0 && newRating <= mNumStars) {
                    rating = newRating;
                    if (onRatingbarChangeListener != null)
                        onRatingbarChangeListener.onRatingChanging(HCRatingBar.this, format.format(rating));
                    ratingParams.width = (int) (minSize * (rating / stepSize));
                    ratingText.setLayoutParams(ratingParams);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onRatingbarChangeListener != null)
                    onRatingbarChangeListener.onRatingChanged(HCRatingBar.this, format.format(rating), true);
                break;
            default:
                break;
        }
        // Stops a scrolling parent from taking over the drag; returning true keeps move and up
        // events coming to this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public interface OnRatingBarChangeListener {


        /**
         * Notification that the rating has changed.
         *
         * @param ratingBar The RatingBar whose rating has changed.
         * @param rating    The current rating, formatted.
         * @param fromUser  True if the change was made by a touch.
         */
        public void onRatingChanged(HCRatingBar ratingBar, String rating, boolean fromUser);

        /**
         * Called on each step change while a touch is down; the final value follows through
         * onRatingChanged.
         */
        public void onRatingChanging(HCRatingBar ratingBar, String rating);
    }
}
