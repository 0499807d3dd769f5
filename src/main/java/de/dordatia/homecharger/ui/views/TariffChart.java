/*
 * Draws a 24-hour clock dial in which one time window is painted as a wedge in a main colour and
 * the rest of the day in a side colour. setTariff turns minutes of the day into canvas angles held
 * in fields. onSizeChanged fixes the square dial bounds, lays out the inner PieView inset by the
 * rim width and precomputes the coordinates of the nicks and labels. onDraw then paints the rim,
 * nicks and hour labels, while the child PieView paints the two wedges from the same angle fields
 * with the shared pie paint.
 */
package de.dordatia.homecharger.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.dordatia.homecharger.R;

public class TariffChart extends ViewGroup {

    private final static String TAG = TariffChart.class.getSimpleName();

    private Paint mPiePaint;
    private Paint mTextPaint;
    /**
     * Zero means no size was given, so init keeps the text paint's own default size.
     */
    private float mTextHeight = 0;

    private PieView mPieView;
    private float mStartAngle;
    private float mEndAngle;
    private float mSweepAngle;
    /**
     * Width of the band between the outer circle and the inner pie on each side, so the pie's
     * diameter is the dial diameter minus twice this.
     */
    private float mRimWidth = 0;
    private float mLongNickLength = 0;
    private float mShortNickLength = 0;
    /**
     * Each coordinate array holds 48 entries, one per half hour, with index 0 at the top and going
     * clockwise; they stay null until onSizeChanged fills them.
     */
    int[] mStartLinesX;
    int[] mStartLinesY;
    int[] mEndLinesX;
    int[] mEndLinesY;
    int[] mTextLinesX;
    int[] mTextLinesY;
    private RectF mPieBounds = new RectF();

    private int mMainTariffColor;
    private int mSideTariffColor;
    private int mRimColor;
    private int mRimFillColor;

    public TariffChart(Context context) {
        super(context);
        init();
    }

    public TariffChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.Chart,
            0, 0
        );

        try {
            mTextHeight = a.getDimension(R.styleable.Chart_textHeight, 0);
            // getDimension returns these fallbacks unconverted, so the defaults are pixels; the
            // one-argument constructor leaves all of these fields at zero.
            mRimWidth = a.getDimension(R.styleable.Chart_rimWidth, 70.0f);
            mLongNickLength = a.getDimension(R.styleable.Chart_longNickLength, 20.0f);
            mShortNickLength = a.getDimension(R.styleable.Chart_shortNickLength, 10.0f);
            mRimColor = a.getColor(R.styleable.Chart_rimColor, 0xff333333);
            mRimFillColor = a.getColor(R.styleable.Chart_rimFillColor, 0xff000000);
        } finally {
            a.recycle();
        }

        init();
    }

    public void setTariff(final int currentStartTime, final int currentEndTime, final int mainColor, final int sideColor)
    {
        mMainTariffColor = mainColor;
        mSideTariffColor = sideColor;
        // Times are minutes since midnight, so each minute is a quarter degree; subtracting 90
        // puts midnight at the top because canvas angles start at three o'clock and run clockwise,
        // so 720 gives 90, the bottom.
        mStartAngle = currentStartTime * 360.0f / 1440.0f - 90.0f;
        mEndAngle = currentEndTime * 360.0f / 1440.0f - 90.0f;
        // For times from 0 to 1440 the angle lies between -90 and 270, so this lifts negatives
        // into 0 to 360; minute 0 gives -90 and then 270.
        if(mStartAngle < 0) {
            mStartAngle = 360 - Math.abs(mStartAngle);
        }
        if(mEndAngle < 0) {
            mEndAngle = 360 - Math.abs(mEndAngle);
        }
        // A window that crosses the top wraps round: start 1320 gives 240 and end 360 gives 0, so
        // the sweep is 360 - 240 = 120 degrees, eight hours. Equal times give a sweep of zero, and
        // the side wedge then fills the whole circle.
        if(mEndAngle >= mStartAngle) {
            mSweepAngle = mEndAngle - mStartAngle;
        }
        else {
            mSweepAngle = 360 - (mStartAngle - mEndAngle);
        }

        Log.d(TAG, String.format("start angle=%f, end angle=%f, sweep angle=%f", mStartAngle, mEndAngle, mSweepAngle));

        // The pie slices are drawn by the child view, whose size does not change, so it is redrawn
        // itself along with this view, and a layout pass is requested.
        invalidate();
        mPieView.invalidate();
        requestLayout();
    }

    /**
     * Draws the rim, the hour nicks and the hour labels to the Canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw rim behind pie slice
        mPiePaint.setColor(mRimFillColor);
        // The pie child is inset by the rim width, so only a ring of this fill stays visible
        // around it.
        canvas.drawCircle(mPieBounds.centerX(), mPieBounds.centerY(), mPieBounds.width() / 2, mPiePaint);
        mPiePaint.setColor(mRimColor);
        mPiePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mPieBounds.centerX(), mPieBounds.centerY(), mPieBounds.width() / 2, mPiePaint);

        // The paint is shared with PieView, which draws filled wedges, so the stroke style must be
        // reset here.
        mPiePaint.setStyle(Paint.Style.FILL);
        // Each pass takes a full-hour entry and the half-hour entry after it, so 24 passes draw
        // all 48 nicks and label hours 0 to 23 at the even positions.
        for(int idx = 0; idx < mStartLinesX.length; idx += 2)
        {
            canvas.drawLine(mStartLinesX[idx], mStartLinesY[idx], mEndLinesX[idx], mEndLinesY[idx], mPiePaint);
            canvas.drawLine(mStartLinesX[idx + 1], mStartLinesY[idx + 1], mEndLinesX[idx + 1], mEndLinesY[idx + 1], mPiePaint);
            canvas.drawText(String.valueOf(idx / 2), mTextLinesX[idx], mTextLinesY[idx], mTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is not read; the width is the given size, raised to the padded minimum if
        // that is larger.
        int chosenWidth = Math.max(
                getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec));

        // Height follows the width, limited by the given height if there is one
        int chosenHeight = getPaddingBottom() + chosenWidth + getPaddingTop();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height size leaves the square height; otherwise a width of 600 and a height size
        // of 400 make the view 600 by 400, and onSizeChanged then shrinks the dial to 400.
        if(heightSize != 0){
            chosenHeight = Math.min(heightSize, chosenHeight);
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * The child is positioned in onSizeChanged instead, so nothing is placed here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Account for padding
        float xPad = (getPaddingLeft() + getPaddingRight());
        float yPad = (getPaddingTop() + getPaddingBottom());

        float ww = w - xPad;
        float hh = h - yPad;

        // The dial is the largest square that fits inside the padding, anchored at its top-left
        // corner.
        float diameter = Math.min(ww, hh);
        mPieBounds = new RectF(
                0.0f,
                0.0f,
                diameter,
                diameter
        );
        mPieBounds.offsetTo(getPaddingLeft(), getPaddingTop());
        // With a 400 pixel dial and a 70 pixel rim the pie becomes 260 pixels wide, centred on the
        // dial.
        mPieView.layout((int) (mPieBounds.left + mRimWidth),
                (int) (mPieBounds.top + mRimWidth),
                (int) (mPieBounds.right - mRimWidth),
                (int) (mPieBounds.bottom - mRimWidth));

        int radiusSteps = 48;
        mStartLinesX = new int[radiusSteps];
        mStartLinesY = new int[radiusSteps];
        mEndLinesX = new int[radiusSteps];
        mEndLinesY = new int[radiusSteps];
        mTextLinesX = new int[radiusSteps];
        mTextLinesY = new int[radiusSteps];

        float dist = diameter / 2;
        float rimDist = mRimWidth * 0.5f;
        // Starting at the top, going clockwise in half-hour steps
        for (int i=0; i < radiusSteps; i++) {
            // The step is 2π/48 radians, 7.5 degrees or half an hour; adding 3π/2 makes index 0
            // point up in screen coordinates, where y grows downward, and index 12 lands at 0
            // radians on the right.
            double rad = (i * 0.1308997f + 3 * Math.PI / 2) % (2 * Math.PI);

            double cos = Math.cos(rad);
            double sin = Math.sin(rad);

            mStartLinesX[i] = (int) (mPieBounds.centerX() + dist * cos);
            mStartLinesY[i] = (int) (mPieBounds.centerY() + dist * sin);

            // Full hours get a long nick, half hours a short one
            if(i % 2 == 0) {
                mEndLinesX[i] = (int) (mPieBounds.centerX() + (dist - mLongNickLength) * cos);
                mEndLinesY[i] = (int) (mPieBounds.centerY() + (dist - mLongNickLength) * sin);
            }
            else
            {
                mEndLinesX[i] = (int) (mPieBounds.centerX() + (dist - mShortNickLength) * cos);
                mEndLinesY[i] = (int) (mPieBounds.centerY() + (dist - mShortNickLength) * sin);
            }

            // Labels sit in the middle of the rim, then move 10 pixels in x toward the centre and
            // down by 10(1 - sin) pixels: 20 at the top, 10 at the sides and 0 at the bottom.
            mTextLinesX[i] = (int) (mPieBounds.centerX() + (dist - rimDist) * cos) - (int) (10 * cos);
            mTextLinesY[i] = (int) (mPieBounds.centerY() + (dist - rimDist) * sin) + (int) (10 * (1 + (-1 * sin)));
        }

    }

    private void init() {
        // A ViewGroup skips onDraw unless told otherwise; the rim, nicks and labels are drawn there.
        setWillNotDraw(false);
        mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPiePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xff000000);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Only the two-argument constructor can supply a text height, because it reads the
        // attributes before calling init.
        if (mTextHeight == 0) {
            mTextHeight = mTextPaint.getTextSize();
        } else {
            mTextPaint.setTextSize(mTextHeight);
        }
        mPieView = new PieView(getContext());
        addView(mPieView);

        //Set default data in edit mode so the developer can see it
        if (isInEditMode()) {
            Resources res = getResources();
            // Sample window from 12:00 to 17:00 for the layout preview.
            setTariff(720, 1020, res.getColor(R.color.t1), res.getColor(R.color.t2));
        }
    }

    /**
     * Child that fills the area inside the rim and draws two wedges from the outer view's angle
     * fields using its pie paint.
     */
    private class PieView extends View {

        RectF mBounds;

        public PieView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The child's canvas starts at its own top-left corner, so the arc bounds are simply
            // its size.
            mBounds = new RectF(0.0f, 0.0f, w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            mPiePaint.setColor(mMainTariffColor);
            // The main wedge runs from start to end and the side wedge from end over the remaining
            // degrees, so together they always cover the full circle.
            canvas.drawArc(mBounds, mStartAngle,
                    mSweepAngle, true, mPiePaint);

            mPiePaint.setColor(mSideTariffColor);
            canvas.drawArc(mBounds, mEndAngle,
                    360 - mSweepAngle, true, mPiePaint);
        }
    }
}
