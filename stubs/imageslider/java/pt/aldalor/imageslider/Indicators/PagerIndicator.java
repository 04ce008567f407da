// Stand-in for the pt.aldalor.imageslider fork's PagerIndicator (the slider's page dots).
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page, with the current page drawn in the selected size and colour.
 */
public class PagerIndicator extends LinearLayout {

    public enum IndicatorVisibility {
        Visible,
        Invisible
    }

    public enum Unit {
        DP,
        Px
    }

    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int UNSELECTED_COLOR = 0x88FFFFFF;

    private ViewPager pager;
    private int selectedWidth;
    private int selectedHeight;
    private int unselectedWidth;
    private int unselectedHeight;
    private final int dotSpacing;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        // The attributes go only to LinearLayout here, so shape, colour and size attributes set in
        // a layout take no effect in this stub, unlike the library's PagerIndicator, which reads
        // its own styleable attributes.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        selectedWidth = toPx(6, Unit.DP);
        selectedHeight = selectedWidth;
        unselectedWidth = toPx(5, Unit.DP);
        unselectedHeight = unselectedWidth;
        dotSpacing = toPx(3, Unit.DP);
    }

    public void setDefaultSelectedIndicatorSize(int width, int height, Unit unit) {
        selectedWidth = toPx(width, unit);
        selectedHeight = toPx(height, unit);
        redraw();
    }

    public void setDefaultUnselectedIndicatorSize(int width, int height, Unit unit) {
        unselectedWidth = toPx(width, unit);
        unselectedHeight = toPx(height, unit);
        redraw();
    }

    /**
     * Follows the pager's page count and current page. Called by SliderLayout.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                redraw();
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    redraw();
                }
            });
        }
        redraw();
    }

    private void redraw() {
        removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        if (count < 2) {
            return;
        }
        int current = pager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            boolean selected = i == current;
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);

            View dotView = new View(getContext());
            dotView.setBackground(dot);
            LayoutParams params = selected
                    ? new LayoutParams(selectedWidth, selectedHeight)
                    : new LayoutParams(unselectedWidth, unselectedHeight);
            params.setMargins(dotSpacing, dotSpacing, dotSpacing, dotSpacing);
            addView(dotView, params);
        }
    }

    private int toPx(int size, Unit unit) {
        if (unit == Unit.DP) {
            return Math.round(size * getResources().getDisplayMetrics().density);
        }
        return size;
    }
}
