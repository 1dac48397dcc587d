/*
 * Shows a small draggable overlay window above other apps and opens CameraActivity when it is
 * tapped twice quickly. The constructor fixes the window parameters, showWindow inflates the
 * layout and adds it with the anonymous touch listener, and disMissWindow removes it again. Both
 * touch handlers share clickCount and upClickTime for double-tap detection. They move the window
 * by rewriting layoutParams.x/y and calling updateViewLayout.
 */
package com.solnodor.typeface.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solnodor.typeface.R;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;

/**
 * 悬浮窗的一个封装类
 *
 */
public class LiveWindowManager implements View.OnTouchListener
{
    private Context mContext;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;
    private boolean isShow = false;

    private int phoneWidth;
    private int phoneHeight;
    private int mTouchStartX;
    private int mTouchStartY;
    /**
     * Counts presses that begin within 200 ms of the previous release and is reset to 0 otherwise;
     * a value of exactly 1 on release means a double tap.
     */
    private int clickCount;
    //上次抬起的时间
    private long upClickTime;

    /**
     * The window is sized 200 by 240 pixels here and starts at offset 0,0.
     */
    public LiveWindowManager(Context context , int width , int height) {
        mContext = context;
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        //根据系统版本选择悬浮窗类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // TYPE_PHONE is not accepted for overlays from apps targeting Android O and later,
            // hence the split by version.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;//8.0新特性
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Not focusable, so keys go to the app underneath; not touch-modal, so touches outside the
        // window pass through to other windows; watching outside touches delivers ACTION_OUTSIDE
        // for them.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR ;

        //设置悬浮框的宽高
        layoutParams.width = 200;
        layoutParams.height = 240;

        phoneWidth = 240;
        phoneHeight = 200;

        layoutParams.x = 0 ;
        layoutParams.y = 0 ;
        // RGBA_8888 lets the inflated layout show transparency over what lies beneath.
        layoutParams.format = PixelFormat.RGBA_8888;
    }

    /**
     * Attaches the anonymous onTouchListener field, not this class's own onTouch method.
     */
    public void showWindow(){
        isShow = true;
        view = LayoutInflater.from(mContext).inflate(R.layout.window_live_view,null);
        view.setOnTouchListener(onTouchListener);
        windowManager.addView(view,layoutParams);
    }

    /**
     * Removes the view stored by the last showWindow, so it must follow a showWindow call.
     */
    public void disMissWindow(){
        isShow = false;
        windowManager.removeView(view);
    }


    public boolean isShowing(){
        return  isShow;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                Log.e("LiveWindowManager","按下悬浮窗");

                mTouchStartX = (int)event.getRawX();
                mTouchStartY = (int)event.getRawY();

                long currentTime = System.currentTimeMillis();
                //判断点击时间是否为双击
                if (currentTime - upClickTime <200){
                    // upClickTime starts at 0, so the first press always resets the count; a
                    // second press within 200 ms of the first release makes it 1.
                    clickCount ++;
                }else{
                    clickCount = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("LiveWindowManager","移动悬浮窗");
                int x = (int) (event.getRawX()) - mTouchStartX;
                int y = (int) (event.getRawY()) -mTouchStartY;

                layoutParams.x = x ;
                layoutParams.y = y ;

                windowManager.updateViewLayout(view,layoutParams);
                break;

            case MotionEvent.ACTION_UP:
                Log.e("LiveWindowManager","抬起悬浮窗");
                upClickTime = System.currentTimeMillis();
                //双击时打开相机页面
                if (clickCount == 1){
                    // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
                    // Activity.
                    Intent intent = new Intent(mContext, CameraActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Listener that showWindow attaches. Unlike onTouch above, it keeps the last raw pointer
     * position and adds each step's delta, so the window stays where the previous drag left it.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View v, MotionEvent event){
            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    Log.e("LiveWindowManager","按下了悬浮窗");
                    long currentTime = System.currentTimeMillis();
                    //判断点击时间是否为双击
                    if (currentTime - upClickTime <200){
                        clickCount ++;
                    }else{
                        clickCount = 0;
                    }
                    x = (int)event.getRawX();
                    y = (int)event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("LiveWindowManager","移动了悬浮窗");
                    int currenX = (int)event.getRawX();
                    int currenY = (int)event.getRawY();
                    // Moving from (500, 800) to (510, 795) shifts the window by +10, -5; x and y
                    // then take the new point so the next step is measured from there.
                    int moveX = currenX - x;
                    int moveY = currenY - y;
                    x = currenX;
                    y = currenY;

                    layoutParams.x += moveX;
                    layoutParams.y += moveY;
                    // v is the view this listener is attached to, which is the one added in
                    // showWindow.
                    windowManager.updateViewLayout(v,layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // The release time is recorded before the check so a press within 200 ms
                    // counts as a follow-up; a third quick tap makes clickCount 2 and opens
                    // nothing.
                    upClickTime = System.currentTimeMillis();
                    //双击时打开相机页面
                    if (clickCount == 1){
                        Log.e("LiveWindowManager","双击了悬浮窗");
                        Intent intent = new Intent(mContext, CameraActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
            }
            return false;
        }
    } ;
}
