// Shell nativo do app: o MainActivity o avalia em cada página confiável do estúdio,
// logo antes do AUTH_ADAPTER. Sem window.SupertokenNative não faz nada.
(function () {
    var n = window.SupertokenNative;
    if (!n || typeof n.postMessage !== 'function') return;

    // Abre o gravador de tela nativo (overlay do app)
    window.SupertokenGravador = {
        disponivel: function () { return true; },
        abrir: function () { n.postMessage(JSON.stringify({ type: 'recorder_open' })); }
    };

    // Chamado pelo app no editor: busca o vídeo gravado e o entrega à página como File,
    // no evento 'supertoken:video' ({ok:true, arquivo} ou {ok:false, erro})
    window.__stkImportApkVideo = function (name) {
        function avisar(detail) {
            window.dispatchEvent(new CustomEvent('supertoken:video', { detail: detail }));
        }
        return fetch('/__stk_apk_recorded_video.webm', { cache: 'no-store' })
            .then(function (r) {
                if (!r.ok) throw new Error('HTTP ' + r.status);
                var nome = name || decodeURIComponent(r.headers.get('X-Recording-Name') || '')
                    || 'gravacao.webm';
                return r.blob().then(function (blob) {
                    var arquivo = new File([blob], nome, { type: 'video/webm' });
                    avisar({ ok: true, arquivo: arquivo });
                    return arquivo;
                });
            })
            .catch(function (e) {
                avisar({ ok: false, erro: String((e && e.message) || e) });
            });
    };
})();
