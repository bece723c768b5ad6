/*
 * Lets a same-process client reach the service object directly; the tests bind it as
 * LocalBinder<AudioCacheApi>.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.os.Binder;

/**
 * The binder a bound client gets from onBind; it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {
  private final T service;

  public LocalBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
