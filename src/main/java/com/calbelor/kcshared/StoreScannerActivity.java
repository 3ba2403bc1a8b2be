package com.calbelor.kcshared;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Asks the camera app for a picture and reads a barcode from it with ZXing. Finishes with
 * RESULT_OK and "code", or RESULT_CANCELED with an "error" message, or with no extras when the
 * person cancels the camera.
 */
public final class StoreScannerActivity extends Activity {
  private static final int CAPTURE = 1;
  private static final int CAMERA = 2;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // A recreated activity is still waiting for the camera or the permission prompt.
    if (saved != null) return;
    // Android refuses the capture intent without CAMERA, since the manifest declares it.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      capture();
    } else {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
    }
  }

  private void capture() {
    try {
      startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
    } catch (ActivityNotFoundException error) {
      fail("Aplikasi kamera tidak tersedia.");
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (request != CAMERA) return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) capture();
    else fail("Izin kamera belum diberikan.");
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request != CAPTURE) return;
    if (result != RESULT_OK) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    Bitmap picture = data == null ? null : data.getParcelableExtra("data");
    if (picture == null) {
      fail("Foto dari kamera tidak diterima.");
      return;
    }
    var pixels = new int[picture.getWidth() * picture.getHeight()];
    picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
    var source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
    try {
      var code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
        Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
      setResult(RESULT_OK, new Intent().putExtra("code", code.getText()));
      finish();
    } catch (ReaderException error) {
      fail("Barcode tidak terbaca. Coba lagi dengan barcode lebih dekat dan terang.");
    }
  }

  private void fail(String message) {
    setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
    finish();
  }
}
