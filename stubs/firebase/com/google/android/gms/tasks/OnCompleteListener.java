// Stand-in for the Google Play services Tasks API: only the members that the library calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
