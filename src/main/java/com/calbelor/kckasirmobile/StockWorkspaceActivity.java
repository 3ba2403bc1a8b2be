/*
 * Shows the stock web app in a WebView that may only load routes `StockWebRoutes` allows for one
 * origin, and bridges the page to native camera, barcode scanner and file picker. POST requests to
 * stock write endpoints first reserve a device-wide pending marker in `StockPendingRoute`, and the
 * page clears it through a local `/stock/operation-resolved` request. Each page start increments
 * `generation` and clears `ready`, so scan results, chooser results and outbox checks are applied
 * only to the page that asked and only once it has finished loading. Back navigation and the top
 * bar first sync the page's localStorage outbox into the marker, then offer leaving only when
 * nothing is pending.
 */
package com.calbelor.kckasirmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.calbelor.kcshared.ConnectionNavigation;
import com.calbelor.kcshared.StoreScannerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class StockWorkspaceActivity extends ComponentActivity {
  /**
   * `PHOTO` serves as both the camera permission request code and the camera activity request
   * code.
   */
  private static final int SCAN = 1;
  private static final int PICK = 2;
  private static final int PHOTO = 3;
  private WebView web;
  private String origin;
  private ValueCallback<Uri[]> choose;
  private Uri photo;
  private boolean foreground;
  private boolean scanning;
  private boolean ready;
  /**
   * Incremented on every page start, so a snapshot of it identifies one page load.
   */
  private int generation;
  private int scanGeneration;
  private AlertDialog loadError;
  /**
   * Holds a scan event script until the activity is in the foreground. It is cleared when a new
   * page starts.
   */
  private String pendingScanScript;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    try {
      // The origin must come from the intent and survive `StoreRoutes.origin`, which yields an
      // empty string for input it rejects. If a pending operation is recorded, its origin replaces
      // the incoming one, so the user is sent back to where that operation lives.
      var incoming = getIntent().getStringExtra("origin");
      if (incoming == null) throw new IllegalArgumentException();
      origin = StoreRoutes.origin(incoming, false, BuildConfig.HOME_PATH);
      if (origin.isEmpty()) throw new IllegalArgumentException();
      var pending = StockPendingRoute.origin(this);
      if (!pending.isEmpty()) origin = pending;
    } catch (IllegalArgumentException error) {
      finish();
      return;
    }
    var root = new FrameLayout(this);
    // Pads the root by the system bars, cutout and keyboard insets, and consumes them so the
    // WebView does not apply them again.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
      var bars = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() |
        WindowInsetsCompat.Type.displayCutout() |
        WindowInsetsCompat.Type.ime()
      );
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    web = new WebView(this);
    // The top bar leaves only when, after the outbox sync, no pending operation remains. Otherwise
    // it shows the dialog explaining how to confirm the earlier result.
    var back = ConnectionNavigation.bar(this, R.drawable.kc_connection_back,
      () -> checkWebOutbox(() -> {
        if (StockPendingRoute.origin(this).isEmpty()) finish();
        else showVerifiedChoices();
      })
    );
    var parameters = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    );
    // The 48 dp top margin leaves room for the bar, which is added afterwards at the top of the
    // same frame.
    parameters.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
    root.addView(web, parameters);
    root.addView(back, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    setContentView(root);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (!trusted()) {
          showConnectionChoices();
          return;
        }
        // The script closes only the last open `<dialog>` and reports whether it closed one. When
        // it reports anything but "true", back falls through to the connection choices. The
        // finishing checks are needed because the callback runs asynchronously.
        var closeOneDialog = "(()=>{const open=document.querySelectorAll('dialog[open]');"
          + "if(!open.length)return false;open[open.length-1].close();return true})()";
        web.evaluateJavascript(closeOneDialog, value -> {
          if (!"true".equals(value) && !isFinishing() && !isDestroyed()) showConnectionChoices();
        });
      }
    });
    var settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Appends an app marker to the user agent, for example "... KCKasirStok/1.0.7".
    settings.setUserAgentString(settings.getUserAgentString() + " KCKasirStok/" +
      BuildConfig.VERSION_NAME);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so top-level pages outside the two stock document
        // paths never load.
        return !StockWebRoutes.permits(origin, request.getUrl().toString(), true);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !StockWebRoutes.permits(origin, url, true);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        var url = request.getUrl().toString();
        // Local endpoint that clears the pending stock operation once the page has confirmed it.
        if (url.equals(origin + "/stock/operation-resolved") && "GET".equals(request.getMethod())) {
          // Answers 200 only when the header holds a reference that `StockPendingRoute.valid`
          // accepts and `release` clears. Otherwise it answers 423.
          var operation = operationReference(request);
          var resolved = StockPendingRoute.valid(operation) &&
            StockPendingRoute.release(StockWorkspaceActivity.this, origin, operation);
          return stockControl(resolved);
        }
        // Main-frame requests are checked with document rules and subresources with asset and API
        // rules. A rejected request gets an empty 403 and never reaches the network.
        if (!StockWebRoutes.permits(origin, url, request.isForMainFrame())) {
          return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
            Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
        }
        // A stock write is reserved before it is sent, and a request without an operation header
        // is reserved as "legacy". When `reserve` returns false, the page receives the 423 pending
        // response instead of the server reply.
        if ("POST".equals(request.getMethod()) &&
            request.getUrl().getPath().matches("/api/selling/stock/(?:receive|products|returns|returns/complete)")) {
          var operation = operationReference(request);
          if (!StockPendingRoute.reserve(StockWorkspaceActivity.this, origin,
              operation == null ? "legacy" : operation)) return stockControl(false);
        }
        // Returning null lets the WebView perform the request normally.
        return null;
      }

      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
        // A new page invalidates readiness and any queued scan. Any open file chooser is answered
        // with null, so an old page never receives files.
        ready = false;
        generation += 1;
        pendingScanScript = null;
        finishChooser(null);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // The page counts as ready only if it ended on an allowed document route while no load
        // error dialog is open. Only then is the outbox synced.
        ready = StockWebRoutes.permits(origin, url, true) && loadError == null;
        if (ready) checkWebOutbox(() -> {});
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show the dialog. Failed subresources are left to the page.
        if (request.isForMainFrame()) showLoadError();
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        if (request.isForMainFrame() && response.getStatusCode() >= 400) showLoadError();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Page permission requests are always denied. The camera is reached only through native
        // intents.
        request.deny();
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Any earlier callback is answered with null before the new one is stored. This keeps each
        // callback answered once, even when the page is untrusted.
        finishChooser(null);
        choose = callback;
        if (!trusted()) {
          finishChooser(null);
          return true;
        }
        // Capture requests take the camera path. Without permission, `onRequestPermissionsResult`
        // resumes it through `capturePhoto`.
        if (params.isCaptureEnabled()) {
          if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capturePhoto();
          } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PHOTO);
          }
          return true;
        }
        // For example, accept types "image/png" and "image/jpeg" join to "image/png,image/jpeg"
        // and split back into the MIME filter array.
        var types = TextUtils.join(",", params.getAcceptTypes());
        var picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // No accept attribute gives one empty type, and an empty filter would match no file.
        if (!types.isEmpty()) picker.putExtra(Intent.EXTRA_MIME_TYPES, types.split(","));
        try {
          startActivityForResult(picker, PICK);
        } catch (ActivityNotFoundException error) {
          chooserError("Pemilih berkas tidak tersedia.");
        }
        return true;
      }
    });
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Messages are accepted only from the top frame of the exact origin and only with the data
      // "scan".
      WebViewCompat.addWebMessageListener(web, "kcStockNative", Collections.singleton(origin),
        (view, message, sourceOrigin, topFrame, reply) -> {
          if (topFrame && origin.equals(sourceOrigin.toString()) && "scan".equals(message.getData())) {
            requestScan();
          }
        });
    } else {
      android.widget.Toast.makeText(this,
        "Perbarui Android System WebView untuk memindai barcode dengan kamera.",
        android.widget.Toast.LENGTH_LONG).show();
    }
    web.loadUrl(origin + BuildConfig.HOME_PATH);
  }

  void requestScan() {
    if (!foreground || !trusted() || scanning) return;
    scanning = true;
    scanGeneration = generation;
    startActivityForResult(new Intent(this, StoreScannerActivity.class), SCAN);
  }

  private boolean trusted() {
    return ready && !isFinishing() && !isDestroyed() &&
      StockWebRoutes.permits(origin, web.getUrl(), true);
  }

  /**
   * Header names are matched case-insensitively. The first match wins, and null means the header
   * is absent.
   */
  private String operationReference(WebResourceRequest request) {
    for (var header : request.getRequestHeaders().entrySet()) {
      if ("X-KC-Stock-Operation".equalsIgnoreCase(header.getKey())) return header.getValue();
    }
    return null;
  }

  /**
   * Builds the local JSON reply: 200 `{"ok":true}`, or 423 with code `DEVICE_OPERATION_PENDING`.
   * Both replies are marked no-store.
   */
  private WebResourceResponse stockControl(boolean accepted) {
    var body = accepted ? "{\"ok\":true}" :
      "{\"error\":\"Periksa operasi stok yang menunggu di akun dan alamat semula.\","
        + "\"code\":\"DEVICE_OPERATION_PENDING\"}";
    return new WebResourceResponse("application/json", "UTF-8",
      accepted ? 200 : 423, accepted ? "OK" : "Locked",
      Collections.singletonMap("Cache-Control", "no-store"),
      new java.io.ByteArrayInputStream(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }

  // Mirrors unfinished operations kept in the page's localStorage into the legacy pending marker.
  private void checkWebOutbox(Runnable next) {
    // Skips the sync when the page is untrusted or when a non-legacy operation is already pending,
    // so that marker is not replaced. `next` runs in both cases.
    if (!trusted() || (!StockPendingRoute.origin(this).isEmpty() && !StockPendingRoute.isLegacy(this))) {
      next.run();
      return;
    }
    // The script yields "true" if any `kc-stock-pending-v1:` entry lacks `completedReference`,
    // which reserves the legacy marker, and "false" otherwise, which releases it. Any other result
    // leaves the marker unchanged. Trust is rechecked because the page may have changed while the
    // script ran.
    web.evaluateJavascript("Object.keys(localStorage).some(k=>k.startsWith('kc-stock-pending-v1:') && " +
      "!JSON.parse(localStorage.getItem(k)).completedReference)", value -> {
        if (trusted() && "true".equals(value)) StockPendingRoute.reserve(this, origin, "legacy");
        else if (trusted() && "false".equals(value)) StockPendingRoute.release(this, origin, "legacy");
        if (!isFinishing() && !isDestroyed()) next.run();
      });
  }

  private void showLoadError() {
    ready = false;
    // `loadError` limits the activity to one dialog. Retry clears it before reloading, so
    // `onPageFinished` can mark the page ready again.
    if (isFinishing() || isDestroyed() || loadError != null) return;
    loadError = new AlertDialog.Builder(this).setTitle("Toko belum dapat dibuka")
      .setMessage("Periksa jaringan dan alamat toko, lalu coba lagi.")
      .setPositiveButton("Coba lagi", (dialog, which) -> {
        loadError = null;
        web.loadUrl(origin + BuildConfig.HOME_PATH);
      })
      .setNegativeButton("Koneksi toko", (dialog, which) -> finish())
      .setCancelable(false).show();
  }

  private void capturePhoto() {
    if (!trusted() || choose == null) {
      finishChooser(null);
      return;
    }
    try {
      // Photos go to a cache subdirectory. Each capture first deletes files there older than one
      // day.
      var directory = new File(getCacheDir(), "stock-camera");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
      var files = directory.listFiles();
      // Photos older than a day are deleted; failed deletes are ignored.
      if (files != null) for (var file : files) if (file.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) file.delete();
      // The temporary file is shared through the package's ".updates" FileProvider authority.
      photo = FileProvider.getUriForFile(this, getPackageName() + ".updates",
        File.createTempFile("stok-", ".jpg", directory));
      var camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, photo)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The clip data carries the output URI, so the read and write grant flags reach the camera
      // app.
      camera.setClipData(android.content.ClipData.newRawUri("Foto stok", photo));
      startActivityForResult(camera, PHOTO);
    } catch (ActivityNotFoundException | SecurityException | IOException error) {
      chooserError("Kamera foto tidak tersedia. Pilih berkas dari HP.");
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == PHOTO) {
      // A denied or empty permission result answers the chooser with null and offers picking from
      // files instead.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) capturePhoto();
      else chooserError("Izin kamera belum diberikan. Anda dapat memilih foto dari HP.");
    }
  }

  private void chooserError(String message) {
    finishChooser(null);
    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
  }

  /**
   * Clears state before invoking the callback, so a re-entrant call cannot answer it twice. Null
   * means cancelled.
   */
  private void finishChooser(Uri[] result) {
    var callback = choose;
    choose = null;
    photo = null;
    if (callback != null) callback.onReceiveValue(result);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SCAN) {
      // A scan result is used only if this activity started it for the current page generation and
      // the page is still trusted. `scanning` is reset in every case.
      var current = scanning && generation == scanGeneration && trusted() && data != null;
      scanning = false;
      if (!current) return;
      var value = result == RESULT_OK ? data.getStringExtra("code") : data.getStringExtra("error");
      if (value == null || value.isEmpty()) return;
      var event = result == RESULT_OK ? "kc-stock-scan" : "kc-stock-scan-error";
      var field = result == RESULT_OK ? "code" : "message";
      // For example, code "123" becomes `window.dispatchEvent(new
      // CustomEvent('kc-stock-scan',{detail:{code:"123"}}))`. `JSONObject.quote` escapes the value
      // for the script.
      pendingScanScript = "window.dispatchEvent(new CustomEvent('" + event +
        "',{detail:{" + field + ":" + JSONObject.quote(value) + "}}))";
      deliverScan();
    } else if (request == PHOTO) {
      // The camera writes into the prepared URI, so a successful capture returns that URI rather
      // than intent data.
      finishChooser(result == RESULT_OK && trusted() && photo != null ? new Uri[] { photo } : null);
    } else if (request == PICK) {
      var uris = new ArrayList<Uri>();
      if (result == RESULT_OK && trusted() && data != null) {
        // Multi-selection arrives as clip data. A single pick arrives as the intent's data URI.
        if (data.getClipData() != null) {
          for (var index = 0; index < data.getClipData().getItemCount(); index++) {
            addPickerUri(uris, data.getClipData().getItemAt(index).getUri());
          }
        } else {
          addPickerUri(uris, data.getData());
        }
      }
      finishChooser(!uris.isEmpty() ? uris.toArray(new Uri[0]) : null);
    }
  }

  private void addPickerUri(ArrayList<Uri> uris, Uri uri) {
    // Only content URIs are kept, and files served by this app's own ".updates" provider are
    // excluded.
    if (uri != null && "content".equals(uri.getScheme()) &&
        !(getPackageName() + ".updates").equals(uri.getAuthority())) uris.add(uri);
  }

  private void showConnectionChoices() {
    checkWebOutbox(this::showVerifiedChoices);
  }

  private void showVerifiedChoices() {
    // While any operation is pending, the dialog offers only returning to the stock page.
    if (!StockPendingRoute.origin(this).isEmpty()) {
      new AlertDialog.Builder(this).setTitle("Periksa hasil stok sebelumnya")
        .setMessage("Buka kembali alamat ini dengan akun yang sama dan tekan Periksa dan simpan. Pilihan koneksi dan browser tersedia setelah hasilnya dikonfirmasi.")
        .setPositiveButton("Kembali ke stok", null).show();
      return;
    }
    new AlertDialog.Builder(this).setTitle("KC Kasir Stok")
      .setNegativeButton("Kembali ke stok", null)
      .setPositiveButton("Koneksi toko", (dialog, which) -> finish())
      .setNeutralButton("Buka di browser", (dialog, which) -> {
        try {
          startActivity(MainActivity.browserIntent(this, origin, false));
        } catch (ActivityNotFoundException error) {
          android.widget.Toast.makeText(this, "Browser belum tersedia.",
            android.widget.Toast.LENGTH_SHORT).show();
        }
      }).show();
  }

  private void deliverScan() {
    // Delivery waits for the foreground. The script is dropped if the page generation changed
    // since the scan began.
    if (!foreground || pendingScanScript == null) return;
    var script = pendingScanScript;
    pendingScanScript = null;
    if (scanGeneration == generation && trusted()) web.evaluateJavascript(script, null);
  }

  @Override
  protected void onPause() {
    foreground = false;
    if (web != null) web.onPause();
    // Flushes cookies so the session persists if the process is killed while paused.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    foreground = true;
    // Delivers a scan result that arrived while the activity was paused.
    deliverScan();
  }

  @Override
  protected void onDestroy() {
    // Answers any open chooser, removes the message listener and detaches the WebView before
    // destroying it.
    finishChooser(null);
    if (web != null) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.removeWebMessageListener(web, "kcStockNative");
      }
      ((FrameLayout) web.getParent()).removeView(web);
      web.destroy();
    }
    super.onDestroy();
  }
}
