/*
 * Groups the MVP interfaces for the live-app list: the model builds the list from a Context and
 * reports through a callback, the presenter triggers it, and the view receives it.
 */
package com.solnodor.typeface.ui.liveActivity;

import android.content.Context;

import com.solnodor.base.mvp.IBaseView;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.javabean.LiveAppBean;

import java.util.List;

public class LiveContract {

    interface ILiveView extends IBaseView{

        void getLivesSuccess(List<LiveAppBean> liveAppBeans);
    }

    interface ILivePresenter{
        void getAppList();
    }

    interface ILiveModel{
        void getAppList(Context context,IBaseModelCallback<List<LiveAppBean>> callback);
    }

}
