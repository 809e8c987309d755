// Stand-in for the shrunk support-library notification builder that CameraService imports
// (stubs/, see README): h.d hands each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class h {
	public static class d {
		private final Context context;
		private final Notification.Builder builder;

		public d(Context context) {
			this.context = context;
			builder = new Notification.Builder(context);
		}

		/** Small icon: the app's icon. */
		public d a() {
			builder.setSmallIcon(context.getApplicationInfo().icon);
			return this;
		}

		/** Title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Intent sent when the notification is tapped. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Ongoing: the user can't swipe it away. */
		public d b() {
			builder.setOngoing(true);
			return this;
		}

		public Notification c() {
			return builder.build();
		}
	}
}
