package com.lantelix.reliquarypocket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reliquary Pocket - Android shell around the editor page. The page is served
 * from the app-assets host: either a live copy downloaded from the chosen
 * channel's server or the bundled fallback, with local libs and mobile
 * additions injected. File pick/save go through Android's native file dialogs.
 */
public class MainActivity extends Activity {
  static final String HOST = "appassets.androidplatform.net";
  static final String PAGE = "https://" + HOST + "/index.html";
  static final String SERVER = System.getProperty("pocket.server", "https://editor-host.example/pocket");   // -Dpocket.server
  static final String BASE_MAIN = SERVER + "/api.php?r=";
  static final String BASE_BETA = SERVER + "/beta/api.php?r=";
  static final int REQ_OPEN = 7001, REQ_SAVE = 7002;

  WebView web;
  ValueCallback<Uri[]> pendingOpen;
  byte[] pendingBytes; String pendingName;

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // dark status + navigation bars to match the editor
    getWindow().setStatusBarColor(Color.parseColor("#0d0a14"));
    getWindow().setNavigationBarColor(Color.parseColor("#0d0a14"));
    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#0d0a14"));   // dark before the page loads (no flash)
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);   // fit the page to the screen width
    s.setTextZoom(100);                // ignore the system font scale
    web.addJavascriptInterface(new Bridge(), "PocketBridge");
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());
    setContentView(web);
    // On recreation the saved WebView history is restored instead of loading the page fresh.
    if (b != null) web.restoreState(b); else web.loadUrl(PAGE);
    checkForUpdate();           // fetch the editor in the user's chosen channel, in the background
  }

  @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

  /** JS -> native bridge, exposed to the page as PocketBridge. */
  class Bridge {
    @JavascriptInterface public String getChannel() { return channel(); }

    /** A container the page asked us to save: decode it, open a native save
     * dialog, and hand the result back to window.pocketSaved. */
    @JavascriptInterface
    public void saveFile(String name, String b64, String mime) {
      // Only one save is staged at a time; a second call replaces the bytes and name of the first.
      // Invalid Base64 throws here, before any dialog opens.
      pendingBytes = Base64.decode(b64, Base64.DEFAULT); pendingName = name;
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType(mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
      i.putExtra(Intent.EXTRA_TITLE, name);
      startActivityForResult(i, REQ_SAVE);
    }

    /** Store the chosen channel ("beta" or anything else = "main") and reload the editor from it. */
    @JavascriptInterface
    public void setChannel(String ch) {
      // Any value other than "beta" becomes "main"; channel() normalises the stored value the same
      // way.
      final String c = "beta".equals(ch) ? "beta" : "main";
      getSharedPreferences("pocket", MODE_PRIVATE).edit().putString("channel", c).apply();
      // JavascriptInterface methods run off the UI thread, so the Toast is posted to it.
      runOnUiThread(new Runnable() { public void run() {
        Toast.makeText(MainActivity.this, "Switching to " + c + "...", Toast.LENGTH_SHORT).show();
      }});
      updateAsync(c, true);
    }
  }

  /**
   * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters and a byte of -1
   * gives "ff".
   */
  static String hex(byte[] d) { StringBuilder h = new StringBuilder(); for (byte x : d) h.append(String.format("%02x", x)); return h.toString(); }
  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
    try { while ((n = in.read(b)) > 0) o.write(b, 0, n); } finally { in.close(); } return o.toByteArray();
  }
  String asset(String name) throws Exception { return new String(readAll(getAssets().open(name)), "UTF-8"); }

  class Client extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
      if (url.startsWith("https://" + HOST)) return false;                         // stay in-app
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));             // externals -> browser
      return true;
    }
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
      Uri u = r.getUrl(); if (!HOST.equals(u.getHost())) return null;
      // The root path maps to index.html, so both URLs get the rewritten page.
      String p = u.getPath(); if (p == null || p.equals("/")) p = "/index.html";
      try {
        // index.html comes from pageBytes(), the live or bundled copy with the pocket
        // substitutions applied, never straight from assets.
        if (p.equals("/index.html"))
          return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(pageBytes()));
        String f = p.substring(1);
        String type = f.endsWith(".js") ? "application/javascript" : f.endsWith(".css") ? "text/css"
            : f.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new WebResourceResponse(type, "utf-8", getAssets().open(f));
      } catch (Exception e) { return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, new ByteArrayInputStream(new byte[0])); }
    }
  }

  class Chrome extends WebChromeClient {
    // Open a save file (.sav / .yaml / .txt)
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
      // WebView expects every chooser callback to be answered. A still-open request is cancelled
      // with null before the new one replaces it.
      if (pendingOpen != null) pendingOpen.onReceiveValue(null);
      pendingOpen = cb;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
      startActivityForResult(Intent.createChooser(i, "Open save (.sav / .yaml / .txt)"), REQ_OPEN);
      return true;
    }
  }

  // Hardware back: return to the overview tab first; from there go back in
  // the WebView history or close the app.
  @Override public void onBackPressed() {
    web.evaluateJavascript("(function(){if(typeof activeTab!=='undefined'&&activeTab!=='overview'){goTab('overview');return 1}return 0})()", new ValueCallback<String>() {
      // The script returns 1 only when it switched to the overview tab. Anything else, including
      // an error or a page without activeTab, falls through to normal back handling.
      public void onReceiveValue(String v) { if (!"1".equals(v)) reallyBack(); }
    });
  }
  void reallyBack() { if (web.canGoBack()) web.goBack(); else finish(); }

  String base(String ch) { return "beta".equals(ch) ? BASE_BETA : BASE_MAIN; }
  String channel() { return "beta".equals(getSharedPreferences("pocket", MODE_PRIVATE).getString("channel", "main")) ? "beta" : "main"; }

  // Editor updates: the editor page is fetched from the chosen channel's server
  // and cached per channel. A background check runs on each launch and only
  // downloads when the server's hash differs from the cached one; the download
  // is kept only if its SHA-256 matches that hash. The bundled assets are the
  // fallback when no live copy exists.
  void checkForUpdate() { updateAsync(channel(), false); }

  /**
   * Each channel has its own cache, so switching channels keeps the other channel's copy.
   */
  File liveFile(String ch) { return new File(getFilesDir(), "live_" + ch + ".html"); }
  File liveHash(String ch) { return new File(getFilesDir(), "live_" + ch + ".sha256"); }

  /** Fetch the editor for channel ch: the server's hash first, and only
   * download + swap in the page if it differs from the cached one. */
  void updateAsync(final String ch, final boolean reload) {
    new Thread(new Runnable() { public void run() {
      boolean changed = false;
      try {
        String serverHash = new String(http(base(ch) + "/api/editor/hash"), "UTF-8").trim().toLowerCase();
        String cur = liveHash(ch).exists() ? new String(readAll(new FileInputStream(liveHash(ch))), "UTF-8").trim() : "";
        // A SHA-256 hex digest is exactly 64 characters, so an error page or empty reply never
        // triggers a download. A missing hash file reads as "", which always differs and forces a
        // fetch.
        if (serverHash.length() == 64 && !serverHash.equals(cur)) {
          byte[] html = http(base(ch) + "/api/editor/html");
          // The download is kept only when its SHA-256 matches the advertised hash. hex() yields
          // lowercase digits, which is why serverHash was lowercased before comparing.
          if (hex(java.security.MessageDigest.getInstance("SHA-256").digest(html)).equals(serverHash)) {
            File tmp = new File(getFilesDir(), "live_" + ch + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(html); }
            // The page is written to a temp file and renamed into place, so the live file is never
            // half-written. The hash is stored last: if the process dies before that, the old hash
            // still mismatches and the next check downloads again.
            tmp.renameTo(liveFile(ch));
            try (FileOutputStream h = new FileOutputStream(liveHash(ch))) { h.write(serverHash.getBytes("UTF-8")); }
            changed = true;
          }
        }
      } catch (Exception e) { /* offline / server down - the cached or bundled editor is used */ }
      final boolean done = changed;
      runOnUiThread(new Runnable() { public void run() {
        // After a channel switch the page always reloads, even if nothing new was fetched. The
        // toast reports whether a live copy exists for that channel.
        if (reload) {
          boolean has = liveFile(ch).exists();
          Toast.makeText(MainActivity.this, ("beta".equals(ch) ? "Beta" : "Main") + " editor" + (has ? " loaded." : " not reachable - showing the built-in editor."), Toast.LENGTH_LONG).show();
          web.loadUrl(PAGE);                        // reload the editor on the newly switched channel
        } else if (done) {
          Toast.makeText(MainActivity.this, "New editor version downloaded - reopen the app to use it.", Toast.LENGTH_LONG).show();
        }
      }});
    }}).start();
  }

  /**
   * Backslashes are escaped first so the backslashes added for quotes are not doubled. Newlines
   * become spaces so the literal stays on one line, e.g. a"b gives "a\"b".
   */
  static String jsString(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\""; }
  /** Hands a picked file to the page's file chooser, or writes the bytes saveFile
   * staged to the document the user picked and tells the page whether it worked. */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_OPEN && pendingOpen != null) {
      // A cancelled pick or one without a URI is passed to the page as null.
      Uri[] r = (res == RESULT_OK && data != null && data.getData() != null) ? new Uri[]{data.getData()} : null;
      pendingOpen.onReceiveValue(r); pendingOpen = null;
    } else if (req == REQ_SAVE) {
      if (res == RESULT_OK && data != null && data.getData() != null && pendingBytes != null) {
        try {
          try (java.io.OutputStream o = getContentResolver().openOutputStream(data.getData(), "wt")) { o.write(pendingBytes); }
          web.evaluateJavascript("window.pocketSaved&&pocketSaved(true," + jsString(pendingName) + ")", null);
        } catch (Exception e) {
          Toast.makeText(this, "Could not save: " + e.getMessage(), Toast.LENGTH_LONG).show();
          web.evaluateJavascript("window.pocketSaved&&pocketSaved(false," + jsString(pendingName) + ")", null);
        }
      } else if (pendingName != null) {
        web.evaluateJavascript("window.pocketSaved&&pocketSaved(false," + jsString(pendingName) + ")", null);
      }
      // Staged data is cleared after every save result, whether it succeeded, failed or was
      // cancelled.
      pendingBytes = null; pendingName = null;
    }
  }

  byte[] http(String u) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(8000); c.setReadTimeout(20000);
    c.setRequestProperty("User-Agent", "ReliquaryPocket/1");
    // A non-200 reply throws, so updateAsync keeps the cached or bundled editor.
    if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
    return readAll(c.getInputStream());
  }

  /** The editor page for the current channel: the cached live copy if present,
   * otherwise the bundled index.html, with the pocket substitutions applied. */
  byte[] pageBytes() {
    try {
      File live = liveFile(channel());
      String html = live.exists() ? new String(readAll(new FileInputStream(live)), "UTF-8") : asset("index.html");
      return pocketize(html).getBytes("UTF-8");
    } catch (Exception e) { return "Not found".getBytes(); }
  }

  /** Rewire the page for the app: local libs, pocket flags, hidden shop
   * controls, mobile stylesheet and the mobile add-on script. */
  String pocketize(String html) throws Exception {
    // local libs instead of the CDN
    html = html.replaceFirst("<script src=\"[^\"]*crypto-js[^\"]*\"[^>]*></script>",
        java.util.regex.Matcher.quoteReplacement("<script src=\"/crypto.js\"></script>"));
    html = html.replaceFirst("<script src=\"[^\"]*pako[^\"]*\"[^>]*></script>",
        java.util.regex.Matcher.quoteReplacement("<script src=\"/pako.js\"></script>"));
    // flags, hidden shop controls + mobile stylesheet
    html = html.replaceFirst("</head>",
        java.util.regex.Matcher.quoteReplacement("<script>window.AMW_POCKET=1;window.AMW_CHANNEL=\"" + channel() + "\"</script><style>#shopVisRow,#shopLoginBtn,#modLoginBtn,#shopForm,#shopLogin,#shopOwner,#shopKeyBox,#shopLib [data-sedit],#shopLib [data-skey]{display:none!important}</style>\n<style>" + asset("mobile.css") + "</style></head>"));
    // mobile UI add-on just before </body>
    return html.replaceFirst("</body>",
        java.util.regex.Matcher.quoteReplacement("<script>" + asset("mobile_addon.js") + "</script></body>"));
  }

}
