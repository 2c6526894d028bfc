// Stand-in for Google Play services' Task, which can't be had here: a task that has already
// succeeded with its result, which it hands to a listener on the activity's main thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * The listener survives the activity stopping, unlike Play services' activity-scoped
     * listeners.
     */
    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
