// Stand-in for androidx.hilt's WorkerAssistedFactory (androidx.hilt not served here): builds a worker with its assisted arguments.
package androidx.hilt.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public interface WorkerAssistedFactory<T extends ListenableWorker> {
    T create(Context appContext, WorkerParameters workerParameters);
}
