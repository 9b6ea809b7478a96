/*
 * Posts or removes the app's single update notification. show registers the channel on Android O
 * and later, where posting needs a channel. It then builds an immutable PendingIntent to
 * MainActivity carrying the START_UPDATE extra and posts under a fixed id. A later show therefore
 * replaces the earlier notice, and cancel removes it with the same id.
 */
package ru.pribevel.inbox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

// Уведомление о новой версии. Тап открывает MainActivity с START_UPDATE, и
// AppUpdater предлагает обновиться.
final class UpdateNotifier {

    private UpdateNotifier() {
    }

    private static final String CHANNEL_ID = "updates";
    /**
     * Shared by show and cancel; changing it in one place leaves the other acting on a different
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    static void show(Context context, ReleaseSource.Release release) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Обновления",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed because the caller may not be an activity; UpdateWorker passes its
        // JobService as the context.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("ru.pribevel.inbox.START_UPDATE", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // refresh its extras instead of creating another.
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Доступно обновление")
                .setContentText("Установлена версия " + BuildConfig.VERSION_NAME
                        + ", доступна " + release.versionName + ".")
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }
}
