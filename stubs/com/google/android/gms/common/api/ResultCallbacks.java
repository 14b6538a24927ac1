/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common.api): the Play
 * services app it forwards to is not on these machines. Splits a result into success and failure.
 */
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {

    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);

    @Override
    public final void onResult(R result) {
        if (result.getStatus().isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(result.getStatus());
        }
    }
}
