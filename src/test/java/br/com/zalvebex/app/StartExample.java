package br.com.zalvebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.zalvebex.app.host.PhoneHost;

import java.util.Arrays;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exemplo de início (não faz parte da suíte): faz a parte do host Android sob o Robolectric,
 * inicia o MainActivity de verdade e mostra o que subiu.
 * Rodar: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // A parte do aparelho: WebView do sistema, MediaStore e provedor de login do Google
        PhoneHost.prepare();
        PhoneHost.installSignInProvider(RuntimeEnvironment.getApplication());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

        WebView web = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView overlay = (WebView) content.getChildAt(content.getChildCount() - 1);
        SupportLibReflectionUtil.Listener bridge = SupportLibReflectionUtil.listener(web, "SupertokenNative");

        System.out.println("WebView do bridge carregou: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Overlay do gravador: " + overlay.getClass().getSimpleName()
            + (overlay.getVisibility() == android.view.View.GONE ? ", oculto" : ", visível"));
        System.out.println("Permissões pedidas: "
            + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("SupertokenNative ouve as origens: "
            + (bridge == null ? "(nenhum ouvinte)" : Arrays.toString(bridge.allowedOriginRules)));
    }
}
