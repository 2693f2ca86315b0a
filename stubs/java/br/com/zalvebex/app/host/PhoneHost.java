/*
 * STAND-IN da parte do aparelho, sob o Robolectric: um pacote de WebView instalado (com versão),
 * a cola do WebView (stubs/java/org/chromium/support_lib_glue, pela sombra registrada em
 * robolectric.properties), o MediaStore de Downloads (DownloadsProviderStandIn) e, quando
 * pedido, o provedor de login do Google (GoogleSignInProviderStandIn) no lugar do serviço de
 * credenciais do framework.
 */
package br.com.zalvebex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

public final class PhoneHost {

    private PhoneHost() {}

    /** O que todo aparelho tem: o WebView do sistema, e nenhum serviço de credenciais do framework. */
    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowServiceManager.setServiceAvailability("credential", false);
        Robolectric.setupContentProvider(DownloadsProviderStandIn.class, MediaStore.AUTHORITY);
    }

    /** Instala o provedor de login do Google como um serviço com o meta-data do Credential Manager. */
    public static void installSignInProvider(Context context) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = "br.com.zalvebex.app.host.CredentialProviderMetadataHolder";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY",
            GoogleSignInProviderStandIn.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
    }
}
