/*
 * Declares start, finish and failure-with-message callbacks that every view must implement.
 */
package com.solnodor.base.mvp;

/**
 *  View层基类
 */
public interface IBaseView {
    void start();
    void onFinish();
    void onFailure(String msg);
}
