package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.o;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the support library's PagerTitleStrip: shows the titles of the current and
 * neighbouring pages of the ViewPager that holds it.
 */
public class PagerTitleStrip extends LinearLayout {
    private final TextView previous;
    private final TextView current;
    private final TextView next;

    public PagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        previous = addTitle(Gravity.START);
        current = addTitle(Gravity.CENTER);
        next = addTitle(Gravity.END);
    }

    private TextView addTitle(int gravity) {
        TextView title = new TextView(getContext());
        title.setGravity(gravity);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return title;
    }

    void update(o adapter, int position) {
        int count = adapter.b();
        previous.setText(position > 0 ? adapter.b(position - 1) : null);
        current.setText(position >= 0 ? adapter.b(position) : null);
        next.setText(position + 1 < count ? adapter.b(position + 1) : null);
    }
}
