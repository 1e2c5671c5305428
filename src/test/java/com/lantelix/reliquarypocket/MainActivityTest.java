/*
 * Exercises MainActivity's WebView shell with no editor server started, so launches serve the
 * bundled page. It covers bar colors and bridge registration, local serving of that page and its
 * files from the app's own host, and link routing. It also covers the file chooser, saving through
 * PocketBridge and the back button. Each test starts through Launch.start, so the update check has
 * finished before anything is asserted.
 */
package com.lantelix.reliquarypocket;

import static com.lantelix.reliquarypocket.Launch.awaitUpdate;
import static com.lantelix.reliquarypocket.Launch.page;
import static com.lantelix.reliquarypocket.Launch.serve;
import static com.lantelix.reliquarypocket.Launch.start;
import static com.lantelix.reliquarypocket.MainActivity.PAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Requests under this https origin are answered by the app itself; other hosts are not
   * intercepted.
   */
  static final String ROOT = "https://" + MainActivity.HOST + "/";

  @Test public void opensThePageInADarkWebViewAndRestoresItAfterRecreation() throws Exception {
    ActivityController<MainActivity> app = start();
    MainActivity a = app.get();
    assertEquals(0xff0d0a14, a.getWindow().getStatusBarColor());
    assertEquals(0xff0d0a14, a.getWindow().getNavigationBarColor());
    assertTrue(shadowOf(a.web).getJavascriptInterface("PocketBridge") instanceof MainActivity.Bridge);
    assertEquals(PAGE, shadowOf(a.web).getLastLoadedUrl());
    // The pushed entry becomes the last loaded URL, so after recreate the new WebView showing
    // #edit proves its state was restored. recreate runs inside awaitUpdate because the new
    // activity starts its own update check.
    shadowOf(a.web).pushEntryToHistory(PAGE + "#edit");
    awaitUpdate(app::recreate);
    assertEquals(PAGE + "#edit", shadowOf(app.get().web).getLastLoadedUrl());
  }

  @Test public void servesTheBundledPagePocketized() throws Exception {
    MainActivity a = start().get();
    assertEquals("text/html", serve(a, ROOT).getMimeType());
    String page = page(a, ROOT);
    assertEquals(page, page(a, PAGE));
    // The libraries are referenced from the app's own /crypto.js and /pako.js, and no address
    // containing cdn. is left.
    assertTrue(page.contains("<script src=\"/crypto.js\"></script>") && page.contains("<script src=\"/pako.js\"></script>"));
    assertFalse(page.contains("cdn."));
    // The markers come as one script placed directly before a style block that starts with
    // #shopVisRow, with the channel main because no other was chosen.
    assertTrue(page.contains("<script>window.AMW_POCKET=1;window.AMW_CHANNEL=\"main\"</script><style>#shopVisRow,"));
    // mobile.css is inlined just before </head> and mobile_addon.js just before </body>, each as
    // the asset's full text.
    assertTrue(page.contains("<style>" + a.asset("mobile.css") + "</style></head>"));
    assertTrue(page.contains("<script>" + a.asset("mobile_addon.js") + "</script></body>"));
  }

  @Test public void servesOtherFilesWithTheirTypeAndA404ForMissingOnes() throws Exception {
    MainActivity a = start().get();
    assertEquals("application/javascript", serve(a, ROOT + "crypto.js").getMimeType());
    assertTrue(page(a, ROOT + "crypto.js").contains("CryptoJS.SHA256") && page(a, ROOT + "pako.js").contains("inflate"));
    // A missing file on the app's host gets a 404 response, while another host gets null.
    assertEquals(404, serve(a, ROOT + "missing.png").getStatusCode());
    assertNull(serve(a, "https://example.org/crypto.js"));
  }

  @Test public void keepsInAppLinksAndOpensOthersInTheBrowser() throws Exception {
    MainActivity a = start().get();
    WebViewClient client = shadowOf(a.web).getWebViewClient();
    // false leaves an in-page URL to the WebView and starts nothing; true means the app took the
    // URL itself and started an ACTION_VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(a.web, PAGE + "#edit"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(a.web, "https://example.org/help"));
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://example.org/help"), browser.getData());
  }

  @Test public void openHandsThePickedFileToThePageAndACancelOrSecondRequestGivesNull() throws Exception {
    MainActivity a = start().get();
    WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
    List<Uri[]> got = new ArrayList<>();
    // Returning true claims the request; the started intent is a chooser whose EXTRA_INTENT is the
    // ACTION_GET_CONTENT picker.
    assertTrue(chrome.onShowFileChooser(a.web, got::add, null));
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    // A second request while one is pending puts a null in the list and still opens its own
    // picker, whose result becomes index 1.
    chrome.onShowFileChooser(a.web, got::add, null);
    assertNull(got.get(0));
    Uri save = Uri.parse("content://docs/hero.sav");
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(save));
    assertArrayEquals(new Uri[] {save}, got.get(1));
    chrome.onShowFileChooser(a.web, got::add, null);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(3, got.size());
    assertNull(got.get(2));
  }

  @Test public void saveWritesTheDecodedBytesAndTellsThePage() throws Exception {
    MainActivity a = start().get();
    Uri doc = Uri.parse("content://docs/hero.sav");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(a.getContentResolver()).registerOutputStream(doc, written);
    // The empty MIME argument gives the application/octet-stream type asserted below; the base64
    // payload must come out as hello in the registered stream.
    bridge(a).saveFile("hero.sav", "aGVsbG8=", "");
    Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("application/octet-stream", dialog.getType());
    assertEquals("hero.sav", dialog.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(doc));
    assertEquals("hello", written.toString("UTF-8"));
    // The call is guarded by window.pocketSaved&&, so a page without that function skips it.
    assertEquals("window.pocketSaved&&pocketSaved(true,\"hero.sav\")", shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void aCancelledSaveTellsThePageAndAFailedOneTheUser() throws Exception {
    MainActivity a = start().get();
    // The quote in the name reaches the page escaped inside the JavaScript string literal, as the
    // assertion below shows.
    bridge(a).saveFile("a\"b.yaml", "AA==", "application/x-yaml");
    Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("application/x-yaml", dialog.getType());
    shadowOf(a).receiveResult(dialog, Activity.RESULT_CANCELED, null);
    assertEquals("window.pocketSaved&&pocketSaved(false,\"a\\\"b.yaml\")", shadowOf(a.web).getLastEvaluatedJavascript());
    // The stream for this document is registered before the result arrives and throws on its first
    // write, so the IOException message reaches the user as a toast.
    bridge(a).saveFile("hero.sav", "AA==", null);
    Uri full = Uri.parse("content://docs/full.sav");
    shadowOf(a.getContentResolver()).registerOutputStream(full, new OutputStream() {
      public void write(int b) throws IOException { throw new IOException("disk full"); }
    });
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(full));
    assertEquals("Could not save: disk full", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backGoesToTheOverviewTabFirstThenBackInHistoryThenCloses() throws Exception {
    MainActivity a = start().get();
    ShadowWebView web = shadowOf(a.web);
    // Each back press evaluates JavaScript that tries goTab('overview'), and the callback value
    // decides what follows. "1" stops there, "0" with history goes back, and "null" with no
    // history finishes the activity.
    web.setCanGoBack(true);
    a.onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("goTab('overview')"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertEquals(0, web.getGoBackInvocations());
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(a.isFinishing());
    web.setCanGoBack(false);
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(a.isFinishing());
  }

  /**
   * Returns the object registered with the WebView under the name PocketBridge.
   */
  static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("PocketBridge"); }
}
