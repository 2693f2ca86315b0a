/*
 * STAND-IN do provedor de login do Google Play services (não é o código do Google).
 * O Credential Manager o acha pelo meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY
 * de um serviço do pacote (PhoneHost.installSignInProvider). Para um GetSignInWithGoogleOption
 * responde um GoogleIdTokenCredential cujo ID token (JWT sem assinatura) é feito do pedido:
 * client id do servidor (aud) e nonce. Para o resto, NoCredentialException.
 */
package br.com.zalvebex.app.host;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleSignInProviderStandIn implements CredentialProvider {

    private static final String ACCOUNT = "conta.teste@example.com";

    public GoogleSignInProviderStandIn(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        // Always reports availability; on a device, Credential Manager providers can report that
        // they are unavailable.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
                                CancellationSignal cancellationSignal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption)) continue;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            try {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(ACCOUNT)
                    .setIdToken(idToken(google.getServerClientId(), google.getNonce()))
                    .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
            }
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("Nenhuma credencial para o pedido")));
    }

    private static String idToken(String audience, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", ACCOUNT)
            .put("email", ACCOUNT)
            .put("nonce", nonce)
            .put("iat", now)
            .put("exp", now + 3600);
        // The header says alg none and the signature segment is empty, whereas Google-issued ID
        // tokens are signed, so code that checks the signature would reject this token; only aud
        // and nonce come from the request.
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
                                   CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Creating and clearing credentials always fail here, with unsupported errors.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Não suportado")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("Não suportado")));
    }
}
