/*
 * Exercises the stock workspace through Robolectric shadows. Static helpers open it for an origin,
 * reach its view tree, build WebResourceRequest and FileChooserParams objects, answer
 * evaluateJavascript callbacks and click dialog buttons; StockPendingRouteTest and
 * MainActivityTest reuse them. Each test calls the page's WebViewClient or WebChromeClient
 * directly and checks what the activity loads, starts or hands back. The tests cover confinement
 * to the stock page, load errors, leaving, barcode scans and file picking.
 */
package com.calbelor.kckasirmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.calbelor.kcshared.StoreScannerActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StockWorkspaceActivityTest {
  /**
   * Port 8080 stays in the origin because it is not http's default 80.
   */
  static final String ORIGIN = "http://toko.lan:8080";

  /**
   * A null origin leaves the extra out, the case where the workspace is expected to finish at
   * once.
   */
  static StockWorkspaceActivity open(String origin) {
    var intent = new Intent(RuntimeEnvironment.getApplication(), StockWorkspaceActivity.class);
    if (origin != null) intent.putExtra("origin", origin);
    return Robolectric.buildActivity(StockWorkspaceActivity.class, intent).setup().get();
  }

  static ViewGroup root(Activity activity) {
    // The tests find the WebView at index 0 of this root and the connection bar at index 1.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView web(Activity activity) {
    return (WebView) root(activity).getChildAt(0);
  }

  /** The workspace with its page finished loading, so that it trusts the page. */
  static StockWorkspaceActivity ready() {
    var activity = open(ORIGIN);
    // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the stock page
    // URL.
    shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), ORIGIN + "/stock/");
    return activity;
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame,
      Map<String, String> headers) {
    // Redirect and gesture are fixed false; the URL, method, frame flag and headers come from the
    // arguments.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  static void answerScript(Activity activity, String value) {
    // Answers the latest evaluateJavascript call with value, given as a JSON literal such as
    // "false".
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  }

  /** Clicks a dialog button; AlertDialog delivers the click through the main looper. */
  static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** No accept types stand for a page input without an accept attribute, which gives one "". */
  static WebChromeClient.FileChooserParams chooser(boolean capture, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept.length == 0 ? new String[] {""} : accept; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void pageIsConfinedToTheStockPage() {
    var activity = open(ORIGIN);
    var web = web(activity);
    var client = shadowOf(web).getWebViewClient();
    assertEquals(ORIGIN + "/stock/", shadowOf(web).getLastLoadedUrl());
    // true keeps the navigation out of the WebView. A main-frame load of another host is stopped,
    // while the stock page itself goes ahead.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.lan/", "GET", true, Map.of())));
    assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/stock/", "GET", true, Map.of())));
    // A subresource outside the stock path gets a local 403 response, while /stock/app.js gets
    // null and loads normally.
    assertEquals(403, client.shouldInterceptRequest(web,
      request(ORIGIN + "/admin/app.js", "GET", false, Map.of())).getStatusCode());
    assertNull(client.shouldInterceptRequest(web,
      request(ORIGIN + "/stock/app.js", "GET", false, Map.of())));
    // With no origin extra the workspace is finishing right after setup.
    assertTrue(open(null).isFinishing());
  }

  @Test
  public void loadErrorRetryReloadsTheStockPage() {
    var activity = ready();
    var web = web(activity);
    // Loading about:blank first means the final URL can only be the stock page if retry reloaded
    // it.
    web.loadUrl("about:blank");
    shadowOf(web).getWebViewClient().onReceivedError(web,
      request(ORIGIN + "/stock/", "GET", true, Map.of()), null);
    // The error is expected to raise a dialog whose positive button retries.
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(ORIGIN + "/stock/", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void backWithoutOpenDialogOffersTheBrowser() {
    var activity = ready();
    // Back first asks the page by script whether a dialog is open, and the answer false lets it go
    // on.
    activity.getOnBackPressedDispatcher().onBackPressed();
    answerScript(activity, "false");
    // The outbox check: nothing unfinished in the page's localStorage.
    answerScript(activity, "false");
    // The neutral button is expected to start ACTION_VIEW on origin plus /stock/, the same form
    // MainActivity.browserIntent builds.
    click(AlertDialog.BUTTON_NEUTRAL);
    var browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(ORIGIN + "/stock/"), browser.getData());
  }

  @Test
  public void scanResultsAreDispatchedToThePage() {
    var activity = ready();
    // Every result carries both extras, so each expected script proves that code is read for
    // RESULT_OK and error for RESULT_CANCELED.
    var results = Map.of(Activity.RESULT_OK, "'kc-stock-scan',{detail:{code:\"4006381333931\"}}",
      Activity.RESULT_CANCELED, "'kc-stock-scan-error',{detail:{message:\"Tidak terbaca.\"}}");
    for (var result : results.entrySet()) {
      // getNextStartedActivityForResult consumes what it returns, so each round sees its own
      // scanner launch.
      activity.requestScan();
      var scan = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(StoreScannerActivity.class.getName(), scan.getComponent().getClassName());
      shadowOf(activity).receiveResult(scan, result.getKey(),
        new Intent().putExtra("code", "4006381333931").putExtra("error", "Tidak terbaca."));
      // The event name and its detail are matched as substrings of the evaluated script.
      var script = shadowOf(web(activity)).getLastEvaluatedJavascript();
      assertTrue(script, script.contains(result.getValue()));
    }
  }

  @Test
  public void backBarFinishesWhenNothingIsPending() {
    var activity = open(ORIGIN);
    ((ViewGroup) root(activity).getChildAt(1)).getChildAt(0).performClick();
    // Opened without ready() and with no pending record, the workspace is expected to finish when
    // the bar's button is tapped.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pickedFilesReachThePageButNotTheAppsOwnProvider() {
    var activity = ready();
    var web = web(activity);
    // The one-element array lets the callback lambda store the answer.
    var answers = new Uri[][] {null};
    // The second URI uses the authority the capture test expects for the app's own photos.
    for (var picked : new String[] {"content://docs/1", "content://com.calbelor.kckasirstok.updates/x"}) {
      shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answers[0] = value, chooser(false));
      var picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
      // Without an accept attribute every file stays choosable.
      assertNull(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
      shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
      // Only the outside document reaches the page; after the provider URI the callback gets null,
      // checked below.
      if (picked.contains("docs")) assertArrayEquals(new Uri[] {Uri.parse(picked)}, answers[0]);
    }
    assertNull(answers[0]);
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answers[0] = value,
      chooser(false, "image/*", "application/pdf"));
    // Given accept types pass through unchanged, in order, as EXTRA_MIME_TYPES.
    assertArrayEquals(new String[] {"image/*", "application/pdf"}, shadowOf(activity)
      .getNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
  }

  @Test
  public void capturedPhotoReachesThePage() {
    // CAMERA is granted first, and the camera intent is then expected as the next activity
    // started.
    shadowOf(RuntimeEnvironment.getApplication())
      .grantPermissions(Manifest.permission.CAMERA);
    var activity = ready();
    var web = web(activity);
    var answers = new Uri[][] {null};
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answers[0] = value, chooser(true));
    var camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The photo target is handed to the camera as EXTRA_OUTPUT under the app's provider authority.
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.calbelor.kckasirstok.updates", photo.getAuthority());
    // The camera writes to EXTRA_OUTPUT, so a null result intent still delivers the prepared URI
    // to the page.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {photo}, answers[0]);
  }
}
