/*
 * Drives MainActivity under Robolectric for the other tests. start builds and sets up the
 * activity; awaitUpdate joins the background thread an action started, then drains the main
 * looper. serve and page pass a fake GET to the WebView client's shouldInterceptRequest to read
 * what the app returns.
 */
package com.lantelix.reliquarypocket;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start: opens the app in its host, Robolectric, as a user does, and prints what the user gets. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void launch() throws Exception {
    System.out.println("editor server: " + MainActivity.SERVER);
    MainActivity app = start().get();
    String url = shadowOf(app.web).getLastLoadedUrl(), page = page(app, url);
    // The title regex uses (?s) so it can span lines; a page with no title does not match and is
    // printed whole.
    System.out.println("loaded: " + url);
    System.out.println("served: " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + ", " + page.length() + " chars"
        + (page.contains("window.AMW_POCKET=1") ? ", pocketized" : ""));
  }

  /** Opens the app as a user does and waits for its update check. */
  static ActivityController<MainActivity> start() throws Exception {
    // setup takes the activity through its lifecycle to resumed, which is where the update check
    // begins, so it runs inside awaitUpdate.
    return awaitUpdate(() -> Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Runs action, waits for the update check it started on its own thread, then runs one task at a
   * time what that check left on the main looper, printing each toast shown. */
  static <T> T awaitUpdate(Callable<T> action) throws Exception {
    // Threads alive before the action are skipped, so only threads it started can be joined.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    int shown = ShadowToast.shownToastCount();
    T result = action.call();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (before.contains(t)) continue;
      StackTraceElement[] stack;   // a thread only just started shows no frames yet
      while ((stack = t.getStackTrace()).length == 0 && t.isAlive()) Thread.yield();
      // Only new threads running code of a nested or anonymous MainActivity class are joined. A
      // thread that ended before showing any frames is passed over, since it is already done.
      if (Arrays.toString(stack).contains(MainActivity.class.getName() + "$")) t.join();
    }
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Tasks run one at a time, with the toast count checked before each, so every toast is printed
    // as it appears; if one task shows two toasts, only the later text is printed.
    for (;; main.runOneTask()) {
      if (ShadowToast.shownToastCount() > shown) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      shown = ShadowToast.shownToastCount();
      if (main.isIdle()) return result;
    }
  }

  /** What the WebView gets from the app for a GET of url. */
  static WebResourceResponse serve(MainActivity app, String url) {
    // A fixed main-frame GET with no headers. A null answer means the app does not handle the URL,
    // which leaves it to the WebView's own loading.
    return shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  static String page(MainActivity app, String url) throws Exception {
    return new String(MainActivity.readAll(serve(app, url).getData()), "UTF-8");
  }
}
