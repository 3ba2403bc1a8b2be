/*
 * Checks the one-operation record kept by StockPendingRoute. The first two tests go through the
 * workspace, feeding requests straight to its WebViewClient or tapping its bar. The third calls
 * reserve, release, valid and the readers directly and traces each branch.
 */
package com.calbelor.kckasirmobile;

import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.ORIGIN;
import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.open;
import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.ready;
import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.request;
import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.root;
import static com.calbelor.kckasirmobile.StockWorkspaceActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StockPendingRouteTest {
  @Test
  public void secondOperationIsLockedUntilTheFirstIsResolved() throws IOException {
    var activity = ready();
    var web = web(activity);
    var client = shadowOf(web).getWebViewClient();
    var receive = ORIGIN + "/api/selling/stock/receive";
    // A null response lets the request go on, and operation A is now reserved.
    assertNull(client.shouldInterceptRequest(web,
      request(receive, "POST", false, Map.of("X-KC-Stock-Operation", "A"))));
    // The header name differs only in case and is still expected to be read. B is refused with 423
    // while A is outstanding.
    var locked = client.shouldInterceptRequest(web,
      request(receive, "POST", false, Map.of("x-kc-stock-operation", "B")));
    assertEquals(423, locked.getStatusCode());
    assertTrue(new String(locked.getData().readAllBytes()).contains("DEVICE_OPERATION_PENDING"));
    // The page's confirmation for A is answered locally with 200, and the next assertion shows it
    // cleared the record so B now passes.
    assertEquals(200, client.shouldInterceptRequest(web, request(ORIGIN + "/stock/operation-resolved",
      "GET", false, Map.of("X-KC-Stock-Operation", "A"))).getStatusCode());
    assertNull(client.shouldInterceptRequest(web,
      request(receive, "POST", false, Map.of("X-KC-Stock-Operation", "B"))));
  }

  @Test
  public void pendingOperationReopensItsOriginAndHoldsLeaving() {
    // A record from an earlier run names ORIGIN, so opening the workspace for another store is
    // expected to load ORIGIN's stock page instead.
    StockPendingRoute.reserve(RuntimeEnvironment.getApplication(), ORIGIN, "A");
    var activity = open("http://other.lan");
    assertEquals(ORIGIN + "/stock/", shadowOf(web(activity)).getLastLoadedUrl());
    ((ViewGroup) root(activity).getChildAt(1)).getChildAt(0).performClick();
    // Tapping the bar's button must not finish while A is pending; a dialog asks to check the
    // earlier result instead.
    assertFalse(activity.isFinishing());
    assertEquals("Periksa hasil stok sebelumnya",
      shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
  }

  @Test
  public void recordRules() {
    var context = RuntimeEnvironment.getApplication();
    // The UUID has 36 characters, all in [A-Za-z0-9_-]. Sixty-five characters exceed the 1 to 64
    // limit.
    assertTrue(StockPendingRoute.valid("123e4567-e89b-12d3-a456-426614174000"));
    assertFalse(StockPendingRoute.valid("a".repeat(65)));
    // The space fails valid, so nothing is written.
    assertFalse(StockPendingRoute.reserve(context, ORIGIN, "a b"));
    // With no record present, legacy is stored like any operation name.
    assertTrue(StockPendingRoute.reserve(context, ORIGIN, "legacy"));
    assertTrue(StockPendingRoute.isLegacy(context));
    // A real operation replaces this origin's legacy marker, and a retry of it passes.
    assertTrue(StockPendingRoute.reserve(context, ORIGIN, "A"));
    assertTrue(StockPendingRoute.reserve(context, ORIGIN, "A"));
    // The record is now A, which is neither the requested name nor the legacy marker, so legacy is
    // refused.
    assertFalse(StockPendingRoute.reserve(context, ORIGIN, "legacy"));
    // A different origin is refused whatever the operation.
    assertFalse(StockPendingRoute.reserve(context, "http://other.lan", "A"));
    // Release needs both origin and operation to match. Each mismatch leaves the record in place,
    // as the origin check after them shows.
    assertFalse(StockPendingRoute.release(context, "http://other.lan", "A"));
    assertFalse(StockPendingRoute.release(context, ORIGIN, "B"));
    assertEquals(ORIGIN, StockPendingRoute.origin(context));
    // clear() drops both keys, so origin reads back as "".
    assertTrue(StockPendingRoute.release(context, ORIGIN, "A"));
    assertEquals("", StockPendingRoute.origin(context));
    // With nothing recorded, release succeeds for any pair.
    assertTrue(StockPendingRoute.release(context, ORIGIN, "B"));
  }
}
