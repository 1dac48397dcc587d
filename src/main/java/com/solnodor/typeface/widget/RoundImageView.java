/*
 * Shows the image drawable clipped to a circle or a rounded rectangle. onDraw scales the drawable
 * into an offscreen bitmap the size of the view. It then masks that bitmap with a black shape from
 * getBitmap using DST_IN, so only the pixels under the shape remain. The masked result is held
 * only weakly and the mask bitmap is reused between draws; invalidate drops both so the next draw
 * rebuilds them.
 */
package com.solnodor.typeface.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.solnodor.typeface.R;

import java.lang.ref.WeakReference;

public class RoundImageView extends ImageView {
    // 设置 圆角 类型
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;

    private Paint mPaint;
    /**
     * DST_IN keeps the image already drawn only where the mask is opaque, so the transparent
     * corners of the mask become transparent in the result.
     */
    private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private int mBorderRadius;
    private static final int BODER_RADIUS_DEFAULT = 10;
    private int type;// 圆形 or 圆角

    /**
     * Masked result from the last rebuild. The weak reference lets it be reclaimed under memory
     * pressure, in which case onDraw builds it again.
     */
    private WeakReference<Bitmap> mWeakBitmap;
    private Bitmap mMaskBitmap;
    private boolean mNeedBorder = false;

    public RoundImageView(Context context) {
        this(context, null);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // The radius defaults to 10dp converted to pixels, for example 30 px at density 3. The
        // type defaults to circle.
        mBorderRadius = attributes.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BODER_RADIUS_DEFAULT, getResources().getDisplayMetrics()));
        type = attributes.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
        attributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (type == TYPE_CIRCLE) {
            // 需要保证图片的大小为正方形
            int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // Shrinks to the smaller side, for example 300x200 becomes 200x200, so the circle mask
            // built from the width fits inside the height.
            setMeasuredDimension(width, width);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 缓存的位图只被弱引用持有，可能已被回收，需要重新生成
        Bitmap filterbm = mWeakBitmap == null ? null : mWeakBitmap.get();
        if (filterbm == null || filterbm.isRecycled()) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int dw = drawable.getIntrinsicWidth();
                int dh = drawable.getIntrinsicHeight();
                filterbm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(filterbm);
                float sx;
                if (type == TYPE_ROUND) {
                    // Round mode scales until both sides are covered. A 50x50 drawable in a
                    // 200x100 view gives sx = max(4, 2) = 4, so it is drawn 200x200 from the
                    // top-left and the bitmap cuts it to 200x100.
                    sx = Math.max(getWidth() * 1.0f / dw, getHeight() * 1.0f / dh);
                } else {
                    // Circle mode fits the shorter drawable side to the width. A 50x80 drawable in
                    // a 100-wide view gives sx = 2, so it is drawn 100x160 and the lower part is
                    // cut off.
                    sx = getWidth() * 1.0f / Math.min(dw, dh);
                }
                // 拉伸图片
                drawable.setBounds(0, 0, (int) (sx * dw), (int) (sx * dh));
                drawable.draw(mCanvas);
                // 设置模式
                if (mMaskBitmap == null || mMaskBitmap.isRecycled()) {
                    // The mask is built only when it is absent or recycled, so it keeps the size
                    // it was built at until invalidate clears it.
                    mMaskBitmap = getBitmap();
                }
                // reset clears the stroke style and colour left over from drawing the border in an
                // earlier frame, before the paint is used for compositing.
                mPaint.reset();
                mPaint.setFilterBitmap(false);
                mPaint.setXfermode(mXfermode);
                // 绘制遮罩形状
                mCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
                // 重置xfermode
                mPaint.setXfermode(null);
                canvas.drawBitmap(filterbm, 0, 0, null);
                mWeakBitmap = new WeakReference<Bitmap>(filterbm);
            }
        }
        // Runs on every draw, whether the bitmap came from the cache or was just built. When there
        // is no drawable, no image is drawn.
        if (filterbm != null) {
            mPaint.setXfermode(null);
            canvas.drawBitmap(filterbm, 0, 0, mPaint);
        }


        // Optional purple 5 px ring centred on the width, sized for the square circle layout.
        if (mNeedBorder) {
            mPaint.setColor(Color.rgb(0x80, 0, 0x80));
            mPaint.setStrokeWidth(5);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, mPaint);
        }
    }


    /**
     * Builds a new view-sized bitmap holding an opaque black shape on a transparent background;
     * only its alpha matters to DST_IN. The circle takes its centre and radius from the width.
     */
    public Bitmap getBitmap() {
        Bitmap mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 遮罩颜色
        paint.setColor(Color.BLACK);
        if (type == TYPE_ROUND) {
            RectF r = new RectF(0, 0, getWidth(), getHeight());
            mCanvas.drawRoundRect(r, mBorderRadius, mBorderRadius, paint);
        } else {
            mCanvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
        }
        return mBitmap;
    }


    /**
     * Every redraw request throws away the cached result and the mask, so a new size or drawable
     * is picked up, at the cost of rebuilding both on the next draw.
     */
    @Override
    public void invalidate() {
        // 释放缓存的位图
        mWeakBitmap = null;
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;

        }
        super.invalidate();
    }

    /**
     * Takes effect at the next draw; it does not request one.
     */
    public void setNeedBorder(boolean needBorder) {
        mNeedBorder = needBorder;
    }


}
