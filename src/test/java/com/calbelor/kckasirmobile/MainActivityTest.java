/*
 * Drives the connection screen and StoreRoutes through Robolectric. The first test types addresses
 * into the built form, clicks the button, inspects which activity was started, then builds the
 * workspace from that intent to see which page it loads. The second test calls StoreRoutes.origin
 * directly with the build's home path, checking both normalised forms and refused addresses.
 */
package com.calbelor.kckasirmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void connectOpensWorkspaceOnlyForAValidAddress() {
    var activity = Robolectric.setupActivity(MainActivity.class);
    // setContentView makes the LinearLayout the only child of android.R.id.content, and its
    // children follow addView order: field first, button second.
    var root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    var address = (EditText) root.getChildAt(0);
    var open = (Button) root.getChildAt(1);
    address.setText("ftp://toko.lan");
    open.performClick();
    // ftp is neither http nor https, so origin returns "" and the click only sets the field error.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNotNull(address.getError());
    address.setText("  Toko.LAN:8080/stock/ ");
    open.performClick();
    var started = shadowOf(activity).getNextStartedActivity();
    assertEquals(StockWorkspaceActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("http://toko.lan:8080", started.getStringExtra("origin"));
    // Building the workspace from the very intent that was started checks the hand-off from origin
    // to origin plus the home path.
    var workspace = Robolectric.buildActivity(StockWorkspaceActivity.class, started).setup().get();
    assertEquals("http://toko.lan:8080/stock/",
      shadowOf(StockWorkspaceActivityTest.web(workspace)).getLastLoadedUrl());
  }

  @Test
  public void storeRoutesNormaliseAndRefuse() {
    var home = BuildConfig.HOME_PATH;
    assertEquals("https://toko.lan", StoreRoutes.origin("HTTPS://Toko.Lan:443/", false, home));
    assertEquals("http://toko.lan", StoreRoutes.origin("http://toko.lan:80/stock/", false, home));
    assertEquals("https://toko.lan:80", StoreRoutes.origin("https://toko.lan:80", false, home));
    assertEquals("http://[::1]:8080", StoreRoutes.origin(" [::1]:8080 ", true, home));
    // Only a typed address is trimmed and given a scheme.
    for (var refused : new String[] {"toko.lan", " http://toko.lan", "ftp://toko.lan",
        "http://user@toko.lan", "http://toko.lan/?a=1", "http://toko.lan/#a",
        "http://toko.lan/admin", "http://toko.lan/stock", "http:///stock/", "http://toko lan",
        "javascript:alert(1)"}) {
      assertEquals(refused, "", StoreRoutes.origin(refused, false, home));
    }
    assertEquals("", StoreRoutes.origin("toko.lan/admin", true, home));
  }
}
