/*
 * Connects the picture screen to its model: it forwards each request with its context and passes
 * each answer to the view. Every callback checks that a view is still attached before calling it.
 * The model is created along with the presenter.
 */
package com.solnodor.typeface.ui.pictureActivity;

import android.app.Activity;

import com.solnodor.base.mvp.BasePresenter;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.javabean.PictureBean;

import java.util.List;

/**
 * 负责ui交互:view 和 model 的数据交互由 presenter层完成
 */
public class PicturePresenterImpl extends BasePresenter<PictureContract.IPictureView> implements PictureContract.IPicturePresenter {
    /**
     * Created here, so the model exists for the presenter's whole life.
     */
    private PictureModelImpl mPictureModel = new PictureModelImpl();

    @Override
    public void getPhotoImages() {
        if (mView != null) {
            // start() goes out before loading, and the model's answers follow within the same
            // call.
            mView.start();
        }
        // mContext must have been set through setContext first, since the media queries run on it.
        mPictureModel.getPhotoImages(mContext, new IBaseModelCallback<List<PictureBean>>() {
            @Override
            public void getDataSuccess(List<PictureBean> data) {
                if (mView != null) {
                    mView.getPhotoSuccess(data);
                }
            }

            @Override
            public void getDataFailed(String msg) {
                if (mView != null) {
                    mView.onFailure(msg);
                }
            }

            @Override
            public void onFinish() {
                if (mView != null) {
                    mView.onFinish();
                }
            }
        });
    }

    @Override
    public void showImageToDouYin(Activity mActivity, int type, String path) {
        if (mPictureModel != null) {
            mPictureModel.showImageToDouYin(mActivity, type, path, new IBaseModelCallback<Boolean>() {
                @Override
                public void getDataSuccess(Boolean data) {
                    if (mView != null) {
                        // Passes true when Douyin is missing; the failure and finish callbacks do
                        // nothing for sharing.
                        mView.shareState(data);
                    }
                }

                @Override
                public void getDataFailed(String msg) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }
}
