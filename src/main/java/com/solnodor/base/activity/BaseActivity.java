/*
 * Base screen that inflates a data binding layout chosen by the subclass, then sets a translucent
 * status bar and runs a data hook. onCreate fixes the order: mDataBinding and mContext are set
 * before setStatusBar and initData run, so subclasses may use both inside either override.
 */
package com.solnodor.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solnodor.base.util.StatusBarUtil;

/**
 * 基础Activity类
 * @param <T> Databinding泛型
 */
public abstract class BaseActivity<T extends ViewDataBinding> extends AppCompatActivity {

    protected T mDataBinding;
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataBinding = DataBindingUtil.setContentView(this, getLayoutId());
        mContext = this;
        setStatusBar();
        initData();
    }

    /**
     * 设置状态栏
     */
    protected void setStatusBar() {
        StatusBarUtil.setTranslucentForImageViewInFragment(this, 0, null);
    }


    /**
     * toast提示
     * @param string 提示内容
     */
    protected void toast(String string){
        // Uses mContext, which is only set in onCreate, so calling this before onCreate passes a
        // null context.
        Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取当前布局
     * @return  布局Id
     */
    protected abstract int getLayoutId();

    /**
     * 初始化数据
     */
    protected void initData(){}
}
