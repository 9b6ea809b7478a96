/*
 * Tests the update flow against CrmServer, which serves a release JSON and an APK path. The tests
 * check the offer dialog and the install-permission detour. They also cover the download into the
 * cache with the installer intent, the failure toasts, the checks that offer nothing, and the
 * background job with its notification. Each test restarts CrmServer so files from earlier tests
 * are gone. The helpers resume the activity after real time has passed, wait for the updater, and
 * read the latest dialog after running the main looper.
 */
package ru.pribevel.inbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Version code 12 with a relative APK path on the CRM origin.
     */
    private static final String NEWER = "{\"version_code\": 12, \"version_name\": \"1.11\","
            + " \"notes\": \"Быстрее чаты\", \"url\": \"/install/apk/inbox-12.apk\"}";
    /**
     * Arbitrary bytes compared byte for byte with the downloaded file.
     */
    private static final byte[] APK = "PK apk bytes".getBytes();

    @Before
    public void startCrm() throws Exception {
        CrmServer.start();
    }

    @Test
    public void resumeOffersNewerVersionThenDownloadsAndInstalls() throws Exception {
        CrmServer.release(NEWER);
        CrmServer.serve("/install/apk/inbox-12.apk", APK);
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.get();
        // Drops launch intents so the installer intent can be found later.
        shadowOf(activity).clearNextStartedActivities();
        // Waits until the resume check has posted the offer dialog.
        CrmServer.awaitUpdater(activity);

        AlertDialog offer = latestDialog();
        TextView message = offer.findViewById(android.R.id.message);
        // The message is the installed and offered version names, a blank line, and the release
        // notes.
        assertEquals("Установлена версия 1.10, доступна 1.11.\n\nБыстрее чаты", message.getText().toString());
        // без разрешения на установку - сначала настройки
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without permission to install packages, accepting the offer shows a permission dialog
        // instead of downloading.
        assertEquals("Нужно разрешение", title(latestDialog()));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, a resume more than 500 ms later offers the update again,
        // and accepting it starts the download.
        resume(controller);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CrmServer.awaitUpdater(activity);

        // The APK is written under the cache's update folder. The installer gets a content URI for
        // it with a read grant, not a file path.
        File apk = new File(activity.getCacheDir(), "update/crm-inbox.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://ru.pribevel.inbox.updates/update/crm-inbox.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void rotationDuringCheckOffersOnTheNewScreenOnly() throws Exception {
        CrmServer.release(NEWER);
        // Only create() runs, so the updater exists before resume starts any check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        // проверка старого экрана ждёт, пока экран не повернут
        ExecutorService oldIo = ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "updater"), "io");
        CountDownLatch rotated = new CountDownLatch(1);
        // Blocks the old screen's executor until after recreate, so anything queued behind this
        // task runs only once that screen is gone.
        oldIo.execute(() -> {
            try {
                rotated.await();
            } catch (InterruptedException ignored) {
            }
        });
        controller.start().postCreate(null).resume().visible();
        controller.recreate();
        rotated.countDown();
        // shutdown lets queued tasks finish, and awaitTermination confirms the old executor has
        // drained.
        oldIo.shutdown();
        assertTrue(oldIo.awaitTermination(20, TimeUnit.SECONDS));
        CrmServer.awaitUpdater(controller.get());

        // Exactly one dialog is shown in total, so the old screen's check offers nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Доступно обновление", title(latestDialog()));
    }

    @Test
    public void failedDownloadsAndOldOrForeignReleasesOfferNothingMore() throws Exception {
        CrmServer.release(NEWER);
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).clearNextStartedActivities();
        CrmServer.awaitUpdater(activity);

        // APK нет на сервере (404), затем пустой ответ
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CrmServer.awaitUpdater(activity);
        // A 404 for the APK shows the failure toast.
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // An empty APK is also treated as failed, and no installer is started.
        CrmServer.serve("/install/apk/inbox-12.apk", new byte[0]);
        resume(controller);
        // Dialog count after the fresh offer; every later check must leave it unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        // второе возвращение в пределах 500 мс не проверяет снова
        controller.pause().resume();
        CrmServer.awaitUpdater(activity);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CrmServer.awaitUpdater(activity);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each release must not be offered: version code 11, no version code at all, and an APK
        // URL on a host other than the CRM origin.
        for (String release : new String[] {
                "{\"version_code\": 11, \"url\": \"/install/apk/a.apk\"}",
                "{\"version_name\": \"2.0\", \"url\": \"/install/apk/a.apk\"}",
                "{\"version_code\": 12, \"url\": \"https://evil.example/install/apk/a.apk\"}"}) {
            CrmServer.release(release);
            resume(controller);
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backgroundCheckPostsNoticeWhoseTapOffersTheUpdate() throws Exception {
        // Version code 11 produces no notification in the background check.
        CrmServer.release("{\"version_code\": 11}");
        MainActivity activity = MainActivityTest.launch().get();
        // Launching the activity schedules a periodic job that needs any network.
        JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(UpdateWorker.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        runJob();
        assertEquals(0, shadowOf(notifications).size());
        CrmServer.release(NEWER);
        runJob();
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Доступно обновление", notice.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent must be immutable.
        assertTrue(notice.contentIntent.isImmutable());

        MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        assertEquals(0, shadowOf(notifications).size());
        CrmServer.awaitUpdater(tapped);
        assertEquals("Доступно обновление", title(latestDialog()));
    }

    private static final String FAILED =
            "Не удалось скачать обновление. Проверьте связь и попробуйте снова.";

    private static void runJob() throws InterruptedException {
        UpdateWorker worker = Robolectric.setupService(UpdateWorker.class);
        // onStartJob gets null params and returns true because the check runs on its own thread.
        assertTrue(worker.onStartJob(null));
        ShadowJobService job = shadowOf(worker);
        // Polls every 50 ms for at most 400 rounds, which is 20 seconds, until jobFinished has
        // been called.
        for (int i = 0; i < 400 && !job.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(job.getIsJobFinished());
    }

    // Возвращение в приложение позже, чем через 500 мс (AppUpdater считает по настоящим
    // часам), когда прежние тосты уже скрылись.
    private static void resume(ActivityController<MainActivity> controller) throws Exception {
        Thread.sleep(600);
        // Advances Robolectric's clock by 5 seconds so earlier toasts and posted work are done
        // before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().resume();
        CrmServer.awaitUpdater(controller.get());
    }

    private static AlertDialog latestDialog() {
        // Runs the main looper first so dialogs posted by the updater have been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // The title comes from AppCompat's alertTitle view, because the dialog is an AppCompat
        // AlertDialog.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
