/*
 * Synchronous WorkManager worker: doWork runs on a background thread and reports success with its
 * own input data as output. The empty Data it builds is not returned; onStopped does nothing.
 */
package com.rallato.icc.hplusk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MyMessagingWorker extends Worker {

    public MyMessagingWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }


    @Override
    public Result doWork() {
        Data result = getInputData();
        Objects.toString(result);

        // Create the output of the work here (simple HashMap) .

        Map<String, Object> arguments = new HashMap();
        // Built from an empty map, so this output holds no keys and is never returned.
        Data outputData = new Data(arguments);
        Data.toByteArrayInternal(outputData);

        outputData.toString();
        // The input Data is passed back unchanged as the work's output.
        return Result.success(result);
    }

    @Override
    public void onStopped() {

    }
}
