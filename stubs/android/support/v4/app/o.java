package android.support.v4.app;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Stand-in for the support library's fragment pager adapter: the pages of a ViewPager, each a
 * Fragment put in through the adapter's fragment manager.
 */
public abstract class o {
    /** Observers of the adapter's data. */
    public final DataSetObservable a = new DataSetObservable();
    /** The observer of the pager that shows this adapter; null until a pager listens. */
    public DataSetObserver b;
    /** The fragment manager the pages are put in through. */
    public final l fragmentManager;

    public o(l fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment of the page at position. */
    public abstract Fragment a(int position);

    /** The page count. */
    public abstract int b();

    /** The title of the page at position. */
    public abstract CharSequence b(int position);
}
