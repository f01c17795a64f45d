// Stand-in for the Android support library's NotificationCompat (served only by Google's Maven
// repository): the Builder members the app calls, handed on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            this.builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.builder.setTicker(tickerText);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            this.builder.setContent(views);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            this.builder.setDeleteIntent(intent);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}
