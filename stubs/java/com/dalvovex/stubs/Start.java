/*
 * The app's start here, where Robolectric stands in for the Android host: it creates MainActivity
 * as Android does (create, start, resume, visible) with the stand-in portal up, runs the main
 * looper past the startup work (the splash, then the update check and sync at 2.5 s), prints what
 * the window shows and saves it as target/start.png. Not a test: the README's start command runs
 * it by name.
 */
package com.dalvovex.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.dalvovex.app.MainActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Portal.start();
    Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    // The update check runs on its own thread and posts its prompt back to the main looper.
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    View window = activity.getWindow().getDecorView();
    System.out.println("== Window");
    print(window);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== Dialog");
      print(dialog.getWindow().getDecorView());
    }
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(picture);
    window.draw(canvas);
    if (dialog != null && dialog.isShowing()) {
      View panel = dialog.getWindow().getDecorView();
      canvas.translate((window.getWidth() - panel.getWidth()) / 2f, (window.getHeight() - panel.getHeight()) / 2f);
      panel.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Saved target/start.png (" + window.getWidth() + "x" + window.getHeight() + ")");
  }

  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) {
      System.out.println("WebView loading " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    } else if (view.getContentDescription() != null) {
      System.out.println(view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
