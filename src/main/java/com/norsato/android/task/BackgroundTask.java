/*
 * Wraps one platform AsyncTask, created with the object and held in a field. execute hands the
 * parameters to it, and its three callbacks forward to this object's onPreExecute, doInBackground
 * and onPostExecute. Because the wrapped task exists once per instance, each BackgroundTask can be
 * executed only once, since AsyncTask refuses a second execute.
 */
package com.norsato.android.task;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the UI thread and posts onPostExecute back to it, through the
 * platform's AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected void onPreExecute() {
            BackgroundTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return BackgroundTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            BackgroundTask.this.onPostExecute(result);
        }
    };

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        task.execute(params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    public final TaskStatus getStatus() {
        // Maps the platform status by name, so the three constants must keep AsyncTask.Status's
        // names; valueOf throws on any other name.
        return TaskStatus.valueOf(task.getStatus().name());
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }
}
