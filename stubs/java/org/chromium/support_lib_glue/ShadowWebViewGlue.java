/*
 * STAND-IN do System WebView: sombra do Robolectric que entrega ao androidx.webkit o class
 * loader em que está a cola (SupportLibReflectionUtil), como WebView.getWebViewClassLoader()
 * faz num aparelho. O resto é o ShadowWebView do Robolectric.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGlue extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
