// Stand-in for Google Play services tasks (not served by the registries): a task completed with its result.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
