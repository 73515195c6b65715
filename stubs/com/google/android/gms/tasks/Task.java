// Stand-in for Play services tasks (served only as an Android AAR): the result of a piece of work.
package com.google.android.gms.tasks;

import java.util.concurrent.Future;

public class Task<T> {
  final Future<T> future;

  public Task(Future<T> future) {
    this.future = future;
  }
}
