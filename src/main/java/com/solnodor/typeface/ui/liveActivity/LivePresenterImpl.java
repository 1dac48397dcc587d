/*
 * Connects LiveActivity to LiveModelImpl: getAppList passes the presenter's context to the model
 * and forwards a successful list to the view. mContext must be set first, which LiveActivity does
 * in initMvpData. Failure and finish callbacks do nothing.
 */
package com.solnodor.typeface.ui.liveActivity;

import com.solnodor.base.mvp.BasePresenter;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.javabean.LiveAppBean;

import java.util.List;

public class LivePresenterImpl extends BasePresenter<LiveContract.ILiveView> implements LiveContract.ILivePresenter {

    /**
     * Created together with the presenter, so the model's list lives as long as the presenter
     * does.
     */
    private LiveModelImpl mLiveModel=new LiveModelImpl();


    @Override
    public void getAppList() {
        if (mLiveModel!=null){
            mLiveModel.getAppList(mContext,new IBaseModelCallback<List<LiveAppBean>>() {

                @Override
                public void getDataSuccess(List<LiveAppBean> liveAppBeans) {
                    // If no view is attached, the list is dropped.
                    if (mView!=null){
                        mView.getLivesSuccess(liveAppBeans);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
