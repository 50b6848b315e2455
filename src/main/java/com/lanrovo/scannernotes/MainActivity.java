/*
 * Hosts a web app in one WebView and gives it a native bridge to write files, share them through
 * the system chooser, save them to Downloads, and pick or capture photos. Files arrive in pieces:
 * begin registers a cache file under a new id in transfers, chunk appends decoded base64 to it,
 * and share or save look the ids up again. shareToken and shareChosen hold one chooser session,
 * which the chosen broadcast, onResume and chooser failure each try to close through endShare, so
 * the page hears one outcome per session. Load failures swap in a local error page whose retry
 * button reloads HOME. Camera access and the page's file input wait on system dialogs through
 * pendingPermission, fileCallback and the capture fields.
 */
package com.lanrovo.scannernotes;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Scanner de notes Android — a thin native shell that hosts the web app.
 *
 * The WebView loads HOME and is restricted to HOST: any other URL is handed
 * to the system. The page talks to the shell through the "ScannerAndroid"
 * bridge:
 *
 *   begin(name, type)               -> fid   open a file inside a private cache dir
 *   chunk(fid, base64)              -> bool  append a base64 slice
 *   share(fids, title, text, token) -> bool  native chooser; the outcome is
 *                                            reported back to the page through
 *                                            window.__nativeShareDone(token, chosen)
 *   save(fids)                      -> json  write to Download/Scanner de notes
 *   reset()                         -> void  remove share files older than ten minutes
 *   retry()                         -> void  reload the web app
 *   info()                          -> json  { platform, version, sdk }
 */
public class MainActivity extends Activity {
    /**
     * Loaded at start and on retry; onPageFinished clears errorPage only for URLs beginning with
     * this string.
     */
    static final String HOME = "https://app.example/";
    /**
     * Compared for exact equality with a URI host, both for navigation and for camera permission
     * origins, so subdomains do not match.
     */
    static final String HOST = "app.example";
    static final String VERSION = "1.0";
    /**
     * The request codes must differ because onRequestPermissionsResult and onActivityResult
     * dispatch on them.
     */
    static final int REQ_CAMERA = 1;
    static final int REQ_FILES = 2;
    /**
     * The receiver for this action is registered as not exported from API 33, and the chosen
     * intent is addressed to this package.
     */
    static final String ACTION_CHOSEN = "com.lanrovo.scannernotes.SHARE_CHOSEN";

    WebView web;
    /**
     * The page's pending file input; each callback gets exactly one onReceiveValue, with URIs or
     * with null to cancel.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Set only when the camera path is taken; cleared once the activity result arrives or the
     * launch fails.
     */
    Uri captureUri;
    File captureFile;
    /**
     * A web camera request waiting on the system dialog; a newer request denies the older one, so
     * every request is answered.
     */
    PermissionRequest pendingPermission;

    /**
     * Guarded by its own lock because bridge methods run on a WebView background thread, not the
     * main thread.
     */
    final Map<String, File> transfers = new HashMap<>();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Incremented only under the transfers lock, so ids f1, f2, … are never reused while the
     * activity lives, even after reset empties the map.
     */
    int seq;
    /**
     * volatile because these are written from the bridge thread or the broadcast and read on the
     * main thread.
     */
    volatile boolean shareChosen;
    volatile boolean errorPage;
    /**
     * Non-null while a chooser session is open; endShare clears it.
     */
    volatile String shareToken;
    BroadcastReceiver chosenReceiver;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        applyBars();

        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // media may start without a user gesture
        s.setMediaPlaybackRequiresUserGesture(false);
        // the shell serves no file:// pages; content:// stays readable
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setSupportZoom(false);
        s.setUserAgentString(s.getUserAgentString() + " ScannerNotesAndroid/" + VERSION);

        // The name must match what the page calls, including ScannerAndroid.retry() on the local
        // error page.
        web.addJavascriptInterface(new Bridge(), "ScannerAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // fired when a target is picked in the share chooser — see startShare()
        chosenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // shareChosen is set first so the delayed check posted by onResume also stands
                // down.
                shareChosen = true;
                endShare(true);
            }
        };
        IntentFilter f = new IntentFilter(ACTION_CHOSEN);
        // The flag overload exists from API 33 and keeps other apps' broadcasts out; older
        // versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(chosenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(chosenReceiver, f);
        }

        // restoreState returns null when nothing could be restored, so a fresh start or a failed
        // restore loads HOME, while a restored history resumes where the user was.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl(HOME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate.
        web.saveState(out);
    }

    @Override protected void onPause() { super.onPause(); web.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        // a share ending without our broadcast means the picker was dismissed:
        // report it a moment later, once any pending delivery has landed
        if (shareToken != null) {
            // Example: the user returns from the chooser; if a target was picked, the broadcast
            // has set shareChosen within the 800 ms; if not, endShare(false) reports the
            // dismissal.
            ui.postDelayed(new Runnable() {
                @Override public void run() { if (shareToken != null && !shareChosen) endShare(false); }
            }, 800);
        }
    }
    @Override protected void onDestroy() {
        try { unregisterReceiver(chosenReceiver); } catch (Exception e) { /* not registered */ }
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        applyBars();
    }

    // true when the device uses its dark theme (Android 10+)
    boolean dark() {
        // Below API 29 this is always false, so the light bars are used.
        return Build.VERSION.SDK_INT >= 29
            && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
               == Configuration.UI_MODE_NIGHT_YES;
    }

    // system-bar colors and icon colors follow the theme
    void applyBars() {
        boolean dark = dark();
        Window w = getWindow();
        int bg = dark ? 0xFF0F1116 : 0xFFF0F1F4;
        w.setStatusBarColor(bg);
        w.setNavigationBarColor(bg);
        View v = w.getDecorView();
        // The light flags make bar icons dark; they are cleared in dark mode so icons turn light.
        // The navigation flag exists only from API 26.
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int ui = v.getSystemUiVisibility();
        // Only these two flags change; other visibility bits are kept.
        v.setSystemUiVisibility(dark ? ui & ~flags : ui | flags);
    }

    // back goes to the page's own handler first, then page history, then closes
    @Override public void onBackPressed() {
        // The error page has no useful history, so back closes the activity.
        if (errorPage) { finish(); return; }
        // The expression is forced to 1 or 0, so the JSON result equals "1" exactly when the
        // page's handler consumed the press.
        web.evaluateJavascript("(window.scannerBack&&window.scannerBack())?1:0", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                if (!"1".equals(v)) {
                    if (web.canGoBack()) web.goBack(); else finish();
                }
            }
        });
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Results with no pending request, for example after a cancel, are ignored.
        if (code == REQ_CAMERA && pendingPermission != null) {
            PermissionRequest r = pendingPermission;
            pendingPermission = null;
            // An interrupted dialog yields an empty result array, which counts as a denial.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                r.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                r.deny();
            }
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        if (code != REQ_FILES) { super.onActivityResult(code, result, data); return; }
        ValueCallback<Uri[]> cb = fileCallback;
        // Cleared before answering, so a later chooser call cannot answer the same callback twice.
        fileCallback = null;
        if (cb == null) return;
        Uri[] uris = null;
        if (result == RESULT_OK) {
            // A non-zero length shows the camera wrote the photo; an empty or absent file falls
            // through to the intent data.
            if (captureUri != null && captureFile != null && captureFile.length() > 0) {
                uris = new Uri[]{captureUri};
            } else if (data != null) {
                ClipData clip = data.getClipData();
                // Multiple picks come back as ClipData, a single pick as getData; both keep the
                // picker's order.
                if (clip != null && clip.getItemCount() > 0) {
                    uris = new Uri[clip.getItemCount()];
                    for (int n = 0; n < uris.length; n++) uris[n] = clip.getItemAt(n).getUri();
                } else if (data.getData() != null) {
                    uris = new Uri[]{data.getData()};
                }
            }
        }
        // Cleared on every outcome; the captured file itself stays in the cache directory.
        captureUri = null;
        captureFile = null;
        cb.onReceiveValue(uris);  // null cancels the page's input element
    }

    File dir(String name) {
        // Subfolders such as share and capture live under cache/fichiers; mkdirs on an existing
        // directory is harmless.
        File d = new File(new File(getCacheDir(), "fichiers"), name);
        d.mkdirs();
        return d;
    }

    void showProblem(String title, String detail) {
        // Set before loading so back closes the activity; retry and onPageFinished on HOME clear
        // it.
        errorPage = true;
        String page = "<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
            + "<body style=\"margin:0;min-height:100vh;display:grid;place-content:center;gap:18px;"
            + "padding:24px;box-sizing:border-box;text-align:center;font:16px/1.45 system-ui,sans-serif;"
            + (dark() ? "background:#0F1116;color:#ECEEF2" : "background:#F0F1F4;color:#14161B") + "\">"
            + "<h1 style=\"margin:0;font-size:22px\">" + esc(title) + "</h1>"
            + "<p style=\"margin:0 auto;max-width:32ch\">" + esc(detail) + "</p>"
            + "<button onclick=\"ScannerAndroid.retry()\" style=\"justify-self:center;min-height:48px;"
            + "padding:0 26px;border:0;border-radius:999px;background:#2F43CF;color:#fff;"
            + "font:600 16px system-ui,sans-serif\">Réessayer</button></body></html>";
        // With an about:blank base, onPageFinished sees a URL not starting with HOME, so errorPage
        // stays set.
        web.loadDataWithBaseURL("about:blank", page, "text/html", "utf-8", null);
    }

    static String esc(String s) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // hand a finished chooser session back to the page (our own broadcast, a
    // picker dismissal, or chooser failure); the shareToken guard drops a
    // second notification for the same session
    void endShare(final boolean ok) {
        // The token is copied before clearing so the posted script still carries it; a null token
        // means the session was already reported.
        final String token = shareToken;
        if (token == null) return;
        shareToken = null;
        // Posted because callers may be the broadcast or a bridge thread, while the WebView must
        // be used on the main thread.
        ui.post(new Runnable() {
            @Override public void run() {
                // quote turns the token into a JavaScript string literal; ok is inlined as true or
                // false.
                web.evaluateJavascript("window.__nativeShareDone&&window.__nativeShareDone("
                    + JSONObject.quote(token) + "," + ok + ")", null);
            }
        });
    }

    static String commonType(ArrayList<String> types) {
        // Requires a non-empty list; startShare only runs after share has refused an empty one.
        String first = types.get(0);
        boolean same = true, apps = true;
        for (String t : types) {
            if (!t.equals(first)) same = false;
            if (!t.startsWith("application/")) apps = false;
        }
        return same ? first : (apps ? "application/*" : "*/*");
    }

    void startShare(ArrayList<Uri> uris, String title, String text) {
        ArrayList<String> types = new ArrayList<>();
        // Each type is derived from the file name in the URI's last path segment.
        for (Uri u : uris) types.add(FilesProvider.typeOf(u.getLastPathSegment()));
        Intent send;
        if (uris.size() == 1) {
            send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        send.setType(commonType(types));
        // Empty strings are skipped; share turns null into empty before calling.
        if (title.length() > 0) send.putExtra(Intent.EXTRA_SUBJECT, title);
        if (text.length() > 0) send.putExtra(Intent.EXTRA_TEXT, text);
        // ClipData carries the read grant to the targets (and to the chooser preview)
        ClipData clip = ClipData.newRawUri("notes", uris.get(0));
        // The first URI seeds the clip and the rest follow in order, so every stream gets the read
        // grant.
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        send.setClipData(clip);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // the chooser sends this broadcast once a target has been picked
        Intent chosen = new Intent(ACTION_CHOSEN).setPackage(getPackageName());
        // FLAG_UPDATE_CURRENT reuses the same broadcast for every share; from API 31 it must be
        // mutable because the chooser fills in the chosen component.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(this, 7, chosen, flags);
        try {
            startActivity(Intent.createChooser(send, "Envoyer", pi.getIntentSender()));
        } catch (Exception e) {
            endShare(false);  // chooser unavailable
        }
    }

    /**
     * Needs API 29, which save checks first; returns the source file name for the page.
     */
    String saveToDownloads(File f) throws Exception {
        ContentResolver cr = getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, f.getName());
        v.put(MediaStore.Downloads.MIME_TYPE, FilesProvider.typeOf(f.getName()));
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Scanner de notes");
        // The pending entry stays hidden from other apps until the copy finishes and it is cleared
        // below.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        // These short messages become the reason field in save's JSON.
        if (u == null) throw new Exception("insert");
        InputStream in = new FileInputStream(f);
        OutputStream out = cr.openOutputStream(u);
        if (out == null) { in.close(); throw new Exception("open"); }
        try {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally {
            in.close();
            out.close();
        }
        // Cleared so the update touches only IS_PENDING.
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        cr.update(u, v, null, null);
        return f.getName();
    }

    File transfer(String fid) {
        // Returns null for unknown ids and for ids dropped by reset.
        synchronized (transfers) { return transfers.get(fid); }
    }

    class Bridge {
        @JavascriptInterface
        public String info() { return "{\"platform\":\"android\",\"version\":\"" + VERSION + "\",\"sdk\":" + Build.VERSION.SDK_INT + "}"; }

        @JavascriptInterface
        public void reset() {
            // Ids are forgotten at once, but only files older than ten minutes are deleted (limit
            // = now minus 600000 ms), so a share target still reading a recent file keeps it.
            synchronized (transfers) { transfers.clear(); }
            File[] old = dir("share").listFiles();
            if (old != null) {
                long limit = System.currentTimeMillis() - 10 * 60000L;
                for (File f : old) if (f.lastModified() < limit) f.delete();
            }
        }

        @JavascriptInterface
        public String begin(String name, String type) {
            try {
                // Two begin calls whose names clean to the same value map to the same file.
                File f = new File(dir("share"), FilesProvider.safeName(name));
                new FileOutputStream(f).close();  // truncate any previous content
                synchronized (transfers) {
                    String fid = "f" + (++seq);
                    transfers.put(fid, f);
                    return fid;
                }
            } catch (Exception e) { return null; }
        }

        @JavascriptInterface
        public boolean chunk(String fid, String b64) {
            File f = transfer(fid);
            if (f == null) return false;
            try {
                // Opened in append mode per call, so the file holds the chunks in call order;
                // invalid base64 makes decode throw and the call returns false.
                OutputStream out = new FileOutputStream(f, true);
                try { out.write(Base64.decode(b64, Base64.DEFAULT)); }
                finally { out.close(); }
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface
        public boolean share(String json, final String title, final String text, String token) {
            final ArrayList<Uri> uris = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    File f = transfer(a.getString(i));
                    // One missing id or deleted file fails the whole share; nothing is shared
                    // partially.
                    if (f == null || !f.exists()) return false;
                    uris.add(FilesProvider.uriFor(MainActivity.this, f));
                }
            } catch (Exception e) { return false; }
            if (uris.isEmpty()) return false;
            // The session state is set before the chooser is posted; true only means it was
            // queued, the outcome comes later through __nativeShareDone.
            shareChosen = false;
            shareToken = token;
            ui.post(new Runnable() {
                @Override public void run() { startShare(uris, title == null ? "" : title, text == null ? "" : text); }
            });
            return true;
        }

        @JavascriptInterface
        public String save(String json) {
            JSONObject res = new JSONObject();
            try {
                // MediaStore.Downloads needs API 29.
                if (Build.VERSION.SDK_INT < 29) {
                    res.put("ok", false).put("reason", "old");
                    return res.toString();
                }
                JSONArray a = new JSONArray(json);
                JSONArray names = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    File f = transfer(a.getString(i));
                    // Files saved before a missing id stay in Downloads although the result
                    // reports failure.
                    if (f == null) throw new Exception("missing");
                    names.put(saveToDownloads(f));
                }
                res.put("ok", true).put("names", names);
            } catch (Exception e) {
                // A null exception message becomes the string "null".
                try { res.put("ok", false).put("reason", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            }
            return res.toString();
        }

        @JavascriptInterface
        public void retry() {
            // Posted because bridge calls arrive off the main thread.
            ui.post(new Runnable() {
                @Override public void run() { errorPage = false; web.loadUrl(HOME); }
            });
        }
    }

    // only the app's own host stays in the WebView; everything else goes to the system
    class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Only https with the exact host stays; http to the same host also goes to the system.
            if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
            // With no app to open the URL it is dropped, and true still keeps the WebView from
            // loading it.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Leaving the error page through a HOME load restores normal back handling.
            if (url != null && url.startsWith(HOME)) errorPage = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only main-frame failures show the error page; failed subresources are ignored.
            if (req.isForMainFrame()) showProblem("Pas de connexion",
                "Scanner de notes a besoin d\u2019Internet au premier lancement. Vérifiez la connexion, puis réessayez.");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse r) {
            // Status 400 and above on the main document replaces the page.
            if (req.isForMainFrame() && r.getStatusCode() >= 400)
                showProblem("Appli indisponible", HOST + " répond « erreur "
                    + r.getStatusCode() + " ». Vérifiez que l\u2019appli est en ligne sur le serveur.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();  // never click through TLS problems
            showProblem("Connexion non sécurisée", "Le certificat HTTPS de " + HOST
                + " n\u2019est pas valide. Régénérez-le dans l\u2019espace client OVH, puis réessayez.");
        }
    }

    class Chrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            ui.post(new Runnable() {
                @Override public void run() {
                    boolean camera = false;
                    for (String r : request.getResources())
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) camera = true;
                    Uri origin = request.getOrigin();
                    // Denied unless video capture is asked for and the origin host is HOST; only
                    // video is ever granted, even if other resources are requested too.
                    if (!camera || origin == null || !HOST.equals(origin.getHost())) {
                        request.deny();
                    } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        // The open dialog answers the newer request: Android refuses a second one
                        // at once with an empty result.
                        boolean open = pendingPermission != null;
                        if (open) pendingPermission.deny();
                        pendingPermission = request;
                        if (!open) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                    }
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Clearing it stops a later dialog result from answering a request the page has
            // dropped.
            if (pendingPermission == request) pendingPermission = null;
        }

        @Override
        public boolean onShowFileChooser(WebView wv, final ValueCallback<Uri[]> cb, FileChooserParams p) {
            // An earlier unanswered callback is cancelled so the page's previous input is
            // released.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            Intent chooser;
            // The camera is offered only when capture is requested and permission is already held;
            // otherwise the image picker opens and no permission is asked.
            boolean camera = p.isCaptureEnabled()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (camera) {
                captureFile = new File(dir("capture"), "photo-" + System.currentTimeMillis() + ".jpg");
                captureUri = FilesProvider.uriFor(MainActivity.this, captureFile);
                Intent cap = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cap.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                // ClipData carries the read and write grants to the camera app for the output URI.
                cap.setClipData(ClipData.newRawUri("photo", captureUri));
                cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser = cap;
            } else {
                captureUri = null;
                captureFile = null;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("image/*");
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Only images are offered, whatever the page's input accepts.
                chooser = Intent.createChooser(pick, "Choisir des photos");
            }
            try {
                startActivityForResult(chooser, REQ_FILES);
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                captureUri = null;
                captureFile = null;
                cb.onReceiveValue(null);
            }
            // true tells the WebView this code owns the callback and will answer it.
            return true;
        }
    }
}
