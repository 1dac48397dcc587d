/*
 * Asks the model for the version on the view's behalf. It calls start() on the view first, then
 * passes on only the version string; the other callbacks do nothing. The model is dropped when the
 * presenter is destroyed.
 */
package com.solnodor.typeface.ui.welcomactivity;

import com.solnodor.base.mvp.BasePresenter;

public class WelcomePresenterImpl extends BasePresenter<WelcomeContract.IWelcomeView> implements WelcomeContract.IWelcomePresenter {
    private WelcomeModelImpl mWelcomeModel = new WelcomeModelImpl();

    @Override
    public void checkVersion() {
        if (mView != null) {
            // Shows loading before the check starts.
            mView.start();
        }
        mWelcomeModel.checkVersion(mContext, new WelcomeContract.IWelcomeModel.IVersionBaseModelCallback<Boolean>() {
            @Override
            public void getVersionSuccess(String version) {
                // The null check keeps a late answer from reaching a view that is gone.
                if (mView != null) {
                    mView.checkVersionSuccess(version);
                }
            }

            @Override
            public void getDataSuccess(Boolean data) {
            }

            @Override
            public void getDataFailed(String msg) {

            }

            @Override
            public void onFinish() {
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown, so checkVersion must not be called once the presenter
        // is destroyed.
        mWelcomeModel = null;
    }
}
