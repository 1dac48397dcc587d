/*
 * Declares the launch screen's roles: the model checks the version through a callback that also
 * carries the version string, the view receives it, and the presenter exposes the check.
 */
package com.solnodor.typeface.ui.welcomactivity;

import android.content.Context;

import com.solnodor.base.mvp.IBaseView;
import com.solnodor.common.listener.IBaseModelCallback;

/**
 * MVP规范
 */
public class WelcomeContract {
    interface IWelcomeModel {

        void checkVersion(Context mContext,
                          IVersionBaseModelCallback<Boolean> callback);

        /**
         * Adds a version-string result beside the generic success, failure and finish callbacks.
         */
        interface IVersionBaseModelCallback<T> extends IBaseModelCallback<T> {
            void getVersionSuccess(String version);
        }
    }

    interface IWelcomeView extends IBaseView {

        void checkVersionSuccess(String version);
    }

    interface IWelcomePresenter {
        void checkVersion();
    }
}
