/*
 * Answers an HTTP Digest challenge: buildAuthorization parses nonce, realm and qop from the
 * server's challenge header, hashes the credentials and the method with the URI through
 * FileUtils.hash, and formats the Authorization value. When a qop is present it also adds a random
 * client nonce and a nonce count. The count comes from a static counter that all calls share and
 * that rises on every call. Any failure along the way yields an empty string instead of an
 * exception.
 */
package ru.drarano.drcu;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class DigestAuthHeaders {
    private static final String TAG = AppLog.prefixTag("DigestHelper");
    /**
     * Starts at 0 and is pre-incremented, so the first header carries nc=00000001 and the next
     * 00000002.
     */
    private static int requestCounter = 0;

    public DigestAuthHeaders(String path) {

    }
    private static String hashHa1(String login, String realm, String password) {
        return FileUtils.hash(String.format("%s:%s:%s", login, realm, password));
    }

    private static String hashPair(String arg1, String arg2) {
        return FileUtils.hash(String.format("%s:%s", arg1, arg2));
    }

    /**
     * Builds 16 characters drawn from the 62 letters and digits. nextDouble stays below 1, so the
     * index stays within 0..61.
     */
    private static String generateCnonce() {
        final int cnonceLength = 16;
        String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(cnonceLength);
        Random random = new Random();
        for (int i = 0; i < cnonceLength; i++) {
            int index = (int) (random.nextDouble() * symbols.length());
            sb.append(symbols.charAt(index));
        }
        return sb.toString();
    }

    private static class DigestChallenge {
        private final String nonce;
        private final String qop;
        private final String realm;

        public DigestChallenge(String header) {
            nonce = extractParam(header, "nonce");
            String qops = extractParam(header, "qop");
            // Only "auth" is answered; it is chosen when the offered list holds it
            qop = qops != null && Arrays.asList(qops.split(" *, *")).contains("auth") ? "auth" : qops;
            realm = extractParam(header, "realm");
        }

        /**
         * Takes the first occurrence of paramName anywhere in the header and assumes the form
         * name="value": it skips the name plus the two characters =" and reads up to the next
         * quote. E.g. realm="dev" yields dev, and a missing name yields null.
         */
        private String extractParam(String header, String paramName) {
            int pos = header.indexOf(paramName);
            if (pos < 0) {
                return null;
            }
            pos += paramName.length() + 2;
            // A missing closing quote makes indexOf return -1, so substring throws, and
            // buildAuthorization turns that into an empty header.
            return header.substring(pos, header.indexOf("\"", pos));
        }

        public String getNonce() {
            return nonce;
        }

        public String getQop() {
            return qop;
        }

        public String getRealm() {
            return realm;
        }
    }


    public static String buildAuthorization(String header, String login, String password, String uri, String httpMethod) {
        String digestHeader;
        try {
            DigestChallenge challenge = new DigestChallenge(header);

            // ha1 hashes login:realm:password and ha2 hashes method:uri; e.g. GET with /status
            // gives ha2 = hash of GET:/status.
            String ha1 = hashHa1(login, challenge.getRealm(), password);
            String ha2 = hashPair(httpMethod, uri);
            String cnonce = generateCnonce();
            // The count is written as eight lowercase hex digits, so the 26th call gives 0000001a.
            String nc = String.format(Locale.ENGLISH, "%08x", ++requestCounter);

            String response = computeResponse(ha1, challenge, nc, cnonce, ha2);

            digestHeader = formatHeader(login, challenge, uri, response, nc, cnonce);
        } catch (Exception e) {
            AppLog.logError(TAG, "Generate RequestHeader Error");
            digestHeader = "";
        }
        return digestHeader;
    }

    private static String formatHeader(String login, DigestChallenge challenge, String uri, String response, String nc, String cnonce) {
        if (challenge.getQop() == null) { // a challenge without qop takes no qop, nc or cnonce
            return String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"",
                    login, challenge.getRealm(), challenge.getNonce(), uri, response);
        }
        return String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\", qop=%s, nc=%s, cnonce=\"%s\"",
                login, challenge.getRealm(), challenge.getNonce(), uri, response, challenge.getQop(), nc, cnonce);
    }

    /**
     * With a qop the hashed string is ha1:nonce:nc:cnonce:qop:ha2. Without one it shrinks to
     * ha1:nonce:ha2, which matches the shorter header from formatHeader.
     */
    private static String computeResponse(String ha1, DigestChallenge challenge, String nc, String cnonce, String ha2) {
        if (challenge.getQop() == null) {
            return FileUtils.hash(String.format("%s:%s:%s", ha1, challenge.getNonce(), ha2));
        }
        return FileUtils.hash(
                String.format("%s:%s:%s:%s:%s:%s", ha1,challenge.getNonce(), nc, cnonce, challenge.getQop(), ha2)
        );
    }
}
