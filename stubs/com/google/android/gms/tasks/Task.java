// Plain stand-in for Google Play services' Task (not served here): an already completed task.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // Runs before returning; the library calls listeners later.
        listener.onComplete(this);
        return this;
    }
}
