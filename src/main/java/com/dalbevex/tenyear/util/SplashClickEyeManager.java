/*
 * Shrinks a splash ad view into a small corner window with a scale-and-move animation, within one
 * activity or carried over into a second one. A lazily created singleton holds the shared state:
 * the ad (softly referenced), the first splash view and its saved screen position, the decor size,
 * and the small window's size, margins, side and duration. setCSJSplashInfo must run first to
 * record these, because the window size stays 0 until it does.
 * startSplashClickEyeAnimationInTwoActivity reuses the saved view, while
 * startSplashClickEyeAnimation works on any view it is given. It returns an empty FrameLayout at
 * once, and only when the animation ends is the restored view placed inside it, sized as the small
 * window.
 */
package com.dalbevex.tenyear.util;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.dalbevex.tenyear.DiaryApplication;

import java.lang.ref.SoftReference;

/**
 * 开屏广告小窗播放的动画逻辑实现部分
 * 开屏广告小窗播放，支持两个Activity之间的跳转的广告的支持
 */
public class SplashClickEyeManager {

    private static final String TAG = "SplashClickEyeManager";

    /**
     * Values for mClickEyeViewPos; any value other than LEFT places the window at the right edge,
     * and the constructor picks RIGHT.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * 开屏小窗支持标志位
     */
    private boolean mIsSupportSplashClickEye = false;
    /*开屏广告传递过来的原始SplashView*/
    private View mSplashShowView;
    /**
     * Filled in setCSJSplashInfo while the view is still laid out, and cloned when the saved view
     * is animated.
     */
    private int[] mOriginSplashPos = new int[2];//开屏广告传递过来的原始SplashView坐标

    /**
     * 是否支持开屏小窗
     */
    public boolean isSupportSplashClickEye() {
        // Only stored here; the animation methods below do not consult this flag.
        return mIsSupportSplashClickEye;
    }

    /**
     * 设置是否支持开屏小窗
     */
    public void setSupportSplashClickEye(boolean isSupport) {
        mIsSupportSplashClickEye = isSupport;
    }

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile SplashClickEyeManager mInstance = null;
    /**
     * A soft reference lets the ad be reclaimed under memory pressure, so getCSJSplashAd can
     * return null even after setCSJSplashInfo.
     */
    private SoftReference<CSJSplashAd> mCSJSplashAdRef;//穿山甲开屏广告

    /**
     * Reads the application context, so DiaryApplication.getContext must already work before the
     * first getInstance; defaults are a 16dp side margin, 100dp bottom margin, right side and 300
     * ms.
     */
    private SplashClickEyeManager() {
        Context context = DiaryApplication.getContext();
        mClickEyeViewMargin = Util.dp2px(context, 16);
        mClickEyeViewMarginBottom = Util.dp2px(context, 100);
        mClickEyeViewPos = RIGHT;//默认右侧
        mClickEyeViewAnimationTime = 300;
    }

    /**
     * 获取单例
     *
     * @return instance
     */
    public static SplashClickEyeManager getInstance() {
        // The unsynchronized check skips locking once the instance exists; the second check inside
        // the lock stops two racing threads from both constructing it.
        if (mInstance == null) {
            synchronized (SplashClickEyeManager.class) {
                if (mInstance == null) {
                    mInstance = new SplashClickEyeManager();
                }
            }
        }
        return mInstance;
    }

    /*******************************
     * 以下是穿山甲开屏广告的相关参数
     *****************************/

    private int mDecorViewWidth;
    /**
     * Decor size captured in setCSJSplashInfo, used when the container reports a width or height
     * of 0 during measurement.
     */
    private int mDecorViewHeight;

    private int mClickEyeViewMargin;//小窗距离边界的距离
    private int mClickEyeViewMarginBottom;//小窗距离底部边界的距离
    /**
     * Both stay 0 until setCSJSplashInfo runs, which would make the animation scale the view to
     * nothing.
     */
    private int mClickEyeViewWidth;//小窗的宽度
    private int mClickEyeViewHeight;//小窗的高度

    /**
     * Compared only against LEFT to choose the side, not used as a coordinate.
     */
    private int mClickEyeViewPos;//小窗动画结束后的位置坐标
    private int mClickEyeViewAnimationTime;//小窗出现动画时间

    /**
     * 内部使用 设置开屏广告小窗模式的数据
     */
    private void initCSJSplashClickEyeViewData(Context context) {
        int height = Util.getScreenHeightInPx(context);
        int width = Util.getScreenWidthInPx(context);
        // The smaller screen side is used so the default window has the same size in portrait and
        // landscape.
        int min = Math.min(height, width);

        // The ad's own window size in dp takes precedence when the ad is still reachable and
        // supplies one.
        if (mCSJSplashAdRef != null && mCSJSplashAdRef.get() != null&&mCSJSplashAdRef.get().getSplashClickEyeSizeToDp()!=null) {
            mClickEyeViewWidth = Util.dp2px(context,mCSJSplashAdRef.get().getSplashClickEyeSizeToDp()[0]);
            mClickEyeViewHeight = Util.dp2px(context,mCSJSplashAdRef.get().getSplashClickEyeSizeToDp()[1]);
        }else{
            //如果没有设置宽高,那么就用默认的宽高来计算
            mClickEyeViewWidth = Math.round(min * 0.3f);
            // For a 1080x2340 screen: min 1080, width round(324.0) = 324, height round(324 * 16 /
            // 9.0) = 576.
            mClickEyeViewHeight = Math.round(mClickEyeViewWidth * 16 / 9.0f);
        }
    }

    /**
     * 首次转场界面的小窗显示逻辑(对应穿山甲开屏SDK)
     * @param csjSplashAd CSJSplashAd对象
     * @param splashShowView 闪屏广告显示的View
     * @param decorView 用于获取宽高的DecorView
     */
    public void setCSJSplashInfo(CSJSplashAd csjSplashAd, View splashShowView, View decorView) {
        // The ad is held softly but the view strongly; the view's screen position must be read
        // now, while it is still laid out.
        mCSJSplashAdRef = new SoftReference<>(csjSplashAd);
        mSplashShowView = splashShowView;
        mSplashShowView.getLocationOnScreen(mOriginSplashPos);//获取坐标点
        // If the decor view has not been laid out yet these read 0 and the container fallback
        // gives 0 too.
        mDecorViewWidth = decorView.getWidth();
        mDecorViewHeight = decorView.getHeight();
        // Uses the application context, not the decor view's, to convert dp and read the screen
        // size.
        initCSJSplashClickEyeViewData(DiaryApplication.getContext());
    }

    /**
     * 清除开屏广告相关静态数据
     */
    public void clearCSJSplashStaticData() {
        // Drops the ad and view but keeps the sizes and saved position; the next setCSJSplashInfo
        // overwrites them.
        mCSJSplashAdRef = null;
        mSplashShowView = null;
    }

    /**
     * 获取开屏广告对象
     */
    public CSJSplashAd getCSJSplashAd() {
        // Null both when nothing was set or it was cleared, and when the soft reference has been
        // reclaimed.
        if (mCSJSplashAdRef != null) {
            return mCSJSplashAdRef.get();
        }
        return null;
    }

    /**
     * 第二页面小窗入口
     */
    public ViewGroup startSplashClickEyeAnimationInTwoActivity(ViewGroup splashViewContainer, AnimationCallBack callBack) {
        // Returns null without animating when there is no container or no saved view from
        // setCSJSplashInfo.
        if (splashViewContainer == null) {
            return null;
        }
        if (mSplashShowView == null) {
            return null;
        }
        return startSplashClickEyeAnimation(mSplashShowView, splashViewContainer, callBack);
    }

    /**
     * 通用入口，当前Activity做过渡
     * @return 返回一个继续用于展示的ViewGroup
     */
    public ViewGroup startSplashClickEyeAnimation(View originSplashView, ViewGroup splashViewContainer, AnimationCallBack callBack) {
        if (originSplashView == null || splashViewContainer == null) {
            return null;
        }
        final View splashScreenView = originSplashView;
        // The splash view of a finished first screen is no longer laid out and would read 0, 0:
        // it keeps the position saved in setCSJSplashInfo.
        final int[] splashScreenPos = splashScreenView == mSplashShowView ? mOriginSplashPos.clone() : new int[2];
        if (splashScreenView != mSplashShowView) {
            splashScreenView.getLocationOnScreen(splashScreenPos);
        }
        final Context context = splashViewContainer.getContext();

        // The scale rates below divide the target window size by this current size of the splash
        // view.
        int width = splashScreenView.getWidth();
        int height = splashScreenView.getHeight();
        int splashContainerWidth = splashViewContainer.getWidth();
        int splashContainerHeight = splashViewContainer.getHeight();

        //测量时可能会获取不到，使用Decorview的进行兼容
        if (splashContainerWidth == 0) {
            splashContainerWidth = mDecorViewWidth;
        }

        if (splashContainerHeight == 0) {
            splashContainerHeight = mDecorViewHeight;
        }

        // Each axis scales separately: a 324x576 window over a 1080x2340 view gives 0.3 and about
        // 0.246, so the aspect ratio is not kept.
        float scaleRateX = mClickEyeViewWidth / (float) width;
        float scaleRateY = mClickEyeViewHeight / (float) height;

        // Target top-left in container coordinates; at density 3 with a 1080x2340 container: x =
        // 1080 - 48 - 324 = 708 on the right, y = 2340 - 300 - 576 = 1464.
        float translateDurationX = mClickEyeViewPos == LEFT ? mClickEyeViewMargin : splashContainerWidth - mClickEyeViewMargin - mClickEyeViewWidth;
        float translateDurationY = splashContainerHeight - mClickEyeViewMarginBottom - mClickEyeViewHeight;


        // A view can have only one parent, so it is detached before being added to the container
        // at its original size.
        Util.removeFromParent(splashScreenView);
        splashViewContainer.addView(splashScreenView, new FrameLayout.LayoutParams(width, height));

        // Created and returned now, but it stays empty until the animation ends.
        final FrameLayout splashViewLayout = new FrameLayout(context);

        // A top-left pivot makes the animated x and y the window's top-left corner instead of
        // shrinking around the centre.
        splashScreenView.setPivotX(0);
        splashScreenView.setPivotY(0);
        //执行动画
        splashScreenView.animate().scaleX(scaleRateX).scaleY(scaleRateY).x(translateDurationX).y(translateDurationY).setInterpolator(new OvershootInterpolator(0.f)).setDuration(mClickEyeViewAnimationTime).setListener(

                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (callBack != null) {
                            // The callback gets the duration in milliseconds so it can time its
                            // own work to the animation.
                            callBack.animationStart(mClickEyeViewAnimationTime);
                        }

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Scale and position are reset so the view lays out again at full scale
                        // inside the small layout.
                        Util.removeFromParent(splashScreenView);
                        splashScreenView.setScaleX(1);
                        splashScreenView.setScaleY(1);
                        splashScreenView.setX(0);
                        splashScreenView.setY(0);

                        int[] curContainerPos = new int[2];
                        // The container's screen position is read at end time, after any layout
                        // change during the animation.
                        splashViewContainer.getLocationOnScreen(curContainerPos);

                        // Shifts the target by the saved splash position minus the container
                        // position; with the splash saved at 0 and the container at y 72, y
                        // becomes 1464 - 72 = 1392.
                        float translateDurationFinalX = translateDurationX - curContainerPos[0] + splashScreenPos[0];
                        float translateDurationFinalY = translateDurationY - curContainerPos[1] + splashScreenPos[1];

                        splashViewLayout.addView(splashScreenView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        // The layout gets the window size, and the view inside it at MATCH_PARENT
                        // takes the same size.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mClickEyeViewWidth, mClickEyeViewHeight);

                        splashViewContainer.addView(splashViewLayout, layoutParams);

                        // Translation, not layout margins, moves the layout from the container's
                        // top-left to the target corner.
                        splashViewLayout.setTranslationX(translateDurationFinalX);
                        splashViewLayout.setTranslationY(translateDurationFinalY);

                        // Fires only after the layout with the view has been added to the
                        // container.
                        if (callBack != null) {
                            callBack.animationEnd();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        // The caller receives this layout before the animation finishes.
        return splashViewLayout;
    }

    /**
     * 小窗动画回调
     */
    public interface AnimationCallBack {
        void animationStart(int animationTime);

        void animationEnd();
    }
}
