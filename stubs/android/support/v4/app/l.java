package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Stand-in for the support library's fragment manager, handing on to the platform's
 * android.app.FragmentManager.
 */
public class l {
    /** The platform fragment manager this one hands on to. */
    public final FragmentManager manager;

    l(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    /** A fragment transaction. */
    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** Puts the fragment into the activity's content. */
        public Transaction a(Fragment fragment) {
            transaction.add(android.R.id.content, fragment);
            return this;
        }

        /** Commits the transaction. */
        public int a() {
            return transaction.commit();
        }
    }
}
