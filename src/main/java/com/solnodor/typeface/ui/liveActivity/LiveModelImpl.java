/*
 * Builds the entries for the live-streaming app list. Each entry gets a name, a package name, and
 * an icon picked by whether that package has a launch intent, using either the normal drawable or
 * its "_un" variant. Which entries are added depends on the system language: one set when it
 * contains "zh", another set otherwise, with the "more" sentinel appended after them. The result
 * goes to the callback synchronously, within the same call.
 */
package com.solnodor.typeface.ui.liveActivity;

import android.content.Context;
import android.content.Intent;

import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.R;
import com.solnodor.typeface.javabean.LiveAppBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveModelImpl implements LiveContract.ILiveModel {

    /**
     * getAppList appends entries here, and the callback receives this same list object.
     */
    private List<LiveAppBean> mList=new ArrayList<>();

    @Override
    public void getAppList(Context context, IBaseModelCallback<List<LiveAppBean>> callback) {

        //首先判断是否安装指定包名
        //1.抖音
        LiveAppBean douyin=new LiveAppBean();
        // The icon choice only changes how the entry looks; LiveActivity checks installation again
        // on click.
        douyin.setName("抖音");
        douyin.setPackageName("com.ss.android.ugc.aweme");
        if (isInstallationApk(context,"com.ss.android.ugc.aweme")){
            douyin.setIcon(R.drawable.douyin_live_icon);
        }else {
            douyin.setIcon(R.drawable.douyin_live_icon_un);
        }

        //2.快手
        LiveAppBean kuaishou=new LiveAppBean();
        kuaishou.setName("快手");
        kuaishou.setPackageName("com.smile.gifmaker");
        if (isInstallationApk(context,"com.smile.gifmaker")){
            kuaishou.setIcon(R.drawable.ks_live_icon);
        }else {
            kuaishou.setIcon(R.drawable.ks_live_icon_un);
        }

        //3.微信
        LiveAppBean wechat=new LiveAppBean();
        wechat.setName("微信");
        wechat.setPackageName("com.tencent.mm");
        if (isInstallationApk(context,"com.tencent.mm")){
            wechat.setIcon(R.drawable.wechat_live_icon);
        }else {
            wechat.setIcon(R.drawable.wechat_live_icon_un);
        }

        //4.Twitter
        LiveAppBean twitter=new LiveAppBean();
        twitter.setName("Twitter");
        twitter.setPackageName("com.twitter.android");
        if (isInstallationApk(context,"com.twitter.android")){
            twitter.setIcon(R.drawable.tt_live_icon);
        }else {
            twitter.setIcon(R.drawable.tt_live_icon_un);
        }

        //5.FaceBook
        LiveAppBean faceBook=new LiveAppBean();
        faceBook.setName("FaceBook");
        faceBook.setPackageName("com.facebook.katana");
        if (isInstallationApk(context,"com.facebook.katana")){
            faceBook.setIcon(R.drawable.face_book_live_icon);
        }else {
            faceBook.setIcon(R.drawable.face_book_live_icon_un);
        }

        //6.微视
        LiveAppBean weishi=new LiveAppBean();
        weishi.setName("微视");
        weishi.setPackageName("com.tencent.weishi");
        if (isInstallationApk(context,"com.tencent.weishi")){
            weishi.setIcon(R.drawable.ws_live_icon);
        }else {
            weishi.setIcon(R.drawable.ws_live_icon_un);
        }

        //7.TikTok
        LiveAppBean tiktok=new LiveAppBean();
        tiktok.setName("TikTok");
        tiktok.setPackageName("com.zhiliaoapp.musically");
        if (isInstallationApk(context,"com.zhiliaoapp.musically")){
            // This entry reuses the first entry's icons.
            tiktok.setIcon(R.drawable.douyin_live_icon);
        }else {
            tiktok.setIcon(R.drawable.douyin_live_icon_un);
        }

        //8.斗鱼
        LiveAppBean douyu=new LiveAppBean();
        douyu.setName("斗鱼");
        douyu.setPackageName("air.tv.douyu.android");
        if (isInstallationApk(context,"air.tv.douyu.android")){
            douyu.setIcon(R.drawable.douyou_live_icon);
        }else {
            douyu.setIcon(R.drawable.douyou_live_icon_un);
        }

        //9.虎牙
        LiveAppBean huya=new LiveAppBean();
        huya.setName("虎牙");
        huya.setPackageName("com.duowan.live");
        if (isInstallationApk(context,"com.duowan.live")){
            huya.setIcon(R.drawable.huya_live_icon);
        }else {
            huya.setIcon(R.drawable.huya_live_icon_un);
        }

        //10.instagram
        LiveAppBean instagram=new LiveAppBean();
        instagram.setName("instagram");
        instagram.setPackageName("com.instagram.android");
        if (isInstallationApk(context,"com.instagram.android")){
            instagram.setIcon(R.drawable.ins_live_icon);
        }else {
            instagram.setIcon(R.drawable.ins_live_icon_un);
        }

        //11.更多
        LiveAppBean more=new LiveAppBean();
        // The name comes from a string resource so it follows the locale. The package name "more"
        // is the sentinel LiveActivity checks to hide its task instead of launching an app.
        more.setName(context.getResources().getString(R.string.more));
        more.setPackageName("more");
        more.setIcon(R.drawable.more_live_icon);

        //判断当前系统使用什么样的语言
        Locale locale=context.getResources().getConfiguration().locale;
        // Only the language code is compared, so any region counts; for example, a locale of zh_TW
        // gives language "zh" and selects the first branch.
        String language=locale.getLanguage();
        if (language.contains("zh")){
            //中文
            mList.add(douyin);
            mList.add(kuaishou);
            mList.add(wechat);
            mList.add(weishi);
            mList.add(douyu);
            mList.add(huya);
        }else {
            //其它语言
            mList.add(twitter);
            mList.add(faceBook);
            mList.add(tiktok);
        }
        mList.add(more);

        // With a null callback, the list is built but never delivered.
        if (callback!=null){
            callback.getDataSuccess(mList);
        }
    }

    /**
     * 判断是否安装指定APP
     * @param context 上下文
     * @param packageName 包名
     * @return true 表示安装,false 表示没有安装
     */
    private boolean isInstallationApk(Context context,String packageName){
        // "Installed" here means the package has a launcher activity; a package without a launch
        // intent counts as not installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null;
    }
}
