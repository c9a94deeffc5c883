package com.rallato.icc.hplusk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public class MyJobService extends ListenableWorker {


    @Override
    public m4.a_2<Result> startWork() {
        Data data = getInputData();
        return null;
    }

    public MyJobService(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }


    @Override
    public void onStopped() {

    }
}
