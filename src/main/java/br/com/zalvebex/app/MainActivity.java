/*
 * Hosts a Capacitor web app and adds native features the page reaches over two channels: a
 * WebMessageListener object for Google sign-in and for opening the recorder, and a second overlay
 * web view whose JavascriptInterface handles minimize, close and chunked video upload. After every
 * page load from the two accepted https hosts, native-shell.js and a small auth adapter are
 * injected. Two URL paths are answered natively: a live JPEG of the screen and the last recorded
 * video in the cache. The JPEG comes from a capture loop on the UI handler that runs only while
 * something keeps polling the image path, with compression done on a dedicated background thread.
 * A finished recording is either copied to Downloads or imported into the editor page, which may
 * first need a navigation whose onPageFinished performs the import.
 */
package br.com.zalvebex.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends Capacitor's BridgeActivity so the bridge's web view, clients and plugin handling stay in
 * place, and the overrides below wrap them rather than replace them.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Server OAuth client ID passed to the Sign in with Google option; the ID token returned by
     * the credential flow is issued for this client.
     */
    private static final String GOOGLE_SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Injected after each load from an accepted host. If the native SupertokenNative object
     * exists, it defines window.SupertokenLogin. Its google(nonce) posts {type:'google', nonce} to
     * native code. Each native reply is parsed and re-dispatched as a 'supertoken:google'
     * CustomEvent with the result as detail. Without the object, for example when
     * WEB_MESSAGE_LISTENER is unsupported, the function returns and SupertokenLogin stays
     * undefined.
     */
    private static final String AUTH_ADAPTER =
        "(function(){try{var n=window.SupertokenNative;if(!n||typeof n.postMessage!=='function')return;"
      + "window.SupertokenLogin={disponivel:function(){return true;},google:function(nonce){"
      + "n.postMessage(JSON.stringify({type:'google',nonce:String(nonce||'')}));}};"
      + "n.onmessage=function(ev){try{var r=JSON.parse(String(ev.data||'{}'));"
      + "window.dispatchEvent(new CustomEvent('supertoken:google',{detail:r}));}catch(_e){}};}catch(_e){}})();";

    /**
     * Created in onCreate; startGoogleCredentialFlow uses it and assumes onCreate got past the
     * bridge check.
     */
    private CredentialManager credentialManager;
    /**
     * Second, transparent web view stacked over the app's content; it hosts the recorder UI and
     * stays GONE until first opened.
     */
    private WebView recorderWebView;
    /**
     * Main-thread handler: the capture loop, delayed script calls and every View operation are
     * posted here.
     */
    private Handler uiHandler;
    /**
     * Background looper that receives PixelCopy results and does the JPEG compression, keeping
     * that work off the UI thread.
     */
    private HandlerThread captureThread;
    private Handler captureHandler;

    /**
     * Touched only on the UI thread, so it does not need to be volatile; it ensures the overlay
     * HTML is loaded only once.
     */
    private boolean recorderLoaded = false;
    /**
     * Written on the UI thread and read in captureCurrentFrameAsync to choose between a
     * whole-window copy and drawing the main web view.
     */
    private volatile boolean isRecorderMinimized = false;

    // Controle do loop de captura
    private volatile long lastScreenRequestTime = 0L;
    /**
     * True while a capture loop is scheduled; it is cleared only by the loop itself when polling
     * stops, so a new request can restart it.
     */
    private volatile boolean captureLoopRunning = false;
    /**
     * Most recent encoded frame. It is replaced as a whole reference and never modified in place,
     * so request threads can serve it without locking.
     */
    private volatile byte[] latestScreenJpeg = null;

    // Transferência de vídeo em chunks
    private FileOutputStream videoTransferStream = null;
    /**
     * Name reported to the page and used for Downloads; beginVideoTransfer replaces it on each new
     * transfer.
     */
    private volatile String recordedVideoName = "gravacao-supertoken.webm";

    // Enviar vídeo para o editor após recarregar
    private volatile boolean pendingEditorImport = false;

    /**
     * Runs the whole native setup once, after Capacitor builds the bridge. Without a bridge it
     * returns early and leaves the handlers and credential manager null, and later helpers check
     * uiHandler for that case. The capture thread is started before anything can request a frame,
     * because captureHandler must exist before the first PixelCopy or compress post.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBridge() == null) return;

        uiHandler = new Handler(Looper.getMainLooper());

        captureThread = new HandlerThread("StkScreenCapture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());

        credentialManager = CredentialManager.create(this);
        WebView web = getBridge().getWebView();

        requestCameraAndMicPermissions();
        // The message listener is registered here, ahead of the client overrides below, so the
        // SupertokenNative object is configured while the activity sets up the main web view.
        installOriginRestrictedBridge(web);
        setupWebChromePermissions(web);
        setupRecorderOverlay();

        // Wraps Capacitor's client instead of replacing it, so asset serving and plugin routing
        // still happen through the super calls.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only the two paths below, and only on accepted https hosts, are answered
                // natively; every other request, and these paths on any other host, goes to the
                // bridge's normal handling.
                if (request != null && isTrustedOrigin(request.getUrl())) {
                    String path = request.getUrl().getPath() == null ? "" : request.getUrl().getPath();
                    // Serves the cached recording so the editor page can fetch it with an ordinary
                    // request to its own host.
                    if (path.startsWith("/__stk_apk_recorded_video.webm")) {
                        return serveRecordedVideoResponse();
                    }
                    if (path.startsWith("/__stk_apk_screen.jpg")) {
                        return serveLiveScreenJpeg();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injected scripts are lost on each navigation, so they are re-run after every
                // finished load; pages from other hosts get neither script.
                if (!isTrustedOrigin(Uri.parse(url))) return;

                injectAsset(view, "native-shell.js");
                view.evaluateJavascript(AUTH_ADAPTER, null);

                // Enviar vídeo pendente para o editor após recarregar
                if (pendingEditorImport && url != null && url.contains("/editor")) {
                    pendingEditorImport = false;
                    // Single quotes are removed and the name is then quoted as a JSON string, so
                    // it becomes one JavaScript string literal in the call.
                    final String importName = recordedVideoName.replace("'", "");
                    // The 500 ms delay gives the editor's own scripts time to define
                    // __stkImportApkVideo; if it is still missing, the guarded call does nothing.
                    uiHandler.postDelayed(() -> {
                        try {
                            view.evaluateJavascript(
                                "if(window.__stkImportApkVideo)window.__stkImportApkVideo("
                                    + JSONObject.quote(importName) + ");",
                                null
                            );
                        } catch (Exception ignored) {}
                    }, 500);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // quitSafely lets already-due messages, such as a pending compression, finish before the
        // capture looper stops.
        super.onDestroy();
        if (captureThread != null) {
            try { captureThread.quitSafely(); } catch (Exception ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DP helper
    // ─────────────────────────────────────────────────────────────────────────

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounding; for example, at density
        // 2.75, dp(268) gives 737 px and dp(46) gives 127 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Overlay do gravador
    // ─────────────────────────────────────────────────────────────────────────

    private void setupRecorderOverlay() {
        // Builds the recorder overlay and adds it last to the content root, so it draws above the
        // Capacitor web view. If the root is missing, recorderWebView stays null and
        // openRecorderOverlay tries again.
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) return;

        recorderWebView = new WebView(this);
        recorderWebView.setBackgroundColor(Color.TRANSPARENT);
        recorderWebView.setVisibility(android.view.View.GONE);

        WebSettings s = recorderWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the recorder page start media playback and capture streams without a tap inside the
        // overlay itself.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);

        // Exposes RecorderHostBridge to the overlay page as window.SupertokenRecorderHost.
        recorderWebView.addJavascriptInterface(new RecorderHostBridge(), "SupertokenRecorderHost");
        recorderWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (request != null) {
                        // Every resource the overlay page asks for, such as camera or microphone,
                        // is granted; no origin check is applied on this view.
                        try { request.grant(request.getResources()); } catch (Exception ignored) {}
                    }
                });
            }
        });

        recorderWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String path = request.getUrl().getPath() == null ? "" : request.getUrl().getPath();
                    // The overlay page polls the same screen path as the main view; each poll
                    // keeps the capture loop alive.
                    if (path.startsWith("/__stk_apk_screen.jpg")) {
                        return serveLiveScreenJpeg();
                    }
                    // Setting the last request time to 0 makes the loop's idle check exceed 2500
                    // ms on its next tick, so the loop stops within one frame.
                    if (path.startsWith("/__stk_apk_screen_stop")) {
                        lastScreenRequestTime = 0L;
                        return new WebResourceResponse(
                            "text/plain", "UTF-8",
                            new ByteArrayInputStream("ok".getBytes(StandardCharsets.UTF_8))
                        );
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        root.addView(recorderWebView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Must run on the UI thread (handleNativeMessage posts it). It shows the overlay full screen
     * and tells its page to open the popup.
     */
    private void openRecorderOverlay() {
        // Retries creation if onCreate could not find the content root.
        if (recorderWebView == null) setupRecorderOverlay();
        if (recorderWebView == null) return;

        applyRecorderMinimizedLayout(false);
        recorderWebView.setVisibility(android.view.View.VISIBLE);
        recorderWebView.bringToFront();

        if (!recorderLoaded) {
            recorderLoaded = true;
            // If the asset cannot be read, readAssetString returns an empty string and an empty
            // page is loaded.
            String html = readAssetString("recorder-overlay.html");
            // The https base URL gives the page the studio host as its origin. Relative requests
            // such as the screen path then resolve to that host and reach the interceptor above.
            recorderWebView.loadDataWithBaseURL(
                "https://studio.example/",
                html, "text/html", "UTF-8", null
            );
            // On the first open, the page's script may not have defined STK_REC_POPUP yet, so the
            // call waits 300 ms; later opens call it at once.
            uiHandler.postDelayed(() -> {
                if (recorderWebView != null) {
                    recorderWebView.evaluateJavascript(
                        "if(window.STK_REC_POPUP)window.STK_REC_POPUP.open();", null
                    );
                }
            }, 300);
        } else {
            recorderWebView.evaluateJavascript(
                "if(window.STK_REC_POPUP)window.STK_REC_POPUP.open();", null
            );
        }
    }

    /**
     * Sets the flag even when the view is null, so capture mode follows the recorder state.
     * Minimized shows a 268×46 dp bar 6 dp from the top-left; otherwise the overlay fills its
     * parent.
     */
    private void applyRecorderMinimizedLayout(boolean minimized) {
        isRecorderMinimized = minimized;
        if (recorderWebView == null) return;

        FrameLayout.LayoutParams lp;
        if (minimized) {
            lp = new FrameLayout.LayoutParams(dp(268), dp(46), Gravity.TOP | Gravity.START);
            lp.leftMargin = dp(6);
            lp.topMargin = dp(6);
        } else {
            lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
        }
        recorderWebView.setLayoutParams(lp);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Captura de tela
    // ─────────────────────────────────────────────────────────────────────────

    private WebResourceResponse serveLiveScreenJpeg() {
        // Runs on a WebView request thread. Each call records the time, which keeps the loop
        // alive, and then serves the latest frame.
        lastScreenRequestTime = System.currentTimeMillis();
        ensureScreenCaptureLoop();

        byte[] current = latestScreenJpeg;
        // Before the loop has produced its first frame, one frame is captured synchronously so the
        // first poll is not empty.
        if (current == null || current.length == 0) {
            captureSingleFrameBlocking();
            current = latestScreenJpeg;
        }
        // If the capture still failed, a 200 response with an empty body is sent instead of null.
        if (current == null) current = new byte[0];

        Map<String, String> headers = new HashMap<>();
        // Each poll must return a fresh frame, so caching is disabled; the CORS header lets a page
        // on that host read the image (for example on a canvas).
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        headers.put("Access-Control-Allow-Origin", "https://studio.example");

        return new WebResourceResponse(
            "image/jpeg", null, 200, "OK", headers,
            new ByteArrayInputStream(current)
        );
    }

    /**
     * Synchronized because several request threads can poll at once; only the first starts a loop,
     * and its first capture comes after 10 ms.
     */
    private synchronized void ensureScreenCaptureLoop() {
        if (captureLoopRunning) return;
        captureLoopRunning = true;
        scheduleNextCapture(10);
    }

    /**
     * Each tick runs on the UI thread. If no poll has arrived for more than 2500 ms, the loop
     * clears its flag and ends. Otherwise it captures one frame and schedules the next tick 65 ms
     * after that capture finishes, so the frame period is the capture time plus 65 ms.
     */
    private void scheduleNextCapture(long delayMs) {
        if (uiHandler == null) return;
        uiHandler.postDelayed(() -> {
            long idle = System.currentTimeMillis() - lastScreenRequestTime;
            if (idle > 2500) {
                captureLoopRunning = false;
                return;
            }
            captureCurrentFrameAsync(() -> scheduleNextCapture(65));
        }, delayMs);
    }

    /**
     * Called on the UI thread from the loop. Every path, including early returns and exceptions,
     * ends by calling onFinish exactly once; otherwise no next tick is scheduled while
     * captureLoopRunning stays true, and polling could never restart it.
     */
    private void captureCurrentFrameAsync(Runnable onFinish) {
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null || web.getWidth() <= 0 || web.getHeight() <= 0) {
            if (onFinish != null) onFinish.run();
            return;
        }

        int maxW = 960;
        int srcW = web.getWidth();
        int srcH = web.getHeight();
        // Scales the longer side down to at most 960 px and rounds both sides to even numbers. For
        // example, 1080×2400 gives s = 0.4, which makes 432×960. A view already smaller than 960
        // keeps its size (s = 1).
        float s = Math.min(1f, maxW / (float) Math.max(srcW, srcH));
        int tw = Math.max(2, Math.round(srcW * s) / 2 * 2);
        int th = Math.max(2, Math.round(srcH * s) / 2 * 2);

        try {
            Bitmap bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);

            // Com o gravador minimizado, copia a janela inteira via PixelCopy
            if (isRecorderMinimized && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null) {
                try {
                    PixelCopy.request(
                        getWindow(),
                        bitmap,
                        copyResult -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                compressAndStoreBitmap(bitmap);
                                if (onFinish != null) onFinish.run();
                            } else {
                                // Fallback
                                uiHandler.post(() -> {
                                    drawWebViewToBitmap(web, bitmap, tw, th);
                                    captureHandler.post(() -> {
                                        compressAndStoreBitmap(bitmap);
                                        if (onFinish != null) onFinish.run();
                                    });
                                });
                            }
                        },
                        captureHandler
                    );
                    // Returning here skips the drawing path; if request throws, control falls
                    // through and the web view is drawn instead.
                    return;
                } catch (Exception ignored) {}
            }

            drawWebViewToBitmap(web, bitmap, tw, th);
            captureHandler.post(() -> {
                compressAndStoreBitmap(bitmap);
                if (onFinish != null) onFinish.run();
            });

        } catch (Throwable t) {
            if (onFinish != null) onFinish.run();
        }
    }

    /**
     * Called from a request thread. It posts a capture to the UI thread and waits at most 400 ms,
     * so a busy UI thread delays the first response by no more than that.
     */
    private void captureSingleFrameBlocking() {
        final WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null) return;
        final Object lock = new Object();

        uiHandler.post(() -> {
            try {
                int maxFrame = 720;
                // A view that is not laid out yet is treated as at least 360×640 so a frame can
                // still be produced. The cap is 720 px: 1080×2400 gives s = 0.3, which makes
                // 324×720.
                int srcW = Math.max(360, web.getWidth());
                int srcH = Math.max(640, web.getHeight());
                float s = Math.min(1f, maxFrame / (float) Math.max(srcW, srcH));
                int w = Math.max(2, Math.round(srcW * s) / 2 * 2);
                int h = Math.max(2, Math.round(srcH * s) / 2 * 2);
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawWebViewToBitmap(web, bitmap, w, h);
                compressAndStoreBitmap(bitmap);
            } catch (Throwable ignored) {
            } finally {
                // notifyAll is in finally so the waiting request thread wakes early even when
                // drawing or compression throws.
                synchronized (lock) { lock.notifyAll(); }
            }
        });

        synchronized (lock) {
            try { lock.wait(400); } catch (InterruptedException ignored) {}
        }
    }

    private void drawWebViewToBitmap(WebView web, Bitmap bitmap, int targetW, int targetH) {
        try {
            Canvas canvas = new Canvas(bitmap);
            // Fills with an opaque dark color first, because JPEG has no alpha and unpainted areas
            // would otherwise come out black.
            canvas.drawColor(Color.parseColor("#0b0f1a"));
            // Maps the view's size onto the target size, using separate X and Y factors;
            // Math.max(1, …) avoids division by zero for a zero-size view.
            float scaleX = targetW / (float) Math.max(1, web.getWidth());
            float scaleY = targetH / (float) Math.max(1, web.getHeight());
            canvas.save();
            canvas.scale(scaleX, scaleY);
            // Shifts by the current scroll offset so the visible part of the page, not the top of
            // its content, lands in the bitmap.
            canvas.translate(-web.getScrollX(), -web.getScrollY());
            web.draw(canvas);
            canvas.restore();
        } catch (Throwable ignored) {}
    }

    private void compressAndStoreBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
            // Quality 72 JPEG; the buffer starts at 32 KiB and grows as needed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 72, out);
            latestScreenJpeg = out.toByteArray();
        } catch (Throwable ignored) {
        } finally {
            // Every frame allocates a new bitmap, so each one is recycled here after encoding,
            // whether or not the encoding succeeded.
            try { bitmap.recycle(); } catch (Throwable ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vídeo gravado
    // ─────────────────────────────────────────────────────────────────────────

    private File getRecordedVideoFile() {
        // Fixed cache path shared by every transfer: a new recording overwrites the previous one,
        // and the video route serves whatever is there.
        return new File(getCacheDir(), "stk_recorded_video.webm");
    }

    /**
     * Answers 404 when no recording exists or it is empty, for example after appendVideoChunk
     * discarded a broken one, and 500 if opening the file fails.
     */
    private WebResourceResponse serveRecordedVideoResponse() {
        try {
            File file = getRecordedVideoFile();
            if (!file.exists() || file.length() == 0) {
                return new WebResourceResponse(
                    "text/plain", "UTF-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0])
                );
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "https://studio.example");
            headers.put("Cache-Control", "no-store");
            // The recording name goes in a header, URI-encoded so spaces and non-ASCII characters
            // stay valid header text.
            headers.put("X-Recording-Name", Uri.encode(recordedVideoName));

            // The FileInputStream is handed to the WebView, which reads the body from it after
            // this method returns.
            return new WebResourceResponse(
                "video/webm", null, 200, "OK", headers,
                new FileInputStream(file)
            );
        } catch (Exception err) {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 500, "Error", null,
                new ByteArrayInputStream(new byte[0])
            );
        }
    }

    /**
     * Copies the cached recording into the public Downloads folder and reports the outcome in a
     * Toast. Any failure is shown with its exception message. Runs on the calling bridge thread,
     * so the Toasts are posted to the UI thread.
     */
    private void saveRecordedFileToDownloads(File tempFile, String displayName) {
        try {
            if (displayName == null || displayName.isEmpty()) {
                // A missing name becomes a timestamped one, for example
                // gravacao-stk-<millis>.webm.
                displayName = "gravacao-stk-" + System.currentTimeMillis() + ".webm";
            }

            // From API 29, Downloads is written through MediaStore with a relative path, with no
            // direct file access to shared storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                values.put(MediaStore.Downloads.MIME_TYPE, "video/webm");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri resultUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (resultUri != null) {
                    try (InputStream in = new FileInputStream(tempFile);
                         OutputStream outStream = getContentResolver().openOutputStream(resultUri)) {
                        if (outStream != null) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) != -1) outStream.write(buf, 0, len);
                        } else {
                            throw new IOException("Não foi possível abrir o arquivo em Downloads");
                        }
                    }
                } else {
                    throw new IOException("Não foi possível criar o arquivo em Downloads");
                }
            } else {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloads.exists()) downloads.mkdirs();
                // Before API 29 the file is written directly. getName() keeps only the last path
                // segment, and the canonical-path check rejects any name that would still resolve
                // outside Downloads.
                File dest = new File(downloads, new File(displayName).getName());
                String downloadsBase = downloads.getCanonicalPath() + File.separator;
                if (!dest.getCanonicalPath().startsWith(downloadsBase)) {
                    throw new IOException("Nome de arquivo inválido");
                }
                try (InputStream in = new FileInputStream(tempFile);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }
            }

            final String finalName = displayName;
            runOnUiThread(() -> Toast.makeText(this,
                "Vídeo salvo em Downloads: " + finalName,
                Toast.LENGTH_LONG).show());

        } catch (Exception err) {
            runOnUiThread(() -> Toast.makeText(this,
                "Erro ao salvar em Downloads: " + err.getMessage(),
                Toast.LENGTH_LONG).show());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Permissões
    // ─────────────────────────────────────────────────────────────────────────

    private void requestCameraAndMicPermissions() {
        // If either permission is missing, both are requested together once (request code 101);
        // the break stops a second request for the other permission.
        String[] perms = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        };
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perms, 101);
                break;
            }
        }
    }

    private void setupWebChromePermissions(WebView web) {
        // Replaces the main web view's chrome client with a subclass of Capacitor's, so bridge
        // behavior such as file choosers is kept and only permission requests are changed.
        web.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (request != null) {
                        try {
                            // Camera and microphone grants for the main view depend on the
                            // requesting page's origin: accepted https hosts get every requested
                            // resource, and all others are denied.
                            if (isTrustedOrigin(request.getOrigin())) request.grant(request.getResources());
                            else request.deny();
                        } catch (Exception ignored) {}
                    }
                });
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Bridge nativo (Google Auth)
    // ─────────────────────────────────────────────────────────────────────────

    private void installOriginRestrictedBridge(WebView web) {
        // Without WEB_MESSAGE_LISTENER support, no native object is exposed and the auth adapter
        // quietly does nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        // Exact origin strings: only frames from these two https origins receive the
        // SupertokenNative object.
        HashSet<String> allowed = new HashSet<>(Arrays.asList(
            "https://studio.example",
            "https://www.studio.example"
        ));

        try {
            WebViewCompat.addWebMessageListener(
                web, "SupertokenNative", allowed,
                (webView, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // A second check in the callback drops messages from subframes and re-checks
                    // the host even though the allowed set was already applied.
                    if (!isMainFrame || !isTrustedOrigin(sourceOrigin)) return;
                    handleNativeMessage(message, replyProxy);
                }
            );
        } catch (RuntimeException ignored) {}
    }

    /**
     * Dispatches one JSON message from the page. "recorder_open" shows the overlay and replies
     * {ok:true}. "google" with a valid nonce starts sign-in. Anything else, including JSON that
     * fails to parse, gets {ok:false, erro:"requisicao_invalida"}.
     */
    private void handleNativeMessage(WebMessageCompat message, JavaScriptReplyProxy replyProxy) {
        try {
            JSONObject req = new JSONObject(message.getData());
            String type = req.optString("type", "");

            if ("recorder_open".equals(type)) {
                runOnUiThread(this::openRecorderOverlay);
                JSONObject ok = new JSONObject();
                ok.put("ok", true);
                sendResult(replyProxy, ok);
                return;
            }

            String nonce = req.optString("nonce", "");
            // The nonce must be exactly 64 hex digits; 63 digits, or a 'g', is rejected before any
            // credential UI appears.
            if (!"google".equals(type) || !nonce.matches("[0-9a-fA-F]{64}")) {
                sendResult(replyProxy, new JSONObjectSafe().error("requisicao_invalida"));
                return;
            }

            startGoogleCredentialFlow(nonce, replyProxy);
        } catch (Exception ignored) {
            sendResult(replyProxy, new JSONObjectSafe().error("requisicao_invalida"));
        }
    }

    /**
     * Asks the Credential Manager for a Sign in with Google ID token bound to the page's nonce,
     * then replies asynchronously through the same proxy. Callbacks run on the main executor.
     */
    private void startGoogleCredentialFlow(String nonce, JavaScriptReplyProxy replyProxy) {
        try {
            GetSignInWithGoogleOption option =
                new GetSignInWithGoogleOption.Builder(GOOGLE_SERVER_CLIENT_ID)
                    .setNonce(nonce).build();

            GetCredentialRequest request =
                new GetCredentialRequest.Builder().addCredentialOption(option).build();

            credentialManager.getCredentialAsync(
                this, request, new CancellationSignal(), getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        try {
                            Credential c = response.getCredential();
                            // Only a CustomCredential of the Google ID token type is accepted; any
                            // other credential gets "credencial_invalida".
                            if (!(c instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                                sendResult(replyProxy, new JSONObjectSafe().error("credencial_invalida"));
                                return;
                            }
                            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) c).getData());
                            JSONObject result = new JSONObject();
                            result.put("ok", true);
                            // The nonce is echoed back so the page can match the reply to its
                            // request.
                            result.put("nonce", nonce);
                            result.put("idToken", g.getIdToken());
                            sendResult(replyProxy, result);
                        } catch (Exception ignored) {
                            sendResult(replyProxy, new JSONObjectSafe().error("token_indisponivel"));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // The exception class name, lowercased, is used as the code. For example,
                        // GetCredentialCancellationException becomes
                        // "getcredentialcancellationexception", which contains "cancel" and so
                        // maps to "cancelado"; other errors map to "login_indisponivel".
                        String errorCode = e == null ? "" : e.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                        Log.e("SupertokenAuth", "CredentialManager error: " + errorCode + " (message: " + (e == null ? "" : e.getMessage()) + ")");
                        
                        JSONObject json = new JSONObjectSafe().error(
                            errorCode.contains("cancel") ? "cancelado" : "login_indisponivel"
                        );
                        
                        // Detalhe do erro para depuração
                        try {
                            if (e != null) {
                                // The raw class name and message are added as "detalhe" alongside
                                // the mapped code.
                                json.put("detalhe", errorCode + ": " + e.getMessage());
                            }
                        } catch (Exception ignored) {}
                        
                        sendResult(replyProxy, json);
                    }
                }
            );
        } catch (Exception ignored) {
            // Exceptions thrown while building or starting the request get the same code as a
            // later callback error.
            sendResult(replyProxy, new JSONObjectSafe().error("login_indisponivel"));
        }
    }

    /**
     * Exceptions from posting the reply are swallowed so that a failed reply never propagates into
     * the credential callbacks.
     */
    private static void sendResult(JavaScriptReplyProxy replyProxy, JSONObject obj) {
        try { replyProxy.postMessage(obj.toString()); } catch (RuntimeException ignored) {}
    }

    private static boolean isTrustedOrigin(Uri origin) {
        // Requires the https scheme and an exact, case-insensitive match of one of two hosts. Port
        // and path are ignored. Null, http, or any subdomain other than www return false.
        if (origin == null || !"https".equalsIgnoreCase(origin.getScheme())) return false;
        String h = origin.getHost();
        return "studio.example".equalsIgnoreCase(h)
            || "www.studio.example".equalsIgnoreCase(h);
    }

    private static final class JSONObjectSafe {
        JSONObject error(String code) {
            JSONObject obj = new JSONObject();
            // Builds the uniform failure shape {ok:false, erro:code} shared by every error reply.
            try { obj.put("ok", false).put("erro", code); } catch (Exception ignored) {}
            return obj;
        }
    }

    /**
     * Returns the whole asset decoded as UTF-8, or an empty string if it cannot be opened or read.
     */
    private String readAssetString(String fileName) {
        try (InputStream is = getAssets().open(fileName);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) != -1) baos.write(buf, 0, r);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    private void injectAsset(WebView web, String fileName) {
        try (InputStream is = getAssets().open(fileName);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) != -1) {
                baos.write(buf, 0, r);
                // Scripts larger than 256 KiB are abandoned without running anything, and no
                // partial script is evaluated.
                if (baos.size() > 256 * 1024) return;
            }
            String script = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            web.evaluateJavascript(script, null);
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Recorder host bridge — transferência de vídeo binária
    // ─────────────────────────────────────────────────────────────────────────

    public final class RecorderHostBridge {

        /**
         * JavascriptInterface methods run on a WebView background thread, so every view change in
         * this bridge is posted to the UI thread.
         */
        @JavascriptInterface
        public void setMinimized(boolean minimized) {
            runOnUiThread(() -> applyRecorderMinimizedLayout(minimized));
        }

        @JavascriptInterface
        public void closeRecorder() {
            // Closing resets the poll time so the capture loop stops on its next tick; the overlay
            // is then restored to full size and hidden, and its page stays loaded for the next
            // open.
            lastScreenRequestTime = 0L;
            runOnUiThread(() -> {
                applyRecorderMinimizedLayout(false);
                if (recorderWebView != null) {
                    recorderWebView.setVisibility(android.view.View.GONE);
                }
            });
        }

        /**
         * Inicia uma nova transferência de vídeo: prepara o arquivo no cache.
         * Chamado antes de appendVideoChunk.
         */
        @JavascriptInterface
        public synchronized void beginVideoTransfer(String fileName) {
            // A transfer still open from an earlier recording is closed, and the cache file is
            // truncated (append = false) before new data arrives. If opening fails, the stream
            // stays null and later chunks are ignored.
            try {
                if (videoTransferStream != null) {
                    try { videoTransferStream.close(); } catch (Exception ignored) {}
                }
                recordedVideoName = (fileName == null || fileName.isEmpty())
                    ? "gravacao-stk-" + System.currentTimeMillis() + ".webm"
                    : fileName;
                File tmpFile = getRecordedVideoFile();
                videoTransferStream = new FileOutputStream(tmpFile, false);
            } catch (Exception ignored) {}
        }

        /**
         * Recebe um chunk de vídeo em Base64 via JavascriptInterface e
         * escreve diretamente no arquivo do cache.
         */
        @JavascriptInterface
        public synchronized void appendVideoChunk(String base64Chunk) {
            // Does nothing after a failed begin or a previous chunk error, so a broken transfer
            // cannot write a partial file again.
            if (videoTransferStream == null || base64Chunk == null || base64Chunk.isEmpty()) return;
            try {
                // DEFAULT decoding accepts line breaks inside the Base64 text.
                byte[] bytes = Base64.decode(base64Chunk, Base64.DEFAULT);
                videoTransferStream.write(bytes);
            } catch (Exception ignored) {
                // Vídeo incompleto: descarta, e o destino vê a falta do arquivo
                try { videoTransferStream.close(); } catch (Exception e) {}
                videoTransferStream = null;
                getRecordedVideoFile().delete();
            }
        }

        /**
         * Finaliza a transferência e decide o destino do vídeo:
         *  - "download"       → salva em Downloads do aparelho
         *  - qualquer outro   → fecha o overlay e importa o vídeo no editor
         *
         * Chamado após todos os chunks terem sido enviados.
         */
        @JavascriptInterface
        public synchronized void finishVideoTransfer(String destination) {
            try {
                // The stream is flushed and closed only if a transfer is open; if closing throws,
                // the file is deleted and the route answers 404.
                if (videoTransferStream != null) {
                    videoTransferStream.flush();
                    videoTransferStream.close();
                    videoTransferStream = null;
                }
            } catch (Exception ignored) {
                getRecordedVideoFile().delete();
            }

            // The file is used even when no chunks arrived; the Downloads copy then reports its
            // own error, and the editor import finds a 404.
            File tempFile = getRecordedVideoFile();

            // Only "download", in any letter case, saves to Downloads and leaves the overlay as it
            // is; any other value, including null, goes to the editor.
            if ("download".equalsIgnoreCase(destination)) {
                saveRecordedFileToDownloads(tempFile, recordedVideoName);
                return;
            }

            // Editor: fechar overlay e importar o vídeo no editor
            runOnUiThread(() -> {
                applyRecorderMinimizedLayout(false);
                if (recorderWebView != null) {
                    recorderWebView.setVisibility(android.view.View.GONE);
                }

                // The flag is set before deciding, so a navigation below lets onPageFinished
                // perform the import once the editor page loads.
                pendingEditorImport = true;
                WebView web = getBridge() == null ? null : getBridge().getWebView();
                if (web != null) {
                    String current = web.getUrl() == null ? "" : web.getUrl();
                    // Already on the editor: the import function is called directly and the flag
                    // is cleared, so no later page load imports again.
                    if (current.contains("/editor")) {
                        web.evaluateJavascript(
                            "if(window.__stkImportApkVideo)window.__stkImportApkVideo("
                                + JSONObject.quote(recordedVideoName.replace("'", "")) + ");",
                            null
                        );
                        pendingEditorImport = false;
                    } else {
                        // The timestamp makes each URL unique, so the editor is loaded again even
                        // if an identical address was visited before.
                        web.loadUrl("https://studio.example/editor/?layout=phone&apk=online&importar=gravacao&t="
                            + System.currentTimeMillis());
                    }
                }
            });
        }

        /**
         * Recebe o vídeo como String Base64 completa (com ou sem prefixo data:)
         * e encaminha para o fluxo beginVideoTransfer + appendVideoChunk + finishVideoTransfer.
         */
        @JavascriptInterface
        public void sendToEditor(String base64Data, String fileName) {
            // A null payload is ignored. No transfer is started, and the previous cached recording
            // stays in place.
            if (base64Data == null) return;
            try {
                // Se o dado tiver prefixo data:, remove
                int comma = base64Data.indexOf(',');
                // Everything up to and including the first comma is dropped, so
                // "data:video/webm;base64,GkXf…" becomes "GkXf…"; text without a comma is used as
                // is.
                final String pure = comma >= 0 ? base64Data.substring(comma + 1) : base64Data;
                beginVideoTransfer(fileName);
                appendVideoChunk(pure);
                finishVideoTransfer("editor");
            } catch (Exception ignored) {}
        }
    }
}
