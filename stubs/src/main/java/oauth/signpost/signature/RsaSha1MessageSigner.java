// Stand-in for the RSA-SHA1 OAuth 1.0a signer that signpost-core does not ship (oauth.signpost.signature.RsaSha1MessageSigner):
// signs signpost's signature base string with the JDK's SHA1withRSA and the given private key.
package oauth.signpost.signature;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;

public class RsaSha1MessageSigner extends OAuthMessageSigner {
    private static final long serialVersionUID = 1L;

    private final transient PrivateKey privateKey;

    public RsaSha1MessageSigner(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String getSignatureMethod() {
        return "RSA-SHA1";
    }

    @Override
    public String sign(HttpRequest request, HttpParameters requestParams) throws OAuthMessageSignerException {
        try {
            String baseString = new SignatureBaseString(request, requestParams).generate();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(privateKey);
            signer.update(baseString.getBytes(StandardCharsets.UTF_8));
            return base64Encode(signer.sign());
        } catch (OAuthMessageSignerException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuthMessageSignerException(e);
        }
    }
}
