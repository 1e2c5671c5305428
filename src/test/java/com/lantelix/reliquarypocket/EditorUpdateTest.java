/*
 * Checks the launch-time editor update against a local HTTP server that serves HTML files from a
 * temporary folder. The app fetches a channel's hash and downloads the page only when that hash
 * differs from the cached one. It stores the bytes and the hash through liveFile and liveHash,
 * then serves the cached page with its script injected. Pages are published before the activity
 * starts, and the server reads each file at request time.
 */
package com.lantelix.reliquarypocket;

import static com.lantelix.reliquarypocket.Launch.awaitUpdate;
import static com.lantelix.reliquarypocket.Launch.page;
import static com.lantelix.reliquarypocket.Launch.start;
import static com.lantelix.reliquarypocket.MainActivity.PAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.EditorServer;

/** J7 and J8 against the editor server's stand-in, started where pocket.server points. */
@RunWith(RobolectricTestRunner.class)
public class EditorUpdateTest {
  @Rule public TemporaryFolder pages = new TemporaryFolder();
  HttpServer server;

  @Before public void startServer() throws Exception { server = EditorServer.start(URI.create(MainActivity.SERVER).getPort(), pages.getRoot().toPath()); }
  @After public void stopServer() { server.stop(0); }

  /**
   * Returns the exact UTF-8 bytes written to <channel>.html, so tests can compare the cached copy
   * byte for byte and hash it; publish("main", "Live main") writes main.html titled Live main.
   */
  byte[] publish(String channel, String title) throws Exception {
    byte[] html = ("<html><head><title>" + title + "</title></head><body></body></html>").getBytes("UTF-8");
    Files.write(pages.getRoot().toPath().resolve(channel + ".html"), html);
    return html;
  }

  @Test public void aNewEditorIsDownloadedOnceCachedAndServedPocketized() throws Exception {
    byte[] html = publish("main", "Live main");
    MainActivity a = start().get();
    assertEquals("New editor version downloaded - reopen the app to use it.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(html, Files.readAllBytes(a.liveFile("main").toPath()));
    // The hash file holds lowercase hex SHA-256 text, the same form the server's hash answer has.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(html)), Files.readString(a.liveHash("main").toPath()));
    String page = page(a, PAGE);
    assertTrue(page.contains("<title>Live main</title>") && page.contains("window.AMW_POCKET=1;"));
    // a second launch, whose server hash equals the cached one, downloads nothing
    Path cached = a.liveFile("main").toPath();
    // Only the page is overwritten, not its hash file, so the Cached title surviving the next
    // launch shows the app compared hashes and fetched nothing.
    Files.writeString(cached, "<html><head><title>Cached</title></head><body></body></html>");
    ShadowToast.reset();
    MainActivity again = start().get();
    assertEquals(0, ShadowToast.shownToastCount());
    assertTrue(page(again, PAGE).contains("<title>Cached</title>"));
  }

  @Test public void aServerThatIsDownKeepsTheBundledPage() throws Exception {
    publish("main", "Live main");
    // With the server stopped the hash request fails, so there is no toast, no cached file and the
    // bundled page is served.
    server.stop(0);
    MainActivity a = start().get();
    assertEquals(0, ShadowToast.shownToastCount());
    assertFalse(a.liveFile("main").exists());
    assertTrue(page(a, PAGE).contains("<title>Reliquary Pocket</title>"));
  }

  @Test public void switchingChannelStoresItFetchesThatEditorAndReloads() throws Exception {
    publish("beta", "Live beta");
    MainActivity a = start().get();
    MainActivity.Bridge bridge = MainActivityTest.bridge(a);
    // Loading a blank page first lets the URL check below prove that setChannel itself reloaded
    // PAGE.
    a.web.loadUrl("about:blank");
    awaitUpdate(() -> { bridge.setChannel("beta"); return null; });
    assertTrue(ShadowToast.showedToast("Switching to beta..."));
    assertEquals("Beta editor loaded.", ShadowToast.getTextOfLatestToast());
    assertEquals("beta", bridge.getChannel());
    assertEquals(PAGE, shadowOf(a.web).getLastLoadedUrl());
    String page = page(a, PAGE);
    assertTrue(page.contains("<title>Live beta</title>") && page.contains("window.AMW_CHANNEL=\"beta\""));
    // any other value is main, which has no editor on the server
    awaitUpdate(() -> { bridge.setChannel("BETA"); return null; });
    assertEquals("main", bridge.getChannel());
    assertTrue(ShadowToast.showedToast("Switching to main..."));
    assertEquals("Main editor not reachable - showing the built-in editor.", ShadowToast.getTextOfLatestToast());
  }
}
