// Stand-in for Play services tasks' OnFailureListener: called with a task's exception.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
