/*
 * Declares the three roles for the picture screen: the model loads media and sends shares,
 * reporting through callbacks; the view receives the list and the share result; the presenter
 * exposes what the view calls.
 */
package com.solnodor.typeface.ui.pictureActivity;

import android.app.Activity;
import android.content.Context;

import com.solnodor.base.mvp.IBaseView;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.javabean.PictureBean;

import java.util.List;

/**
 * MVP规范
 */
public class PictureContract {
    /**
     * Both methods report through the callback instead of returning a value.
     */
    interface IPictureModel {
        void getPhotoImages(Context mContext, IBaseModelCallback<List<PictureBean>> callback);

        /**
         * type selects the share's MIME type; the Boolean reports whether sharing could not start.
         */
        void showImageToDouYin(Activity mActivity, int type, String path, IBaseModelCallback<Boolean> callback);
    }

    interface IPictureView extends IBaseView {
        void getPhotoSuccess(List<PictureBean> mPictureBeans);

        /**
         * state is true when the share could not be sent.
         */
        void shareState(boolean state);
    }

    interface IPicturePresenter {
        void getPhotoImages();

        void showImageToDouYin(Activity mActivity, int type, String path);
    }
}
