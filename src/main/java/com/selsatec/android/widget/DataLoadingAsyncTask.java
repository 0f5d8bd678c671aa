/*
 * Wraps background work in a modal progress dialog that is shown in onPreExecute and dismissed
 * before the subclass sees the result.
 */
package com.selsatec.android.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog with a message while doInBackground runs, then hands
 * the result to onPostExecuteImpl.
 */
public abstract class DataLoadingAsyncTask extends AsyncTask<Object, Object, Object> {
    private final ProgressDialog progress;

    public DataLoadingAsyncTask(Context context, String message) {
        progress = new ProgressDialog(context);
        progress.setMessage(message);
        // The dialog is not cancelable, so the user cannot dismiss it while the work runs.
        progress.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        progress.show();
    }

    @Override
    protected final void onPostExecute(Object result) {
        progress.dismiss();
        onPostExecuteImpl(result);
    }

    protected abstract void onPostExecuteImpl(Object result);
}
