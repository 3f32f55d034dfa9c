/*
 * Carries the outcome of one handshake: either success or a ConnectionException, plus whatever
 * certificate chain was captured, which may be null. The nested Builder allows only a consistent
 * pair of outcome and exception, since each of its outcome setters overwrites the other. toJson
 * turns the outcome and the chain into the JSON form, with getCertificateChainAsJson rendering
 * each certificate.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.calvodex.servicedesk.connection.ConnectionException;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class HandshakeResponse {
    private final X509Certificate[] certificateChain; // all certificates in chain
    private final ConnectionException exception; // exception that occurred during handshake
    private final boolean isSuccess; // whether the handshake was successful or not

    private HandshakeResponse(Builder builder) {
        this.certificateChain = builder.certificateChain;
        this.exception = builder.exception;
        this.isSuccess = builder.isSuccess;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Returns null when no chain was captured; otherwise it returns one JSON object per
     * certificate, in the same order as the array.
     */
    public JSONArray getCertificateChainAsJson() {
        JSONArray jsonArray;
        jsonArray = null;
        if(certificateChain != null) {
            jsonArray = new JSONArray();
            for(X509Certificate cert : certificateChain) {
                JSONObject certJson = new JSONObject();
                certJson.put("subject", cert.getSubjectDN().getName());
                certJson.put("issuer", cert.getIssuerDN().getName());
                certJson.put("serial_number", cert.getSerialNumber().toString());
                certJson.put("not_before", cert.getNotBefore().toString());
                certJson.put("not_after", cert.getNotAfter().toString());
                certJson.put("signature_algorithm", cert.getSigAlgName());
                certJson.put("public_key_algorithm", cert.getPublicKey().getAlgorithm());
                try {
                    // Any exception while reading the alternative names, such as a parsing
                    // failure, falls back to an empty array, so one bad extension never drops the
                    // whole certificate.
                    certJson.put("subject_alternative_names", new JSONArray(cert.getSubjectAlternativeNames()));
                } catch (Exception e) {
                    certJson.put("subject_alternative_names", new JSONArray());
                }
                // Add certificate SHA-256 fingerprint
                try {
                    // The fingerprint is SHA-256 over the DER encoding, written as lowercase hex;
                    // if encoding or hashing fails, the field is the empty string.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(cert.getEncoded());
                    certJson.put("certificate_SHA256_fingerprint", Hex.encodeHexString(digest));
                } catch (Exception e) {
                    certJson.put("certificate_SHA256_fingerprint", "");
                }
                jsonArray.put(certJson);
            }
        }
        return jsonArray;
    }

    public ConnectionException getException() {
        return exception;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("status", isSuccess ? "success" : "failed");
        if(!isSuccess) {
            // A PKIX failure is labelled "warning" and any other code "error". This dereferences
            // exception, which build() guarantees to be non-null whenever isSuccess is false.
            json.put("type", ConnectionException.Code.PKIX_FAILED.equals(exception.getErrorCode()) ? "warning" : "error");
            json.put("code", exception.getErrorCode().getValue());
            json.put("code_name", exception.getErrorCode().name());
        }
        // The chain is included for both outcomes; when it is null the key is absent, because
        // JSONObject.put with a null value removes the key.
        json.put("certificate_chain", getCertificateChainAsJson());
        return json;
    }

    public static class Builder {
        private X509Certificate[] certificateChain;
        private ConnectionException exception;
        private boolean isSuccess;

        public Builder() {
        }

        public Builder setCertificateChain(X509Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public Builder setException(ConnectionException exception) {
            this.exception = exception;
            // Success is derived from the exception, so passing null here marks the result
            // successful.
            this.isSuccess = exception == null;
            return this;
        }

        public Builder setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
            // Clears any earlier exception, so calling setSuccess(false) leaves the builder in a
            // state that build() rejects.
            this.exception = null;
            return this;
        }

        public HandshakeResponse build() {
            // Rejects a state where outcome and exception disagree; for example, a fresh Builder
            // with no setter called has isSuccess false and no exception, and it throws here.
            if(exception == null && !isSuccess || exception != null && isSuccess) {
                throw new IllegalStateException("Either exception should be set or isSuccess should be true");
            }
            return new HandshakeResponse(this);
        }
    }
}
