/*
 * Wraps a context to build notifications for one message on one channel. The constructor registers
 * the channel on Android O and later, using the id as the channel's visible name as well.
 * getChannelNotification returns a builder titled with the app name that carries the message and
 * dismisses itself when tapped; posting goes through getManager.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telvavan.dialogoengkor.R;

/**
 * Builds the notification AlertReceiver posts: it creates the channel it is given and a
 * notification that carries the message.
 */
public class NotificationHelper extends ContextWrapper {
    private final String message;
    private final String channelId;
    private NotificationManager manager;

    public NotificationHelper(Context base, String message, String channelId) {
        super(base);
        this.message = message;
        this.channelId = channelId;
        // Earlier versions have no channels, and the compat builder ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so building a
            // helper again for the same id is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel);
        }
    }

    /**
     * Fetches the system service on first use and returns the cached instance afterwards.
     */
    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public NotificationCompat.Builder getChannelNotification() {
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_coinmenu)
                .setAutoCancel(true);
    }
}
