package com.calbelor.kckasirmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

/**
 * The store connection screen: takes the store's address and opens its stock page in
 * StockWorkspaceActivity, which returns here when it finishes.
 */
public final class MainActivity extends ComponentActivity {
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    var padding = Math.round(16 * getResources().getDisplayMetrics().density);
    root.setPadding(padding, padding, padding, padding);
    var address = new EditText(this);
    address.setHint("Alamat toko, mis. toko.lan:8080");
    address.setSingleLine(true);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    var open = new Button(this);
    open.setText("Buka stok");
    open.setOnClickListener(view -> {
      var origin = StoreRoutes.origin(address.getText().toString(), true, BuildConfig.HOME_PATH);
      // A refused address opens nothing; the error stays on the field until it is corrected.
      if (origin.isEmpty()) {
        address.setError("Alamat toko tidak valid. Contoh: http://toko.lan:8080");
        return;
      }
      startActivity(new Intent(this, StockWorkspaceActivity.class).putExtra("origin", origin));
    });
    root.addView(address);
    root.addView(open);
    setContentView(root);
  }

  static Intent browserIntent(Context context, String origin, boolean newTask) {
    var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(origin + BuildConfig.HOME_PATH))
      .addCategory(Intent.CATEGORY_BROWSABLE);
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
}
