package polis.app.callrecorder.pro.common;

import android.graphics.Bitmap;

public class NotificationIconHolder {
    private final Bitmap icon;

    public NotificationIconHolder(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
