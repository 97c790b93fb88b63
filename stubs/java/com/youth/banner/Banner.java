// Stand-in for youth Banner 1.4 (com.youth.banner:banner), which no registry here serves (the
// served 2.x rewrite needs AndroidX): an image pager that shows one page at a time, made and filled
// by its ImageLoader, advances every delay while auto-play runs, turns pages on a fling and reports
// taps to its OnBannerListener with the page position.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final List<Object> imageUrls = new ArrayList<>();
    private final List<ImageView> imageViews = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnBannerListener listener;
    private int delayTime = 2000;
    private int current;
    private boolean autoPlay;
    private final GestureDetector gestures;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable autoTask = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                show(current + 1);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (imageViews.size() < 2 || Math.abs(vx) < Math.abs(vy)) return false;
                show(vx < 0 ? current + 1 : current - 1);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null && !imageViews.isEmpty()) listener.OnBannerClick(current);
                return !imageViews.isEmpty();
            }
        });
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        this.imageUrls.clear();
        if (imageUrls != null) this.imageUrls.addAll(imageUrls);
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Builds one ImageView per image with the loader, shows the first and starts auto-play. */
    public Banner start() {
        removeAllViews();
        imageViews.clear();
        for (Object url : imageUrls) {
            ImageView view = imageLoader != null ? imageLoader.createImageView(getContext()) : null;
            if (view == null) view = new ImageView(getContext());
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (imageLoader != null) imageLoader.displayImage(getContext(), url, view);
            imageViews.add(view);
        }
        current = 0;
        show(0);
        startAutoPlay();
        return this;
    }

    /** Replaces the images and rebuilds the pages; null or empty leaves the banner empty. */
    public void update(List<?> imageUrls) {
        setImages(imageUrls);
        start();
    }

    public void startAutoPlay() {
        autoPlay = true;
        handler.removeCallbacks(autoTask);
        handler.postDelayed(autoTask, delayTime);
    }

    public void stopAutoPlay() {
        autoPlay = false;
        handler.removeCallbacks(autoTask);
    }

    /**
     * Pages change only by switching visibility, so each turn is instant, whereas the library's
     * Banner moves between pages in a ViewPager that slides.
     */
    private void show(int position) {
        int count = imageViews.size();
        if (count == 0) return;
        current = (position % count + count) % count;
        for (int i = 0; i < count; i++) {
            imageViews.get(i).setVisibility(i == current ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(autoTask);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && autoPlay) {
            startAutoPlay();
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoTask);
        super.onDetachedFromWindow();
    }
}
