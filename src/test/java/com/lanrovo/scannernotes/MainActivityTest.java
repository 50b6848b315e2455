/*
 * Robolectric tests that drive MainActivity from outside: through the ScannerAndroid bridge object
 * the page calls, the WebViewClient and WebChromeClient it installs, back presses, lifecycle steps
 * and activity results. Helpers upload files with begin and chunk, share them and unwrap the
 * chooser, simulate coming back to the app, and build web requests, permission requests and
 * file-chooser params by hand. Within a test the controller, activity, web shadow and bridge
 * fields are the shared state. File ids come from the bridge in begin order, f1 then f2, so
 * assertions depend on the order of upload calls.
 */
package com.lanrovo.scannernotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * JUnit makes a new instance for each test and launch() builds a new activity for it, so these
 * fields never carry over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can pause, resume, change configuration and save state on the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The shadow exposes history, the last loaded URL, the last evaluated JavaScript with its
     * callback, and the installed clients.
     */
    ShadowWebView web;
    /**
     * Looked up by the name the page uses; the cast fails the test if the object registered under
     * that name is not MainActivity.Bridge.
     */
    MainActivity.Bridge bridge;

    /**
     * setup() takes the activity through create, start and resume, so the WebView, its clients and
     * the bridge exist before any test body runs.
     */
    @Before public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.web);
        bridge = (MainActivity.Bridge) web.getJavascriptInterface("ScannerAndroid");
    }

    /**
     * Runs tasks posted to the main looper; tests call it before they check started activities or
     * evaluated JavaScript that the activity posts instead of doing at once.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Starts a file with an empty type and sends each chunk Base64-encoded; the assertion fails
     * the test on a refused chunk. For example, upload("scan.png", "pix", "els") writes "pixels"
     * and returns the id begin gave out.
     */
    String upload(String name, String... chunks) {
        String fid = bridge.begin(name, "");
        for (String c : chunks) assertTrue(bridge.chunk(fid, Base64.encodeToString(c.getBytes(), Base64.DEFAULT)));
        return fid;
    }

    /**
     * Closes the stream through try-with-resources and decodes the bytes as UTF-8.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Asserts that the bridge accepted the share and, once posted work has run, that the next
     * started activity is a chooser titled "Envoyer"; the send intent itself sits in its
     * EXTRA_INTENT.
     */
    Intent shared(String fids, String token) {
        assertTrue(bridge.share(fids, "Sujet", "Texte", token));
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Envoyer", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser;
    }

    /**
     * Pause then resume stand for leaving to the chooser and coming back; idling for 800 ms
     * advances the looper clock so work posted with a delay on resume runs before the test checks
     * the share outcome.
     */
    void comeBack() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /**
     * Only the URL and the main-frame flag vary, since those are all the client tests change;
     * every request claims GET, a gesture, no redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Records what the chrome client does with a request: granted holds the resources passed to
     * grant, denied turns true on deny, and both stay unset if the request is never answered.
     */
    static class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    // The system's permission dialog answers through the activity result that Android dispatches.
    void answerDialog(int result) {
        // Takes the permission request the activity started for result, checks its action and
        // REQ_CAMERA code, then answers it with the CAMERA name and the given result, as the
        // system dialog's result intent would.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.intent.getAction());
        assertEquals(MainActivity.REQ_CAMERA, dialog.requestCode);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    static WebChromeClient.FileChooserParams params(boolean capture, int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Checks that the launcher resolves to MainActivity and that the WebView runs JavaScript and
     * DOM storage, has file access off and carries the app's user-agent suffix.
     */
    @Test public void launchLoadsHomeWithBridgeAndResumesRestoredState() {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        WebSettings s = activity.web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess());
        assertTrue(s.getUserAgentString().endsWith(" ScannerNotesAndroid/1.0"));
        assertNotNull(bridge);
        assertTrue(web.getWebViewClient() instanceof MainActivity.Client);
        assertTrue(web.getWebChromeClient() instanceof MainActivity.Chrome);
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());

        // A second activity built from the saved state must reopen the URL that was current, here
        // HOME + "notes", rather than HOME.
        web.pushEntryToHistory(MainActivity.HOME + "notes");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(MainActivity.HOME + "notes", again.web.getUrl());
        assertEquals(MainActivity.HOME + "notes", shadowOf(again.web).getLastLoadedUrl());
    }

    @Test public void barsFollowTheThemeOnConfigurationChange() {
        View decor = activity.getWindow().getDecorView();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // In the day theme the bars use the light colour and both light-bar flags are set.
        assertEquals(0xFFF0F1F4, activity.getWindow().getStatusBarColor());
        assertEquals(light, decor.getSystemUiVisibility() & light);

        // assertSame shows the activity is not recreated on the configuration change, so the bar
        // colours and flags must be updated in place for night.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertEquals(0xFF0F1116, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF0F1116, activity.getWindow().getNavigationBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & light);
    }

    @Test public void backGoesToPageThenHistoryThenCloses() {
        // Back first asks the page through window.scannerBack; a reply of "1" means the page
        // handled it, so there is no history step and no finish.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.scannerBack"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A reply of "0" falls back to WebView history while it can go back, and finishes the
        // activity only once there is none.
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test public void infoNamesPlatformVersionAndSdk() throws Exception {
        // info() returns JSON text with the platform, the app version and the SDK level.
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0", info.getString("version"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
    }

    @Test public void beginAndChunkWriteTheFileInPieces() throws Exception {
        // Folder parts are dropped, so "../notes/Cours 1.pdf" is written to fichiers/share/Cours
        // 1.pdf; chunks append in call order, "ab" then "cd" giving "abcd".
        assertEquals("f1", upload("../notes/Cours 1.pdf", "ab", "cd"));
        File f = new File(activity.getCacheDir(), "fichiers/share/Cours 1.pdf");
        assertEquals("abcd", new String(Files.readAllBytes(f.toPath())));
        // Beginning the same name again hands out a new id and empties the existing file.
        assertEquals("f2", bridge.begin("Cours 1.pdf", "application/pdf"));
        assertEquals(0, f.length());
        // An unknown id is refused, and so is "Y": a single Base64 character cannot decode to any
        // byte.
        assertFalse(bridge.chunk("f9", "YWI="));
        assertFalse(bridge.chunk("f2", "Y"));
    }

    /**
     * A single file goes out as ACTION_SEND with the type taken from its extension, the subject
     * and text, and a provider URI in both EXTRA_STREAM and ClipData with a read grant.
     */
    @Test public void shareSendsOneFileAndReportsTheChosenTarget() throws Exception {
        upload("note.pdf", "hello");
        Intent chooser = shared("[\"f1\"]", "t1");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("Sujet", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texte", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.lanrovo.scannernotes.files", uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Sending the chooser's result IntentSender with EXTRA_CHOSEN_COMPONENT plays the user
        // picking a target; after coming back, the page is told true for token t1.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
            new ComponentName("mail.app", "mail.app.Compose")), null, null);
        idle();
        comeBack();
        assertEquals("window.__nativeShareDone&&window.__nativeShareDone(\"t1\",true)", web.getLastEvaluatedJavascript());
    }

    @Test public void shareOfSeveralFilesMergesTypesAndReportsDismissal() {
        upload("a.pdf", "a");
        upload("b.zip", "b");
        Intent send = shared("[\"f1\",\"f2\"]", "t2").getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        assertEquals(2, send.getClipData().getItemCount());

        // No target was reported before coming back, so the page is told false for t2.
        comeBack();
        assertEquals("window.__nativeShareDone&&window.__nativeShareDone(\"t2\",false)", web.getLastEvaluatedJavascript());
    }

    @Test public void shareRefusesMissingIdsAndReportsAChooserThatCannotStart() {
        upload("a.pdf", "a");
        // One unknown id fails the whole share, as does an empty list, and no chooser is started.
        assertFalse(bridge.share("[\"f1\",\"f7\"]", null, null, "t3"));
        assertFalse(bridge.share("[]", null, null, "t3"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, starting an activity that nothing resolves throws; share still
        // returns true and reports false for t4 without waiting for the user to come back.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(bridge.share("[\"f1\"]", null, null, "t4"));
        idle();
        assertEquals("window.__nativeShareDone&&window.__nativeShareDone(\"t4\",false)", web.getLastEvaluatedJavascript());
    }

    @Test public void providerServesSharedFilesToOtherApps() throws Exception {
        // The resolver reaches FilesProvider through the URI from the share intent; "pix" and
        // "els" make six bytes, and a null projection yields both the name and the size columns.
        upload("scan.png", "pix", "els");
        Intent send = shared("[\"f1\"]", "t5").getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        ContentResolver target = activity.getContentResolver();
        assertEquals("pixels", read(target.openInputStream(uri)));
        assertEquals("image/png", target.getType(uri));
        try (Cursor c = target.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("scan.png", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void saveCopiesFilesToDownloads() throws Exception {
        upload("../Cours.pdf", "contenu");
        // Insert is expected to return item id 1, so the stream registered for that URI captures
        // whatever save writes.
        ShadowContentResolver store = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri item = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        store.registerOutputStream(item, written);

        // The saved name has its folder part dropped, "../Cours.pdf" becoming "Cours.pdf".
        JSONObject res = new JSONObject(bridge.save("[\"f1\"]"));
        assertTrue(res.getBoolean("ok"));
        assertEquals("Cours.pdf", res.getJSONArray("names").getString(0));
        // The Downloads row is inserted as pending with the PDF type and the app's folder, the
        // bytes are written, then an update on the same item clears IS_PENDING.
        ContentValues v = store.getInsertStatements().get(0).getContentValues();
        assertEquals("application/pdf", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Scanner de notes", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(1, (int) v.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("contenu", written.toString());
        assertEquals(item, store.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test public void saveReportsMissingIdsAndOldSystems() throws Exception {
        // An unknown id gives reason "missing"; with SDK_INT forced to 28, the same unknown id
        // gives "old", so the version check comes before the id lookup.
        assertEquals("{\"ok\":false,\"reason\":\"missing\"}", bridge.save("[\"f3\"]"));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals("{\"ok\":false,\"reason\":\"old\"}", bridge.save("[\"f3\"]"));
        } finally {
            // SDK_INT is a static field, so it is restored in finally even when an assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void resetForgetsIdsAndDeletesOnlyOldFiles() {
        upload("old.pdf", "a");
        upload("new.pdf", "b");
        File old = new File(activity.getCacheDir(), "fichiers/share/old.pdf");
        File recent = new File(activity.getCacheDir(), "fichiers/share/new.pdf");
        // Backdating old.pdf by 11 minutes puts it past reset's age limit while new.pdf, just
        // written, stays under it.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 11 * 60000L));
        bridge.reset();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // reset forgets the ids, so f2 is refused, yet numbering goes on: the next begin returns
        // f3, not f1.
        assertFalse(bridge.chunk("f2", "YWI="));
        assertEquals("f3", bridge.begin("x.pdf", ""));
    }

    @Test public void onlyTheAppHostStaysInTheWebView() {
        WebViewClient client = web.getWebViewClient();
        // HTTPS on the app host stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://app.example/notes", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same host over plain HTTP is taken out of the WebView and opened with ACTION_VIEW,
        // so the scheme counts as well as the host.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("http://app.example/", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://app.example/"), view.getData());

        // When no app can open a foreign link, the load is still taken from the WebView and
        // nothing is thrown.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://ailleurs.example/", true)));
    }

    @Test public void loadFailuresShowTheErrorPageAndRetryReloadsHome() {
        WebViewClient client = web.getWebViewClient();
        activity.web.loadUrl(MainActivity.HOME + "notes");
        // A failed subresource leaves the page alone; only a main-frame failure loads the offline
        // page, whose button calls ScannerAndroid.retry().
        client.onReceivedError(activity.web, request("https://app.example/app.css", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());
        client.onReceivedError(activity.web, request(MainActivity.HOME + "notes", true), null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Pas de connexion"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("ScannerAndroid.retry()"));
        // retry reloads HOME, not the URL that failed.
        bridge.retry();
        idle();
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());

        // A main-frame HTTP error shows the unavailable page with its status code.
        client.onReceivedHttpError(activity.web, request(MainActivity.HOME, true),
            new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Appli indisponible"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("erreur 503"));
        // Once HOME finishes loading after the error page, back goes to the page again instead of
        // closing, unlike right after the TLS page below.
        client.onPageFinished(activity.web, "about:blank");
        client.onPageFinished(activity.web, MainActivity.HOME);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test public void tlsErrorIsCancelledAndBackThenCloses() {
        boolean[] cancelled = {false};
        // The handler is cancelled, never told to proceed, and the insecure-connection page is
        // shown; back from that page closes the activity.
        web.getWebViewClient().onReceivedSslError(activity.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Connexion non sécurisée"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void cameraIsGrantedWhenHeldOrAllowedInTheDialog() {
        WebChromeClient chrome = web.getWebChromeClient();
        Request first = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request second = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Two camera requests arrive before any answer: the first is denied and the second waits
        // for the dialog, then is granted exactly the resource it asked for.
        chrome.onPermissionRequest(first);
        chrome.onPermissionRequest(second);
        idle();
        assertTrue(first.denied);
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, second.granted);

        // With CAMERA already held, a request is granted after idling, with no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request held = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(held);
        idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, held.granted);
    }

    @Test public void cameraIsDeniedElsewhereOrOnRefusalAndDroppedWhenCancelled() {
        WebChromeClient chrome = web.getWebChromeClient();
        Request other = new Request("https://ailleurs.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request audio = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request refused = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Another origin and an audio request are denied without a dialog; the app-origin camera
        // request is denied when the dialog refuses.
        chrome.onPermissionRequest(other);
        chrome.onPermissionRequest(audio);
        chrome.onPermissionRequest(refused);
        idle();
        assertTrue(other.denied);
        assertTrue(audio.denied);
        answerDialog(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);

        Request dropped = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(dropped);
        idle();
        // A request cancelled by the page before the dialog answers is neither granted nor denied
        // afterwards.
        chrome.onPermissionRequestCanceled(dropped);
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertNull(dropped.granted);
        assertFalse(dropped.denied);
    }

    @Test public void fileInputTakesAPhotoThroughTheProvider() throws Exception {
        // With capture on and CAMERA held, the chooser starts the camera with an output URI under
        // capture/photo-<digits>.jpg and a write grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.web, answers::add,
            params(true, WebChromeClient.FileChooserParams.MODE_OPEN)));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("capture", out.getPathSegments().get(0));
        assertTrue(out.getLastPathSegment().matches("photo-\\d+\\.jpg"));
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The test writes through the resolver as the camera app would; RESULT_OK with no data
        // answers the page with that output URI.
        try (OutputStream o = activity.getContentResolver().openOutputStream(out)) { o.write("jpeg".getBytes()); }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{out}, answers.get(0));
        assertEquals("jpeg", read(activity.getContentResolver().openInputStream(out)));
    }

    @Test public void fileInputPicksPhotosInOrderOrAnswersNull() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onShowFileChooser(activity.web, answers::add, params(true, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://photos/1"), b = Uri.parse("content://photos/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(clip);
        // URIs are answered in ClipData order, a then b.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        chrome.onShowFileChooser(activity.web, answers::add, params(false, WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled picker answers null, and when no picker app resolves, the page is answered
        // null at once; that makes three answers in all.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(activity.web, answers::add, params(false, WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(3, answers.size());
        assertNull(answers.get(1));
        assertNull(answers.get(2));
    }
}
