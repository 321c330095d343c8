package app.mail.exchange;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * A factory that creates {@link NTLMScheme} instances
 */
final class NtlmSchemeFactory implements AuthSchemeFactory {
    /**
     * A new scheme and engine per call, so no NTLM handshake state is shared.
     */
    public AuthScheme newInstance(HttpParams params) {
        // uses httpclient's NTLM engine
        return new NTLMScheme();
    }
}
