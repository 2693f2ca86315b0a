/*
 * STAND-IN do System WebView (não é o código do Chromium): a "cola" da biblioteca de suporte
 * que o androidx.webkit procura no class loader do WebView. Só oferece WEB_MESSAGE_LISTENER:
 * guarda os ouvintes que o app registra com WebViewCompat.addWebMessageListener (com as
 * origens permitidas) e deixa o host postar uma mensagem como uma página o faria.
 * Não filtra por origem: quem filtra é o próprio app.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {

    /** Um ouvinte registrado: as regras de origem e o handler do androidx.webkit. */
    public static final class Listener {
        public final String[] allowedOriginRules;
        final InvocationHandler handler;

        Listener(String[] allowedOriginRules, InvocationHandler handler) {
            this.allowedOriginRules = allowedOriginRules;
            this.handler = handler;
        }
    }

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** Chamado por reflexão pelo androidx.webkit (WebViewGlueCommunicator). */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            synchronized (LISTENERS) {
                Map<String, Listener> byName = LISTENERS.computeIfAbsent(view, v -> new HashMap<>());
                switch (method.getName()) {
                    case "addWebMessageListener":
                        byName.put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
                        return null;
                    case "removeWebMessageListener":
                        byName.remove((String) args[0]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        };
    }

    /** O ouvinte registrado com esse nome de objeto JavaScript, ou null. */
    public static Listener listener(WebView view, String jsObjectName) {
        synchronized (LISTENERS) {
            Map<String, Listener> byName = LISTENERS.get(view);
            return byName == null ? null : byName.get(jsObjectName);
        }
    }

    /**
     * Posta {@code data} no objeto {@code jsObjectName} como a página de {@code sourceOrigin}
     * (quadro principal ou não) faria. As respostas do app chegam na lista devolvida.
     */
    public static List<String> postMessage(WebView view, String jsObjectName, String data,
                                           Uri sourceOrigin, boolean isMainFrame) throws Throwable {
        Listener listener = listener(view, jsObjectName);
        if (listener == null) throw new IllegalStateException("Nenhum ouvinte: " + jsObjectName);

        List<String> replies = new ArrayList<>();
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler replyProxy = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((java.util.concurrent.Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    replies.add((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
            WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        listener.handler.invoke(null, onPostMessage,
            new Object[] {view, message, sourceOrigin, isMainFrame, replyProxy});
        return replies;
    }
}
