/*
 * Shows the camera photos and videos full screen, one per page in a horizontal list, and shares
 * the page in view to Douyin. initMvpData gives the presenter its context and asks it to load. The
 * model answers within that same call, first through getPhotoSuccess, which stores the list, and
 * then through onFinish, which builds the adapter around it, so the list is in place before the
 * adapter is made. The snap helper overrides record which page is in view in mIndexPosition, and
 * the share button reads that index to pick the file. The share result comes back through
 * shareState.
 */
package com.solnodor.typeface.ui.pictureActivity;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solnodor.base.activity.BaseMvpActivity;
import com.solnodor.base.util.StatusBarUtil;
import com.solnodor.typeface.R;
import com.solnodor.typeface.adapter.PictureAdapter;
import com.solnodor.typeface.databinding.ActivityPictureBinding;
import com.solnodor.typeface.javabean.PictureBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相机中获取到的图片和视频集合
 */
public class PictureActivity extends BaseMvpActivity<ActivityPictureBinding, PictureContract.IPictureView, PicturePresenterImpl> implements PictureContract.IPictureView {
    /**
     * Created in onFinish, so it is null until loading ends; the scroll listener is added only
     * after it exists.
     */
    private PictureAdapter mPictureAdapter;
    /**
     * Starts empty so the share button's bounds check is valid before loading; getPhotoSuccess
     * replaces the whole reference.
     */
    private List<PictureBean> mPictureBeans = new ArrayList<>();
    /**
     * Index of the page in view, written by both snap helper overrides. It starts at 0, so sharing
     * before any swipe uses the first item; it can be -1 when the helper finds no target.
     */
    private int mIndexPosition;

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.black), 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picture;
    }

    @Override
    protected PicturePresenterImpl initPresenter() {
        return new PicturePresenterImpl();
    }

    @Override
    protected void initMvpData() {
        super.initMvpData();
        // Must come before getPhotoImages, because the presenter passes this context on to the
        // media queries.
        mPresenter.setContext(mContext);
        // The model calls back before returning, so when this line ends the pager already has its
        // adapter, as long as the presenter holds this view.
        mPresenter.getPhotoImages();

        initListener();

    }

    private void initListener() {
        mDataBinding.picBack.setOnClickListener(v -> {
            finish();
        });
        // 分享到抖音: the page in view, as the snap helper keeps it
        mDataBinding.picShare.setOnClickListener(v -> {
            // Guards both the -1 a snap search can return and an empty list, e.g. no camera media
            // at all.
            if (mIndexPosition >= 0 && mIndexPosition < mPictureBeans.size()) {
                PictureBean bean = mPictureBeans.get(mIndexPosition);
                // The bean's type decides between the video and image MIME types; the outcome
                // comes back in shareState.
                mPresenter.showImageToDouYin(this, bean.getType(), bean.getPath());
            }
        });
    }

    @Override
    public void getPhotoSuccess(List<PictureBean> mPictureBeans) {
        // Keeps the caller's list object itself, which initPictureAdapter then hands to the
        // adapter.
        this.mPictureBeans = mPictureBeans;
    }

    @Override
    public void shareState(boolean state) {
        // true is what the model reports when no Douyin activity can take the share, so only that
        // case shows the failure toast.
        if (state) {
            toast(getResources().getString(R.string.share_fail));
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onFinish() {
        // Runs after getPhotoSuccess, since the model always calls the success callback before
        // onFinish.
        initPictureAdapter();
    }

    private void initPictureAdapter() {
        mPictureAdapter = new PictureAdapter(mContext, mPictureBeans);
        // 用 RecyclerView 实现 ViewPager
        mDataBinding.recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        //实现 RecyclerView 滑动到位置
        //LinearSnapHelper 默认自动滑动置中
        //PagerSnapHelper 只能滑动一个 Item 然后置中
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper() {
            // 在停止滚动时候获取确定位置是哪个
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                // Records the page a fling will land on, which may be -1, before handing the same
                // answer back to the helper.
                mIndexPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
                return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
            }

            // A slow drag settles here without a fling: keep the page it settles on too.
            @Override
            public View findSnapView(RecyclerView.LayoutManager layoutManager) {
                // A null view means no page to snap to, so the last index is left as it was.
                View snapView = super.findSnapView(layoutManager);
                if (snapView != null) {
                    mIndexPosition = layoutManager.getPosition(snapView);
                }
                return snapView;
            }
        };
        // The helper is attached before the adapter is set, so it handles the first swipe once
        // items appear.
        pagerSnapHelper.attachToRecyclerView(mDataBinding.recyclerView);
        //设置我们的适配器
        mDataBinding.recyclerView.setAdapter(mPictureAdapter);

        mDataBinding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //判断是滑动状态和否是当前播放的是哪一个视频状态对的
                if (mPictureAdapter.getState() && mPictureAdapter.getIndex() != -1) {
                    mPictureAdapter.notifyItemChanged(mPictureAdapter.getIndex());
                    mPictureAdapter.setPlayIndex(-1);  //再重置
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


}
