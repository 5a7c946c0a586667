/*
 * Creates Android notification channels on demand, one per Channel subclass. Each registered
 * instance is cached in a process-wide singleton, so the system call runs once per class.
 * getChannelId is the single entry point: it instantiates the subclass by reflection, lets
 * Channel.register build the channel and the subclass setup fill in its name, importance and
 * description, then returns the id. NotificationBuilder asks for that id when it is constructed
 * and adds the shared icon and auto-cancel defaults, and ErrorNotificationBuilder adds sound,
 * vibration and an error icon on top.
 */
package br.com.lordetia.esmeralda.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.lordetia.esmeralda.R;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class NotificationChannelManager {

    /**
     * Keyed by subclass, and holds only channels whose register returned true.
     */
    private final HashMap<Class<? extends Channel>,Channel> registered;
    private static NotificationChannelManager mInstance;

    private NotificationChannelManager() {
        registered = new HashMap<>();
    }

    /**
     * Synchronized on the class, so creating the singleton and the check-then-put on the map
     * cannot interleave between threads. Returns null when register fails, for example below API
     * 26. Nothing is cached in that case, so a later call tries again. The subclass needs an
     * accessible no-argument constructor, otherwise newInstance throws and the exception is
     * rethrown unchecked.
     */
    public static synchronized <T extends Channel> String getChannelId(Context context, Class<T> channelClass) {
        if (mInstance==null)
            mInstance = new NotificationChannelManager();
        if (!mInstance.registered.containsKey(channelClass))
            try {
                Channel channel = channelClass.newInstance();
                if (!channel.register(context))
                    return null;
                mInstance.registered.put(channelClass,channel);
            } catch (IllegalAccessException | InstantiationException ex) {
                throw new RuntimeException(ex);
            }
        return mInstance.registered.get(channelClass).getId();
    }

    @SuppressWarnings("unused,unchecked,RedundantSuppression")
    public static abstract class Channel {
        /**
         * Private, so only the classes nested in this file can extend Channel.
         */
        private Channel() {}

        protected abstract void setup(NotificationChannel channel);

        /**
         * The simple class name, so MainChannel gets the id "MainChannel".
         */
        protected String getId() {
            return getClass().getSimpleName();
        }

        /**
         * The channel starts with no name and importance none, and setup must overwrite both
         * before createNotificationChannel hands it to the system.
         */
        protected boolean register(Context context) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                return false;
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm==null)
                return false;
            NotificationChannel channel = new NotificationChannel(getId(),null,NotificationManager.IMPORTANCE_NONE);
            setup(channel);
            nm.createNotificationChannel(channel);
            return true;
        }
    }

    public static class MainChannel extends Channel {
        public MainChannel() {
            super();
        }

        @Override
        protected void setup(NotificationChannel channel) {
            channel.setName("Notificações do Esmeralda");
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notificações gerais do aplicativo.");
        }
    }

    public static class NavigationServiceChannel extends Channel {
        public NavigationServiceChannel() {
            super();
        }

        @Override
        protected void setup(NotificationChannel channel) {
            // The visible name is the id, "NavigationServiceChannel".
            channel.setName(getId());
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Canal de notificação de serviço de aquisição de localização");
        }
    }

    @SuppressWarnings({"unused","RedundantSuppression"})
    public static class NotificationBuilder extends NotificationCompat.Builder {

        public NotificationBuilder(Context context) {
            this(context,MainChannel.class);
        }

        // When no id comes back the builder has no channel, which only matters on API 26 and
        // later, where channels exist.
        public NotificationBuilder(Context context, Class<? extends Channel> channelClass) {
            super(context);
            String channelId = NotificationChannelManager.getChannelId(context,channelClass);
            if (channelId!=null)
                setChannelId(channelId);
            setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setAutoCancel(true);
        }

        // notify replaces any showing notification posted with the same id.
        public void send(int notificationId) {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId,build());
        }
    }

    public static class ErrorNotificationBuilder extends NotificationBuilder {
        public ErrorNotificationBuilder(Context context) {
            super(context);
            // The pattern waits 1000 ms and then vibrates for 1000 ms. On API 26 and later the
            // channel's settings take precedence over builder sound and vibration.
            setSmallIcon(R.drawable.icone_notification_error)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000,1000});
        }
    }
}
