package com.mivorio.dev665280.app722722;

import android.content.ContentProvider;

/**
 * Base class for SQLite backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Per-thread flag, so each thread keeps its own transaction state.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
