package com.calbelor.kckasirmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class StoreRoutes {
  private StoreRoutes() {}

  /**
   * Reduces a store address to scheme://host[:port], the form WebView reports as a page's origin,
   * or "" when the address is refused. typed is true for an address a person entered: it is
   * trimmed, and one without a scheme is taken as http.
   */
  static String origin(String address, boolean typed, String home) {
    if (address == null) return "";
    if (typed) {
      address = address.trim();
      if (!address.contains("://")) address = "http://" + address;
    }
    try {
      var url = new URI(address);
      var scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
      var host = url.getHost();
      var path = url.getRawPath();
      if (!scheme.equals("http") && !scheme.equals("https")) return "";
      if (host == null || url.getRawUserInfo() != null || url.getRawQuery() != null ||
          url.getRawFragment() != null) return "";
      if (path != null && !path.isEmpty() && !path.equals("/") && !path.equals(home)) return "";
      var port = url.getPort();
      // The scheme's default port is dropped, as in the origin WebView reports.
      var defaultPort = scheme.equals("http") ? 80 : 443;
      return scheme + "://" + host.toLowerCase(Locale.ROOT) +
        (port == -1 || port == defaultPort ? "" : ":" + port);
    } catch (URISyntaxException error) {
      return "";
    }
  }
}
