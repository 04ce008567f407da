package pt.aldalor.cascaiscidade._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh whose child scroll check asks the registered scrollable view (a list or recycler
 * that is not the direct child, e.g. inside a pager), so the refresh only starts at its top.
 */
public class SwipeRefreshCustom extends SwipeRefreshLayout {
    private View myScrollableView;

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getMyScrollableView() {
        return myScrollableView;
    }

    public void setMyScrollableView(View view) {
        myScrollableView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        if (myScrollableView != null) {
            // -1 asks about scrolling up. The result is true while the view is not at its top,
            // which leaves the pull gesture to the view.
            return myScrollableView.canScrollVertically(-1);
        }
        // With no registered view, the default check of the direct child applies.
        return super.canChildScrollUp();
    }
}
