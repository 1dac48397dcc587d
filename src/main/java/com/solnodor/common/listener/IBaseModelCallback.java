package com.solnodor.common.listener;

/**
 *  Model层基础接口
 * @param <T>  model层数据包装对象的泛型
 */
public interface IBaseModelCallback<T> {
    /**
     * 成功获取到数据
     * @param data  结果数据
     */
    void getDataSuccess(T data);

    /**
     *  获取数据失败
     * @param msg  失败信息
     */
    void getDataFailed(String msg);

    /**
     * 结束方法
     */
    void onFinish();
}
