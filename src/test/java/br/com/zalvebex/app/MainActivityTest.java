package br.com.zalvebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.zalvebex.app.host.PhoneHost;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STUDIO = "https://studio.example";
    private static final String NONCE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private MainActivity activity;
    private WebView web;
    private WebView overlay;

    @Before
    public void setUp() {
        PhoneHost.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        overlay = (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    private List<String> post(String data, String origin, boolean isMainFrame) throws Throwable {
        List<String> replies = SupportLibReflectionUtil.postMessage(
            web, "SupertokenNative", data, Uri.parse(origin), isMainFrame);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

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
    }

    // J3
    @Test
    public void googleSignInRepliesTokenMadeFromNonce() throws Throwable {
        PhoneHost.installSignInProvider(activity);
        JSONObject reply = only(post("{\"type\":\"google\",\"nonce\":\"" + NONCE + "\"}", STUDIO, true));
        assertTrue(reply.getBoolean("ok"));
        assertEquals(NONCE, reply.getString("nonce"));
        String payload = new String(Base64.decode(reply.getString("idToken").split("\\.")[1], Base64.URL_SAFE),
            StandardCharsets.UTF_8);
        assertEquals(NONCE, new JSONObject(payload).getString("nonce"));
    }

    @Test
    public void googleSignInErrors() throws Throwable {
        JSONObject bad = only(post("{\"type\":\"google\",\"nonce\":\"abc\"}", STUDIO, true));
        assertEquals("requisicao_invalida", bad.getString("erro"));
        assertEquals("requisicao_invalida", only(post("nao e json", STUDIO, true)).getString("erro"));

        JSONObject none = only(post("{\"type\":\"google\",\"nonce\":\"" + NONCE + "\"}", STUDIO, true));
        assertEquals("login_indisponivel", none.getString("erro"));
        assertTrue(none.has("detalhe"));
    }

    @Test
    public void messagesFromOtherOriginsOrSubFramesGetNoReply() throws Throwable {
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
        assertEquals(STUDIO + "/", page.baseUrl);
        assertTrue(page.data.contains("STK_REC_POPUP"));
    }
}
