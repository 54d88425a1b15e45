package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification compat class; its builder hands on to
 * android.app.Notification.Builder.
 */
public class x {

    /** Notification builder. */
    public static class d {
        private final Notification.Builder builder;
        private int flags;
        /** The content intent, sent when the notification is tapped. */
        public PendingIntent d;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Sets the small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Sets the ticker text. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Sets the title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Sets the text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Sets whether a tap cancels the notification. */
        public d a(boolean autoCancel) {
            return a(Notification.FLAG_AUTO_CANCEL, autoCancel);
        }

        /** Sets or clears a Notification flag. */
        public d a(int flag, boolean on) {
            flags = on ? flags | flag : flags & ~flag;
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            builder.setContentIntent(d);
            Notification notification = builder.build();
            notification.flags |= flags;
            return notification;
        }
    }
}
