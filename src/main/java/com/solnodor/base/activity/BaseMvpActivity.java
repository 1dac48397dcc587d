/*
 * Adds a presenter to the base screen: after the binding is set and initData has run, the subclass
 * creates the presenter, attaches this screen to it as its view and registers it as a lifecycle
 * observer, and then initMvpData runs.
 */
package com.solnodor.base.activity;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;

import com.solnodor.base.mvp.BasePresenter;
import com.solnodor.base.mvp.IBaseView;

/**
 * BaseActivity的子类 MVP模式Activity
 * @param <T>  Databinding泛型
 * @param <V>  View泛型
 * @param <P>  Presenter泛型
 */
public abstract class BaseMvpActivity<T extends ViewDataBinding, V extends IBaseView, P extends BasePresenter<V>> extends BaseActivity<T> {

    protected P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only after super.onCreate returns, so initData in the base class runs before
        // mPresenter exists.
        mPresenter = initPresenter(); //实例化Presenter
        // The cast is unchecked, so the subclass itself must implement V.
        mPresenter.attachView((V)this);  //传递自定义View给Presenter 建立关联
        getLifecycle().addObserver(mPresenter); //将Presenter当Lifecycle 观察者
        initMvpData();    //  初始化数据
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(mPresenter);
    }

    /**
     *  实例化Presenter
     * @return  Presenter对象
     */
    protected abstract P initPresenter();


    protected void initMvpData(){}
}
