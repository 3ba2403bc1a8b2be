package com.calbelor.kcshared;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** The bar laid over the top of a page, leading back to the store connection screen. */
public final class ConnectionNavigation {
  private ConnectionNavigation() {}

  /** A 48dp bar with one button showing icon and "Koneksi toko"; tapping it runs back. */
  public static View bar(Activity activity, int icon, Runnable back) {
    var height = Math.round(48 * activity.getResources().getDisplayMetrics().density);
    var bar = new LinearLayout(activity);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setMinimumHeight(height);
    bar.setBackgroundColor(Color.WHITE);
    var button = new Button(activity);
    button.setText("Koneksi toko");
    button.setTextColor(Color.BLACK);
    button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    button.setOnClickListener(view -> back.run());
    bar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
    return bar;
  }
}
