package com.meldaro.android.maps.chilefree;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw: the exception is kept for onPostExecute to read
 * through hasError and getErrorMessage instead of ending the app.
 */
abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    boolean hasError() {
        return error != null;
    }

    String getErrorMessage() {
        return error == null ? "" : error.getMessage();
    }
}
