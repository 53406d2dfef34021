package ru.drarano.drcu.device;

/**
 * Encryption state of an encrypted exchange, taken from the response headers
 * anweb-connection-hash (value) and anweb-response-tag (tag).
 * The cipher that uses them is not in the project, so encrypt and decrypt cannot do their work:
 * they throw. Devices that do not announce BR2_PACKAGE_ANWEB_ENCRYPT_EXCHANGE never reach them.
 */
public class ConnectionHash {
    /**
     * Both fields are set directly; encrypt, decrypt and decode never read them.
     */
    public String value;
    public String tag;

    public String encrypt(String source) {
        throw new UnsupportedOperationException("Exchange encryption is not supported");
    }

    public String decrypt(String source) {
        throw new UnsupportedOperationException("Exchange encryption is not supported");
    }

    /**
     * This only forwards to decrypt, so it throws the same way.
     */
    public String decode(String source) {
        return decrypt(source);
    }
}
