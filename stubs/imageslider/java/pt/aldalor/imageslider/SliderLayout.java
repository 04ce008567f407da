// Stand-in for the pt.aldalor.imageslider fork's SliderLayout (image slider view).
package pt.aldalor.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/**
 * Pages through slides with a dot indicator at the bottom and cycles to the next slide every
 * few seconds until stopAutoCycle() is called. Children given in a layout (for example a
 * gradient) are drawn over the pager; a PagerIndicator child, if any, replaces the built-in one.
 */
public class SliderLayout extends RelativeLayout {

    private static final long CYCLE_DELAY_MS = 4000;

    private final SliderPager pager;
    private PagerIndicator indicator;
    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final List<ViewPagerEx.OnPageChangeListener> pageListeners = new ArrayList<>();
    private boolean autoCycle = true;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = sliders.size();
            if (count > 1 && scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Going from the last slide to the first is a jump back to position 0, whereas the
                // library's SliderLayout pages through an endless adapter and keeps scrolling
                // forward.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            scheduleCycle();
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        // The attributes go only to RelativeLayout here, so auto-cycle, indicator visibility and
        // page animation attributes set in a layout are ignored in this stub, unlike the library's
        // SliderLayout, which reads them.
        super(context, attrs);
        pager = new SliderPager(context);
        pager.setAdapter(new SliderAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        PagerIndicator ownIndicator = new PagerIndicator(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        params.bottomMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(ownIndicator, params);
        ownIndicator.setViewPager(pager);
        indicator = ownIndicator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PagerIndicator && child != indicator) {
                removeView(indicator);
                indicator = (PagerIndicator) child;
                indicator.setViewPager(pager);
                return;
            }
        }
        indicator.bringToFront();
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        pager.getAdapter().notifyDataSetChanged();
        scheduleCycle();
    }

    /**
     * Removes every slide and the page listeners added through addOnPageChangeListener, and
     * re-enables swiping and the indicator, so a recycled slider starts afresh.
     */
    public void removeAllSliders() {
        for (ViewPagerEx.OnPageChangeListener listener : pageListeners) {
            pager.removeOnPageChangeListener(listener);
        }
        pageListeners.clear();
        sliders.clear();
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        pager.interactionsDisabled = false;
        indicator.setVisibility(View.VISIBLE);
    }

    public void stopAutoCycle() {
        autoCycle = false;
        removeCallbacks(cycle);
    }

    /**
     * Stops swiping between slides.
     */
    public void disableInteractions() {
        pager.interactionsDisabled = true;
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        if (visibility == PagerIndicator.IndicatorVisibility.Invisible) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    public int getSliderCount() {
        return sliders.size();
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pageListeners.add(listener);
        pager.addOnPageChangeListener(listener);
    }

    public PagerIndicator getPagerIndicator() {
        return indicator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private void scheduleCycle() {
        removeCallbacks(cycle);
        if (autoCycle && getWindowToken() != null) {
            postDelayed(cycle, CYCLE_DELAY_MS);
        }
    }

    /**
     * The pager, able to ignore swipes once interactions are disabled.
     */
    private static final class SliderPager extends ViewPagerEx {
        boolean interactionsDisabled;

        SliderPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return !interactionsDisabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return !interactionsDisabled && super.onTouchEvent(event);
        }
    }

    private final class SliderAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Slide views are rebuilt whenever the list changes.
            return POSITION_NONE;
        }
    }
}
