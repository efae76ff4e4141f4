/*
 * Stand-in for the Wear OS watch-face library's WatchFaceStyle, which no registry here serves:
 * the builder that the project's watch face calls. Without Wear OS nothing shows these options.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static class Builder {
        public Builder(Service service) {
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            return this;
        }

        public Builder setHideNotificationIndicator(boolean hideNotificationIndicator) {
            return this;
        }

        public Builder setShowUnreadCountIndicator(boolean showUnreadCountIndicator) {
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
