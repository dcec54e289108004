// Stand-in for Google Play services Tasks: listener called when a task ends, successful or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
