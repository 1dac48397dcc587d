/*
 * Horizontal segmented selector with one equal-width cell per string in the timePick array.
 * onMeasure sets the cell width and height, either from an exact size or from 160dp by 30dp
 * defaults, and makes the corner radius half the height. onDraw paints a rounded background, then
 * a rounded highlight behind the selected cell, then each label centred in its cell. onTouchEvent
 * treats a press that moved less than 10 px horizontally as a tap. It then selects the cell under
 * the press point, notifies the listener and redraws.
 */
package com.solnodor.typeface.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solnodor.common.util.DensityUtils;
import com.solnodor.typeface.R;

public class TimePickView extends View {
    //字体大小
    private float mTextSize;
    private float mTextSelectSize;

    private int mTextColor;//默认字体颜色
    private int mTextSelectColor;//被选中时的字体颜色

    private int mBackColor;//背景色
    private int mSelectColor;//选中颜色
    private int mRadiusSize;

    private String[] titles;

    /**
     * Press x recorded on ACTION_DOWN; the tap hit test uses this point, not the release point.
     */
    private float mDownX;
    private float mDownY;
    private float mMoveX;
    private float mMoveY;
    /**
     * Horizontal distance from the press point to the latest move event; it is reset on each
     * press.
     */
    private float moveSize = 0;


    private Paint mPaint;
    private Path mPath;

    private int selectIndex = 0;//默认选中第一个

    private float mWidth;
    private float mHeight;
    private int mStartX = 0;
    /**
     * Cell size. init sets it from dp defaults, and onMeasure overwrites each dimension when that
     * dimension is exact.
     */
    private float mItemMinWidth, mItemMinheight;

    public TimePickView(Context context) {
        this(context, null);
    }

    public TimePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    private void init(Context context,AttributeSet attrs) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPath = new Path();

        mItemMinWidth = DensityUtils.dip2px(context, 160);
        mItemMinheight= DensityUtils.dip2px(context, 30);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TimePickView);
        mTextColor = attributes.getColor(R.styleable.TimePickView_tpTextColor,context.getResources().getColor(R.color.text_hint_color));
        mTextSelectColor = attributes.getColor(R.styleable.TimePickView_tpSelectTextColor,context.getResources().getColor(R.color.white));

        mBackColor = attributes.getColor(R.styleable.TimePickView_tpBackColor,context.getResources().getColor(R.color.back_color));
        mSelectColor = attributes.getColor(R.styleable.TimePickView_tpSelectColor,context.getResources().getColor(R.color.select_time_bg));
        // Unselected text defaults to 14sp and selected text to 16sp, both converted to pixels.
        mTextSize = attributes.getDimension(R.styleable.TimePickView_tpTextSize,(int)DensityUtils.sp2px(context,14));
        mTextSelectSize = attributes.getDimension(R.styleable.TimePickView_tpSelectTextSize,(int)DensityUtils.sp2px(context,16));

        // Only a starting value; onMeasure always recomputes the radius as half the cell height.
        mRadiusSize = attributes.getDimensionPixelSize(R.styleable.TimePickView_tpSelectTextSize,(int)mItemMinheight/2);
        attributes.recycle();
        // titles sets the cell count for measuring, drawing and hit testing, so it must be loaded
        // before the first measure.
        titles=context.getResources().getStringArray(R.array.timePick);
    }
    public void setListener(ItemSelectChange listener) {
        mListener = listener;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The draw filter turns on antialiasing and bitmap filtering for everything drawn on this
        // canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        drawBackgrund(canvas);

        for (int i = 0; i < titles.length; i++) {
            // Resetting for each label clears the previous label's colour and size. The selected
            // cell sets the colour twice: first for its highlight, then for its text.
            mPaint.reset();
            if (i == selectIndex) {//表示选中的
                mPaint.setColor(mSelectColor);
                // The float drawRoundRect overload needs API 21. Below that, neither the highlight
                // nor the background is drawn, but the text still is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(i * mItemMinWidth, 0, (i + 1) * mItemMinWidth, mItemMinheight, mRadiusSize, mRadiusSize, mPaint);
                }

                mPaint.setColor(mTextSelectColor);
                mPaint.setTextSize(mTextSelectSize);
            } else {
                mPaint.setColor(mTextColor);
                mPaint.setTextSize(mTextSize);
            }
            //计算文本的宽度
            float measureText = mPaint.measureText(titles[i]);

            mStartX+=mItemMinWidth;

            //获取文本的基线位置
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // ascent is negative, so this centres the text vertically. For example, height 30,
            // ascent -11 and descent 3 give (30 - 3 + 11) / 2 = 19.
            float baseLine = (mItemMinheight - fm.descent - fm.ascent) / 2;
            // Centres the text horizontally in cell i. For example, cell width 160, text width 40
            // and i = 1 give 60 + 160 = 220.
            canvas.drawText(titles[i], (mItemMinWidth - measureText) / 2 + mItemMinWidth * i, baseLine, mPaint);

        }
    }


    /**
     * Fills the whole measured area with the background colour as a rounded rectangle.
     */
    private void drawBackgrund(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(mBackColor);
        mPath.reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0,0,mWidth,mHeight,mRadiusSize,mRadiusSize,mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //设置具体宽度
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = getMeasuredWidth();
            // An exact width is split evenly, for example 480 px over 3 titles gives 160 px cells.
            // Otherwise the width is the cell width times the number of titles.
            mItemMinWidth = mWidth / titles.length;
        } else {
            mWidth = mItemMinWidth * (titles.length);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = getMeasuredHeight();
            mItemMinheight = mHeight;
        } else {
            mHeight = mItemMinheight;
        }
        // A radius of half the height makes the ends of the background and highlight semicircular,
        // replacing any radius read in init.
        mRadiusSize=(int)(mItemMinheight/2);

        setMeasuredDimension((int) mWidth, (int) mHeight);
    }

    public interface ItemSelectChange  {
        void onItemSelectChange(int index);
    }

    private ItemSelectChange mListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                // Clearing the distance here stops an earlier drag from blocking a later tap.
                moveSize = 0;
                break;
            case MotionEvent.ACTION_UP: {
                //未滑动时视为点击
                if (moveSize < 10) {
                    //直接根据mDownX的位置
                    for (int i = 0; i < titles.length; i++) {
                        // Each cell spans (left, right], so x = 200 with 160 px cells selects
                        // index 1. A press at exactly 0, or past the last cell, matches no cell
                        // and keeps the previous selection.
                        if (i * mItemMinWidth < mDownX & mDownX <= (i + 1) * mItemMinWidth) {
                            selectIndex = i;//表示选中
                            break;
                        }
                    }

                    // The listener is called on every tap, even when the index did not change.
                    if (mListener != null) {
                        mListener.onItemSelectChange(selectIndex);
                    }
                    invalidate();

                }
            }
            return true;
            case MotionEvent.ACTION_MOVE: {
                mMoveX = event.getX();
                // Only horizontal movement is counted, so a vertical drag still ends as a tap.
                moveSize = Math.abs(mDownX - mMoveX);
            }

        }
        // Consuming every event, including DOWN, keeps the MOVE and UP events of the gesture
        // coming to this view.
        return true;
    }
}
