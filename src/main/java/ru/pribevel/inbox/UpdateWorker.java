package ru.pribevel.inbox;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// Фоновая проверка обновлений через JobScheduler: когда на сервере CRM версия
// новее установленной, UpdateNotifier показывает уведомление.
public final class UpdateWorker extends JobService {

    // Один и тот же id: каждый запуск приложения заменяет задачу, а не добавляет ещё одну.
    private static final int JOB_ID = 1;
    private static final long CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, UpdateWorker.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(CHECK_INTERVAL_MS)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the network request goes to a thread of its own.
        new Thread(() -> {
            ReleaseSource.Release release = ReleaseSource.fetch();
            if (ReleaseSource.isNewer(release)) {
                UpdateNotifier.show(this, release);
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // прерванную проверку повторит следующий запуск
        return false;
    }
}
