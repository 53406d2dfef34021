/*
 * Masks bytes by XOR with a fixed 19-byte key, walking the key from the given offset and wrapping
 * back to index 0 after index 18; applying it again with the same offset restores the input.
 * amount must not exceed data.length, and offset must lie between 0 and 18. For example, offset 18
 * uses key index 18 for the first byte and index 0 for the second.
 */
package ru.drarano.drcu.router.somovd3;

import ru.drarano.drcu.AppLog;

public class XorEncryptor {
    private static final byte[] xorKey = new byte[]
            {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '0', '1', '9'};

    static {
        AppLog.prefixTag("Encryptor");
    }

    private static byte xorByte(byte b, int offset) {
        return (byte) ((int) b ^ (int) xorKey[offset]);
    }

    public static byte[] xorBytes(byte[] data, String secret, int amount, int offset) {
        byte[] xored = new byte[amount];
        for (int i = 0; i < amount; ++i) {
            xored[i] = xorByte(data[i], offset);
            if (offset < xorKey.length - 1) {
                ++offset;
            } else offset = 0;
        }
        return xored;
    }
}
