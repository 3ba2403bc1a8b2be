/*
 * Decides whether one URL string may be loaded by a stock WebView page for a given origin. When
 * `document` is false it also admits inline JPEG, PNG or WebP data and blob URLs of that origin.
 * Every other URL must be a plain, normalized path on that origin, and only listed stock pages,
 * assets or selling API paths pass.
 */
package com.calbelor.kckasirmobile;

import java.net.URI;

final class StockWebRoutes {
  private StockWebRoutes() {}

  static boolean permits(String origin, String raw, boolean document) {
    if (origin == null || raw == null) return false;
    if (!document && (
      raw.startsWith("data:image/jpeg;base64,") ||
      raw.startsWith("data:image/png;base64,") ||
      raw.startsWith("data:image/webp;base64,") ||
      raw.startsWith("blob:" + origin + "/")
    )) return true;
    // The trailing slash keeps an origin ending in a host or port from matching a longer host that
    // starts with it.
    if (!raw.startsWith(origin + "/")) return false;
    try {
      var url = URI.create(raw);
      var path = url.getRawPath();
      // Any encoded or non-normalized path, such as "/stock/../x", is refused rather than
      // resolved.
      if (url.getRawUserInfo() != null || path == null ||
          path.contains("%") || path.contains("\\") ||
          !path.equals(url.normalize().getRawPath())) return false;
      if (path.equals("/stock/") || path.equals("/stock/index.html")) return true;
      if (document) return false;
      return path.matches("/stock/[a-zA-Z0-9_-]+\\.(css|js|png)") ||
        path.equals("/api/selling/health") ||
        path.equals("/api/selling/login") ||
        path.equals("/api/selling/logout") ||
        path.equals("/api/selling/session") ||
        path.startsWith("/api/selling/stock/");
    } catch (IllegalArgumentException error) {
      return false;
    }
  }
}
