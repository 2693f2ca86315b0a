/*
 * Robolectric tests that drive MainActivity from outside, through its bridge WebView and the
 * recorder overlay WebView. setUp prepares the PhoneHost stubs, builds and resumes the activity,
 * takes the overlay as the content view's last child, and fetches the recorder host object from
 * the overlay's registered JavaScript interfaces. Tests then reach the activity in four ways:
 * messages posted through the glue stub's postMessage, resource requests sent to the WebViewClient
 * off the main thread, direct calls on the host object, and WebChromeClient permission requests.
 * Delayed behaviour is checked by moving the main Looper's clock forward with idle. Each test gets
 * a fresh activity, and tearDown destroys it unless the test already did.
 */
package br.com.zalvebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import br.com.zalvebex.app.host.PhoneHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Origin the tests treat as the app's own: get prefixes relative paths with it, and the
     * messages, frames and permission requests that succeed all come from it.
     */
    private static final String STUDIO = "https://studio.example";
    /**
     * A 64-character nonce that the app accepts, unlike the three-character "abc" that
     * googleSignInErrors expects to be rejected.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebView overlay;
    private MainActivity.RecorderHostBridge host;

    @Before
    public void setUp() {
        // Must run before the activity is built, so the WebView package, the disabled framework
        // credential service and the Downloads provider are already in place when the activity
        // starts.
        PhoneHost.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the overlay being the last view added to the content frame; if anything is
        // added after it, this cast fails.
        overlay = (WebView) content.getChildAt(content.getChildCount() - 1);
        // The shadow keeps what addJavascriptInterface registered, so tests call the host methods
        // directly, just as the recorder page's script would.
        host = (MainActivity.RecorderHostBridge) shadowOf(overlay).getJavascriptInterface("SupertokenRecorderHost");
    }

    @After
    public void tearDown() {
        // startLoadsStudioAsksPermissionsAndAddsHiddenOverlay destroys the activity itself, and
        // this check keeps tearDown from running the lifecycle a second time.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Moves Robolectric's main-looper clock forward by ms and runs every task that falls due
     * within that span; for example, idle(300) releases the delayed open call in
     * recorderOpenShowsOverlayWithRecorderPage.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** GET de um caminho do estúdio (ou de uma URL inteira), como o WebView o pede: fora da thread principal. */
    private static WebResourceResponse get(WebView view, String path) throws Exception {
        // Absolute https URLs are passed as given and anything else is prefixed with STUDIO, so
        // "/__stk_apk_screen.jpg" becomes STUDIO + "/__stk_apk_screen.jpg".
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(path.startsWith("https:") ? path : STUDIO + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Runs the interception on its own thread while this loop keeps draining the main looper,
        // so if the client waits for work it posted to the main thread, the call can still finish
        // instead of hanging.
        FutureTask<WebResourceResponse> task = new FutureTask<>(
            () -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Espera, por menos de 2,5 s do relógio do Robolectric, o loop de captura ficar (ou não) agendado. */
    private static boolean captureLoop(boolean running) throws InterruptedException {
        // Returns true as soon as the presence of a scheduled main-looper task matches running.
        // The real 50 ms sleep gives the capture thread time to act between clock steps; 15 rounds
        // of 65 ms move the clock 975 ms at most.
        for (int i = 0; i < 15; i++) {
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero() != running) return true;
            Thread.sleep(50);
            idle(65);
        }
        return false;
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Searches every live JVM thread for the name and returns null if none matches, so a missing
     * thread surfaces later as a NullPointerException in the caller.
     */
    private static Thread thread(String name) {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> name.equals(t.getName())).findFirst().orElse(null);
    }

    /**
     * The glue stub calls the listener synchronously. The idle lets any reply the app posts to the
     * main thread land in the same list before it is returned.
     */
    private List<String> post(String data, String origin, boolean isMainFrame) throws Throwable {
        List<String> replies = SupportLibReflectionUtil.postMessage(
            web, "SupertokenNative", data, Uri.parse(origin), isMainFrame);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /**
     * Fails unless there is exactly one reply, then parses that reply as a JSON object.
     */
    private static JSONObject only(List<String> replies) throws Exception {
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    // J1
    @Test
    public void startLoadsStudioAsksPermissionsAndAddsHiddenOverlay() {
        assertEquals(STUDIO, shadowOf(web).getLastLoadedUrl());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, overlay.getVisibility());
        // The capture thread is found by its name, and it must exit within 2 s of the activity
        // being destroyed.
        Thread capture = thread("StkScreenCapture");
        assertTrue(capture.isAlive());
        controller.pause().stop().destroy();
        try { capture.join(2000); } catch (InterruptedException ignored) {}
        assertFalse(capture.isAlive());
    }

    // J2
    @Test
    public void trustedPageGetsShellAndAuthAdapterOthersNothing() {
        List<String> scripts = new ArrayList<>();
        // This page records the injected scripts instead of running them, so the test can count
        // them and check their order.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A foreign host and plain http on the studio host both get nothing, while an https www
        // subdomain with a path gets two scripts: the import shell first, then the login adapter.
        client.onPageFinished(page, "https://evil.example/");
        client.onPageFinished(page, "http://studio.example/");
        assertTrue(scripts.isEmpty());
        client.onPageFinished(page, "https://www.studio.example/editor/");
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("window.__stkImportApkVideo"));
        assertTrue(scripts.get(1).contains("window.SupertokenLogin"));
    }

    // J3
    @Test
    public void googleSignInRepliesTokenMadeFromNonce() throws Throwable {
        // Registers the sign-in stub as a service with Credential Manager metadata before posting,
        // so the google request finds a provider.
        PhoneHost.installSignInProvider(activity);
        JSONObject reply = only(post("{\"type\":\"google\",\"nonce\":\"" + NONCE + "\"}", STUDIO, true));
        assertTrue(reply.getBoolean("ok"));
        assertEquals(NONCE, reply.getString("nonce"));
        // The token's middle dot-separated segment is URL-safe Base64 of the payload JSON; its
        // nonce must equal the nonce that was sent.
        String payload = new String(Base64.decode(reply.getString("idToken").split("\\.")[1], Base64.URL_SAFE),
            StandardCharsets.UTF_8);
        assertEquals(NONCE, new JSONObject(payload).getString("nonce"));
    }

    @Test
    public void googleSignInErrors() throws Throwable {
        // A malformed nonce and a body that is not JSON both give the same requisicao_invalida
        // error.
        JSONObject bad = only(post("{\"type\":\"google\",\"nonce\":\"abc\"}", STUDIO, true));
        assertEquals("requisicao_invalida", bad.getString("erro"));
        assertEquals("requisicao_invalida", only(post("nao e json", STUDIO, true)).getString("erro"));

        // No provider was installed in this test, so a well-formed request gets login_indisponivel
        // plus a detalhe field.
        JSONObject none = only(post("{\"type\":\"google\",\"nonce\":\"" + NONCE + "\"}", STUDIO, true));
        assertEquals("login_indisponivel", none.getString("erro"));
        assertTrue(none.has("detalhe"));
    }

    @Test
    public void messagesFromOtherOriginsOrSubFramesGetNoReply() throws Throwable {
        // Both cases return an empty reply list, and the overlay stays hidden.
        assertTrue(post("{\"type\":\"recorder_open\"}", "https://evil.example", true).isEmpty());
        assertTrue(post("{\"type\":\"recorder_open\"}", STUDIO, false).isEmpty());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    // J4
    @Test
    public void recorderOpenShowsOverlayWithRecorderPage() throws Throwable {
        assertTrue(only(post("{\"type\":\"recorder_open\"}", STUDIO, true)).getBoolean("ok"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(overlay).getLastLoadDataWithBaseURL();
        // The recorder page is loaded as data with STUDIO + "/" as its base URL, so it runs with
        // the studio origin.
        assertEquals(STUDIO + "/", page.baseUrl);
        assertTrue(page.data.contains("STK_REC_POPUP"));
        idle(300);
        assertEquals("if(window.STK_REC_POPUP)window.STK_REC_POPUP.open();", shadowOf(overlay).getLastEvaluatedJavascript());
    }

    // J5
    @Test
    public void minimiseRestoreAndClose() {
        // The minimised sizes are in dp and scaled by density: at density 2 that is 536 by 92 px
        // with 12 px margins.
        float density = activity.getResources().getDisplayMetrics().density;
        host.setMinimized(true);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(Math.round(268 * density), lp.width);
        assertEquals(Math.round(46 * density), lp.height);
        assertEquals(Gravity.TOP | Gravity.START, lp.gravity);
        assertEquals(Math.round(6 * density), lp.leftMargin);
        assertEquals(Math.round(6 * density), lp.topMargin);
        host.setMinimized(false);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        overlay.setVisibility(View.VISIBLE);
        host.closeRecorder();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    // J6
    @Test
    public void screenFramesOfMainWebViewUntilStopped() throws Exception {
        // A frame requested from the studio is a JPEG with CORS allowed for STUDIO and no-store
        // caching. The same path on another origin gives null, so the request is not intercepted.
        WebResourceResponse frame = get(web, "/__stk_apk_screen.jpg");
        assertEquals("image/jpeg", frame.getMimeType());
        assertEquals(STUDIO, frame.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(null, get(web, "https://outro.example/__stk_apk_screen.jpg"));
        assertTrue(frame.getResponseHeaders().get("Cache-Control").contains("no-store"));
        Bitmap image = BitmapFactory.decodeStream(frame.getData());
        // The frame may be scaled, but its longer side never exceeds 960 px.
        assertTrue(image.getWidth() > 0 && Math.max(image.getWidth(), image.getHeight()) <= 960);

        // Minimising schedules the capture loop, the overlay can serve frames too, and the stop
        // path answers "ok" and unschedules the loop.
        host.setMinimized(true);
        assertTrue(captureLoop(true));
        assertTrue(BitmapFactory.decodeStream(get(overlay, "/__stk_apk_screen.jpg").getData()).getWidth() > 0);
        assertTrue(captureLoop(true));

        assertEquals("ok", text(get(overlay, "/__stk_apk_screen_stop")));
        assertTrue(captureLoop(false));
    }

    // J7
    @Test
    public void videoChunksSavedToDownloads() throws Exception {
        host.beginVideoTransfer("clip.webm");
        // Each chunk is Base64-decoded and appended in call order, so "abc" then "defg" yields a
        // file containing "abcdefg".
        host.appendVideoChunk(b64("abc"));
        host.appendVideoChunk(b64("defg"));
        host.finishVideoTransfer("download");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.webm");
        assertEquals("abcdefg", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("Vídeo salvo em Downloads: clip.webm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutNameOrTransfer() throws Exception {
        // Finishing with no transfer begun gives the error toast, and an empty name falls back to
        // gravacao-stk-<digits>.webm.
        host.finishVideoTransfer("download");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro ao salvar em Downloads: "));
        host.beginVideoTransfer("");
        host.appendVideoChunk(b64("abc"));
        host.finishVideoTransfer("download");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Vídeo salvo em Downloads: gravacao-stk-\\d+\\.webm"));
    }

    // J8
    @Test
    public void editorHandOffLoadsEditorThenImports() {
        overlay.setVisibility(View.VISIBLE);
        // Fires the finished-load callbacks on the main WebView so its client has seen a completed
        // load before the hand-off.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        host.beginVideoTransfer("clip.webm");
        host.finishVideoTransfer("editor");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl()
            .startsWith(STUDIO + "/editor/?layout=phone&apk=online&importar=gravacao&t="));
        String importCall = "if(window.__stkImportApkVideo)window.__stkImportApkVideo(\"clip.webm\");";
        // The import call has not run 400 ms after the hand-off but has run by 500 ms.
        idle(400);
        assertFalse(importCall.equals(shadowOf(web).getLastEvaluatedJavascript()));
        idle(100);
        assertEquals(importCall, shadowOf(web).getLastEvaluatedJavascript());

        host.beginVideoTransfer("outro.webm");
        host.finishVideoTransfer("editor");
        // The second hand-off evaluates the import call right away, with no idle in between.
        assertEquals(importCall.replace("clip", "outro"), shadowOf(web).getLastEvaluatedJavascript());
    }

    // J9 e J10
    @Test
    public void sendToEditorAndServeRecordedVideo() throws Exception {
        // Before any sendToEditor, the recorded-video path answers 404.
        assertEquals(404, get(web, "/__stk_apk_recorded_video.webm").getStatusCode());
        // The video arrives either as a data URL or as bare Base64; both decode to "video", and
        // the name is returned in X-Recording-Name.
        host.sendToEditor("data:video/webm;base64," + b64("video"), "a.webm");
        WebResourceResponse video = get(web, "/__stk_apk_recorded_video.webm");
        assertEquals("video/webm", video.getMimeType());
        assertEquals("a.webm", video.getResponseHeaders().get("X-Recording-Name"));
        assertEquals("video", text(video));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(STUDIO + "/editor/"));

        host.sendToEditor(b64("video"), "b.webm");
        assertEquals("video", text(get(web, "/__stk_apk_recorded_video.webm")));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"b.webm\""));
    }

    // J11
    @Test
    public void cameraAndMicrophoneRequestsAreGranted() {
        // Both WebViews grant camera and microphone to STUDIO, and the main WebView denies another
        // origin.
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        assertArrayEquals(asked, ask(web, STUDIO, asked));
        assertArrayEquals(asked, ask(overlay, STUDIO, asked));
        assertEquals(null, ask(web, "https://outro.example", asked));
    }

    /** O que o WebChromeClient responde ao pedido: os recursos concedidos, ou null se negou. */
    private static String[] ask(WebView view, String origin, String[] asked) {
        List<String[]> answer = new ArrayList<>();
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { answer.add(resources); }
            public void deny() { answer.add(null); }
        });
        // Assumes the client answers during onPermissionRequest; if it answered later, the list
        // would be empty and get(0) would throw.
        return answer.get(0);
    }
}
