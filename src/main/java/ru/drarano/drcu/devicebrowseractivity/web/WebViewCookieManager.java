/*
 * Bridges java.net cookie handling onto the WebView's shared cookie store, so HTTP clients using
 * the standard CookieHandler interface read and write the same cookies the WebView sees, keyed by
 * the request URL.
 */
package ru.drarano.drcu.devicebrowseractivity.web;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieManager extends java.net.CookieManager {
  private final android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();

  public WebViewCookieManager() {
    // With nulls the superclass falls back to its default store and policy, but neither is
    // consulted because get and put below are overridden.
    super(null, null);
  }

  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
    if (uri == null || headers == null)
      throw new IllegalArgumentException("Argument is null");
    String url = uri.toString();
    Map<String, List<String>> map = new HashMap<>();
    String cookie = webCookies.getCookie(url);
    if (cookie != null) {
      // With no stored cookie for the URL an empty map is returned, so no Cookie header is added.
      map.put("Cookie", Collections.singletonList(cookie));
    }
    return map;
  }

  @Override
  public void put(URI uri, Map<String, List<String>> headers) {
    if (uri == null || headers == null) return;
    String url = uri.toString();
    for (String headerKey : headers.keySet()) {
      if (headerKey == null) continue;
      if (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")) {
        for (String cookie : headers.get(headerKey)) {
          webCookies.setCookie(url, cookie);
        }
      }
    }
  }
}
