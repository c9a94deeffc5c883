/*
 * WorkManager worker whose startWork reads its input data and returns null, and whose onStopped
 * does nothing.
 */
package com.rallato.icc.hplusk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class MyJobService extends ListenableWorker {


    @Override
    public ListenableFuture<Result> startWork() {
        Data data = getInputData();
        return null;
    }

    /**
     * WorkManager's default factory creates workers through this (Context, WorkerParameters)
     * constructor.
     */
    public MyJobService(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }


    @Override
    public void onStopped() {

    }
}
