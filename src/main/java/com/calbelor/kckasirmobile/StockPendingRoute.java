package com.calbelor.kckasirmobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one stock operation that the page has sent but not yet confirmed, kept across restarts so
 * that a second one is refused and leaving is held back until the page confirms the first.
 */
final class StockPendingRoute {
  private static final String LEGACY = "legacy";
  private static final String ORIGIN = "stock_pending_origin";
  private static final String OPERATION = "stock_pending_operation";

  private StockPendingRoute() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("stock_pending", Context.MODE_PRIVATE);
  }

  static synchronized String origin(Context context) {
    return preferences(context).getString(ORIGIN, "");
  }

  static synchronized boolean isLegacy(Context context) {
    return LEGACY.equals(preferences(context).getString(OPERATION, ""));
  }

  static boolean valid(String operation) {
    return operation != null && operation.matches("[A-Za-z0-9_-]{1,64}");
  }

  /**
   * A retry of the recorded operation passes, and a real operation replaces this origin's legacy
   * marker. commit() puts the record on disk before the request leaves.
   */
  static synchronized boolean reserve(Context context, String origin, String operation) {
    if (!valid(operation)) return false;
    var recordedOrigin = origin(context);
    if (!recordedOrigin.isEmpty()) {
      if (!recordedOrigin.equals(origin)) return false;
      var recorded = preferences(context).getString(OPERATION, "");
      if (!recorded.equals(operation) && !recorded.equals(LEGACY)) return false;
    }
    return preferences(context).edit().putString(ORIGIN, origin).putString(OPERATION, operation)
      .commit();
  }

  static synchronized boolean release(Context context, String origin, String operation) {
    var recordedOrigin = origin(context);
    if (recordedOrigin.isEmpty()) return true;
    if (!recordedOrigin.equals(origin) ||
        !preferences(context).getString(OPERATION, "").equals(operation)) return false;
    return preferences(context).edit().clear().commit();
  }
}
