// Stand-in for Play services tasks (served only as an Android AAR).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    // No main-thread check here; Play services throws IllegalStateException there.
    return task.future.get(timeout, unit);
  }
}
