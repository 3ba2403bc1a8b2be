/*
 * Runs StoreScannerActivity with a fake camera. scan grants CAMERA, lets setup start the capture
 * intent, then returns the picture in the "data" extra the scanner reads. One test draws a real
 * EAN-13 code and expects it back in "code". The other sends a blank white picture and expects
 * RESULT_CANCELED with an "error" message.
 */
package com.calbelor.kcshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreScannerActivityTest {
  /** Plays the camera app: answers the scanner's capture request with picture. */
  static StoreScannerActivity scan(Bitmap picture) {
    // With CAMERA granted, onCreate calls capture() instead of asking for the permission.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    var scanner = Robolectric.setupActivity(StoreScannerActivity.class);
    var camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    return scanner;
  }

  @Test
  public void readsTheBarcodeInThePicture() {
    // The writer returns a BitMatrix at least 300 by 120, and each set bit becomes a black pixel.
    var matrix = new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 300, 120);
    var pixels = new int[matrix.getWidth() * matrix.getHeight()];
    for (var y = 0; y < matrix.getHeight(); y++) {
      for (var x = 0; x < matrix.getWidth(); x++) {
        // Pixels go row by row at index y * width + x, the layout getPixels fills and
        // RGBLuminanceSource reads.
        pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }
    var scanner = shadowOf(scan(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(),
      Bitmap.Config.ARGB_8888)));
    assertEquals(Activity.RESULT_OK, scanner.getResultCode());
    assertEquals("4006381333931", scanner.getResultIntent().getStringExtra("code"));
  }

  @Test
  public void blankPictureGivesAnError() {
    var blank = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
    // A new bitmap is transparent; erasing it to white leaves no bars, so decode throws
    // ReaderException and fail sets the error.
    blank.eraseColor(Color.WHITE);
    var scanner = shadowOf(scan(blank));
    assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
    assertNotNull(scanner.getResultIntent().getStringExtra("error"));
  }
}
