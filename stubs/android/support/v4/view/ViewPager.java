package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.o;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's ViewPager: shows one page of its adapter at a time, the
 * page's fragment put in below the title strip through the adapter's fragment manager; a
 * horizontal swipe moves to the next or previous page.
 */
public class ViewPager extends LinearLayout {
    private final int touchSlop;
    private o adapter;
    private f listener;
    private int current = -1;
    private float downX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(o adapter) {
        this.adapter = adapter;
        adapter.b = new DataSetObserver() {
            @Override
            public void onChanged() {
                dataSetChanged();
            }
        };
        dataSetChanged();
    }

    public void setOnPageChangeListener(f listener) {
        this.listener = listener;
    }

    /** Shows the page at item and tells the listener, if it is another page of the adapter. */
    public void setCurrentItem(int item) {
        if (adapter == null || item < 0 || item >= adapter.b() || item == current) {
            return;
        }
        showPage(item);
        if (listener != null) {
            listener.a(item);
        }
    }

    private void dataSetChanged() {
        if (current < 0 && adapter.b() > 0) {
            showPage(0);
        } else {
            updateTitles();
        }
    }

    private void showPage(int item) {
        Fragment page = adapter.a(item);
        current = item;
        adapter.fragmentManager.manager.beginTransaction().replace(getId(), page).commit();
        updateTitles();
    }

    private void updateTitles() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PagerTitleStrip) {
                ((PagerTitleStrip) child).update(adapter, current);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float distance = event.getX() - downX;
            if (Math.abs(distance) > touchSlop) {
                setCurrentItem(distance < 0 ? current + 1 : current - 1);
            }
        }
        return true;
    }

    /** Listener of page changes. */
    public interface f {
        /** The page at position is selected. */
        void a(int position);

        /** The pager is scrolled. */
        void a(int position, float positionOffset);

        /** The scroll state changed. */
        void b(int state);
    }
}
