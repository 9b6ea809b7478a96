/*
 * Checks the CRM server for a newer build, offers it in a dialog, downloads the APK and hands it
 * to the system installer. Checks run on a single background thread and fetch the release through
 * ReleaseSource. Only a newer release is posted back to the main thread as a dialog. Tapping the
 * update button first checks the install permission, then downloads on the same thread and posts
 * the file back for install. The busy and lastCheckAt fields are read and written only on the main
 * thread, because every background step reports back through the ui handler.
 */
package ru.pribevel.inbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Скачивает и ставит обновление сам - без поиска файла пользователем. Версию
// берёт из ReleaseSource и сравнивает её versionCode с установленным.
//
// Скачанный APK ставится через системный установщик. Для этого приложению нужно
// разрешение ставить пакеты; без него оно ведёт пользователя в настройки и
// ничего не делает молча.
final class AppUpdater {

    /**
     * Each download writes to this one path under the cache directory, so it replaces the previous
     * APK. FileProvider only issues a content URI for a file in a directory its paths
     * configuration covers.
     */
    private static final String UPDATE_DIR = "update";
    private static final String UPDATE_FILE = "crm-inbox.apk";
    /**
     * With this MIME type on an ACTION_VIEW intent, the system routes the file to the package
     * installer.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    // минимальный промежуток между проверками
    private static final long MIN_CHECK_INTERVAL_MS = 500L;
    // потолок размера скачиваемого файла
    private static final long MAX_APK_BYTES = 64L * 1024 * 1024;

    private final Activity activity;
    /**
     * A single thread runs fetches and downloads one at a time in submission order, so a download
     * queued behind a check waits for that check to finish.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * A value of 0 means no check has run yet, so the first checkThrottled call always goes
     * through.
     */
    private long lastCheckAt;
    /**
     * Set from the tap on the update button until the download result comes back to the main
     * thread. offer and startUpdate both return early while it is set.
     */
    private boolean busy;

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    // Проверяет обновление не чаще раза в MIN_CHECK_INTERVAL_MS. Вызывается при
    // каждом возвращении в приложение.
    void checkThrottled() {
        long now = System.currentTimeMillis();
        // Example: a check at 10 000 ms makes a call at 10 300 ms return (300 < 500), and a call
        // at 10 600 ms run.
        if (lastCheckAt != 0 && now - lastCheckAt < MIN_CHECK_INTERVAL_MS) {
            return;
        }
        lastCheckAt = now;
        // fetch blocks on the network, so it stays off the main thread. An absent or not-newer
        // release ends here with no dialog.
        io.execute(() -> {
            ReleaseSource.Release release = ReleaseSource.fetch();
            if (!ReleaseSource.isNewer(release)) {
                return;
            }
            ui.post(() -> offer(release));
        });
    }

    // Проверка по тапу с уведомления: без ограничения частоты. Если версия на
    // сервере не новее, ничего не показывает.
    void checkFromNotification() {
        // Stamping the time here makes a checkThrottled call from the onResume that follows within
        // the interval return early, so one tap queues only one check.
        lastCheckAt = System.currentTimeMillis();
        io.execute(() -> {
            ReleaseSource.Release release = ReleaseSource.fetch();
            if (!ReleaseSource.isNewer(release)) {
                return;
            }
            ui.post(() -> offer(release));
        });
    }

    // Из onDestroy: начатое доделывается, затем поток завершается.
    void shutdown() {
        // Tasks already queued still run, and new execute calls after this throw
        // RejectedExecutionException.
        io.shutdown();
    }

    private void offer(ReleaseSource.Release release) {
        // No dialog over a finishing or destroyed activity or while a download is running.
        if (activity.isFinishing() || activity.isDestroyed() || busy) {
            return;
        }
        // Notes are added after a blank line only when non-empty. fetch has already trimmed them.
        String message = "Установлена версия " + BuildConfig.VERSION_NAME
                + ", доступна " + release.versionName + "."
                + (release.notes.isEmpty() ? "" : "\n\n" + release.notes);
        new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage(message)
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (d, w) -> startUpdate(release))
                .show();
    }

    private void startUpdate(ReleaseSource.Release release) {
        if (busy) {
            // скачивание уже идёт: повторный тап не запускает второе
            return;
        }
        // Without the permission, nothing is downloaded. After the user returns from settings, a
        // later check has to offer the update again.
        if (!canInstall()) {
            requestInstallPermission();
            return;
        }
        // Set before the task is queued, so a second tap or dialog during the download is ignored.
        busy = true;
        Toast.makeText(activity, "Скачиваю обновление…", Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            File apk = download(release.url);
            ui.post(() -> {
                // Cleared on both outcomes so that a failed download can be retried from the next
                // offer.
                busy = false;
                if (apk == null) {
                    Toast.makeText(activity,
                            "Не удалось скачать обновление. Проверьте связь и попробуйте снова.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                install(apk);
            });
        });
    }

    /**
     * Before Android 8 there was no separate install permission, so this returns true there.
     */
    private boolean canInstall() {
        // до Android 8 отдельного разрешения на установку не было
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private void requestInstallPermission() {
        new AlertDialog.Builder(activity)
                .setTitle("Нужно разрешение")
                .setMessage("Чтобы приложение могло обновлять себя, разрешите ему установку приложений.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть настройки", (d, w) -> {
                    // This screen needs a package URI so that settings opens the toggle for this
                    // app, not the full list.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (RuntimeException error) {
                        Toast.makeText(activity,
                                "Настройки не открылись. Разрешите установку в настройках приложения вручную.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    private File download(String url) {
        File target = new File(new File(activity.getCacheDir(), UPDATE_DIR), UPDATE_FILE);
        HttpURLConnection connection = null;
        try {
            File dir = target.getParentFile();
            // If the directory is missing and cannot be created, the method returns null, which
            // the caller reports as a failed download.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            // Uses the same timeouts, redirect following and uncompressed transfer as the release
            // check.
            connection = ReleaseSource.open(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long copied = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    copied += read;
                    // The cap is 67 108 864 bytes. The chunk that would cross it is rejected
                    // before it is written.
                    if (copied > MAX_APK_BYTES) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
            }
            // An empty body counts as a failure, not as a file.
            return copied > 0 ? target : null;
        } catch (IOException error) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on the early
                // returns and on errors alike.
                connection.disconnect();
            }
        }
    }

    private void install(File apk) {
        try {
            // content:// вместо file://: с Android 7 прямой путь на файл в
            // системной установке падает с FileUriExposedException
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            Toast.makeText(activity,
                    "Установщик не открылся: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
