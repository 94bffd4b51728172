package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's shrunk notification builder: hands on to
 * android.app.Notification.Builder.
 */
public class bs {
    private final Notification.Builder builder;

    public bs(Context context) {
        builder = new Notification.Builder(context);
    }

    public bs a(int smallIcon) {
        builder.setSmallIcon(smallIcon);
        return this;
    }

    public bs a(Bitmap largeIcon) {
        builder.setLargeIcon(largeIcon);
        return this;
    }

    public bs a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public bs b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public bs a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public bs a(PendingIntent contentIntent) {
        builder.setContentIntent(contentIntent);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
