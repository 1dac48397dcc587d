/*
 * Holds the view and context that a presenter works with. attachView and setContext fill them in,
 * and detachView, which onDestroy also calls, sets both back to null, so code that runs later must
 * check mView before using it.
 */
package com.solnodor.base.mvp;

import android.content.Context;

/**
 *  Presenter基类
 * @param <V>  View泛型
 */
public class BasePresenter<V extends IBaseView> implements IPresenter{

    protected V mView;
    protected Context mContext;

    /**
     * 关联业务View
     * @param view  继承IBaseView的View
     */
    public void attachView(V view){
        mView = view;
    }

    /**
     * 设置Context 对象
     * @param context   上下文对象
     */
    public void setContext(Context context){
        this.mContext = context;
    }

    /**
     *  解除关联
     */
    public void detachView(){
        mView = null;
        mContext = null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        detachView();
    }
}
