package com.ralterel.sdk.core.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Base of the SDK's workers.
 */
public abstract class BaseWorker extends Worker {

    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The result for an interrupted wait or an error that is not the server's answer.
     */
    public Result handleError() {
        return Result.failure();
    }

    /**
     * Success with the server's answer as "response", or with no output when the answer is larger
     * than work data may hold (Data.MAX_DATA_BYTES).
     */
    public Result success(String response) {
        try {
            return Result.success(new Data.Builder().putString("response", response).build());
        } catch (IllegalStateException tooLarge) {
            return Result.success();
        }
    }
}
