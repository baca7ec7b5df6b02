/*
 * Runs NotificationHub.sync as a scheduled job on a worker thread, returning true so the job stays
 * active until that thread calls jobFinished.
 */
package com.dalvovex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * stopped is volatile because onStopJob writes it while the worker reads it; once stopped,
 * jobFinished is skipped and onStopJob returning true asks for a reschedule.
 */
public class NotificationJob extends JobService{private volatile boolean stopped; @Override public boolean onStartJob(JobParameters params){stopped=false;new Thread(()->{NotificationHub.sync(NotificationJob.this);if(!stopped)jobFinished(params,false);},"TenderNotifications").start();return true;} @Override public boolean onStopJob(JobParameters params){stopped=true;return true;}}
