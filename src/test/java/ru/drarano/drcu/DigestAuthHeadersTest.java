/*
 * Checks DigestAuthHeaders.buildAuthorization against the RFC 2617 digest rules, along with
 * FileUtils' MD5 helpers. The cnonce and nc are chosen by the code under test, so the tests parse
 * them back out of the header and recompute the expected response with the local md5. The last
 * test checks that FileUtils.md5Matches compares a file's sum without regard to case and returns
 * false for a missing file.
 */
package ru.drarano.drcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DigestAuthHeadersTest {

    /**
     * BigInteger(1, …) keeps the digest positive and %032x pads with leading zeros, so a digest
     * starting with byte 0x0a still prints 32 lowercase hex characters.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * A missing parameter fails the test with the whole header as the message; otherwise the first
     * capture group is returned.
     */
    private static String param(String header, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(header);
        assertTrue(header, matcher.find());
        return matcher.group(1);
    }

    /** The example of RFC 2617 section 3.5, with the cnonce and nc the header chose. */
    @Test
    public void buildsTheDigestResponseOfTheChallenge() throws Exception {
        String challenge = "Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", qop=\"auth\"";
        String header = DigestAuthHeaders.buildAuthorization(challenge, "Mufasa", "Circle Of Life", "/dir/index.html", "GET");

        assertTrue(header, header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\""));
        String cnonce = param(header, "cnonce=\"([^\"]+)\"");
        String nc = param(header, "nc=([0-9a-f]{8})");
        String expected = md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:"
                + nc + ":" + cnonce + ":auth:" + md5("GET:/dir/index.html"));
        assertEquals(expected, param(header, "response=\"([0-9a-f]{32})\""));
        // Ties FileUtils.hash to the same lowercase hex MD5 that the digest uses for HA1.
        assertEquals("939e7578ed9e3c518a452acee763bce9", FileUtils.hash("Mufasa:testrealm@host.com:Circle Of Life"));
    }

    /** RFC 2617: one qop of those offered, nc in hex from 00000001, and the old form without qop. */
    @Test
    public void choosesAuthOfTheOfferedQopsCountsInHexAndAnswersAChallengeWithoutQop() throws Exception {
        // Both auth and auth-int are offered; the header must choose auth.
        String challenge = "Digest realm=\"R\", nonce=\"N\", qop=\"auth,auth-int\"";
        long previous = -1;
        // Twelve calls push nc past 9 (0000000a onward if it starts at 1), so formatting it in
        // decimal would break the consecutive check once it is parsed as hex.
        for (int i = 0; i < 12; i++) {
            String header = DigestAuthHeaders.buildAuthorization(challenge, "u", "p", "/", "GET");
            assertTrue(header, header.contains(", qop=auth, "));
            long nc = Long.parseLong(param(header, "nc=([0-9a-f]{8})"), 16);
            // The first nc may be any value of at least 1, since earlier calls may already have
            // advanced the counter; after that, each call must add exactly 1.
            assertTrue(header, nc >= 1 && (previous < 0 || nc == previous + 1));
            previous = nc;
            assertEquals(md5(md5("u:R:p") + ":N:" + param(header, "nc=([0-9a-f]{8})") + ":"
                    + param(header, "cnonce=\"([^\"]+)\"") + ":auth:" + md5("GET:/")), param(header, "response=\"([0-9a-f]{32})\""));
        }

        // With no qop in the challenge, the header must use the old form: no qop, nc or cnonce,
        // and response = MD5(HA1:nonce:HA2). The whole header is compared exactly.
        String header = DigestAuthHeaders.buildAuthorization("Digest realm=\"R\", nonce=\"N\"", "u", "p", "/", "GET");
        assertEquals("Digest username=\"u\", realm=\"R\", nonce=\"N\", uri=\"/\", response=\""
                + md5(md5("u:R:p") + ":N:" + md5("GET:/")) + "\"", header);
    }

    @Test
    public void checksADownloadedFileByItsMd5() throws Exception {
        File file = File.createTempFile("update", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "firmware".getBytes(StandardCharsets.UTF_8));
        String sum = md5("firmware");

        assertTrue(FileUtils.md5Matches(sum, file));
        // The uppercase expected sum must match too, so the comparison ignores case.
        assertTrue(FileUtils.md5Matches(sum.toUpperCase(), file));
        assertEquals(false, FileUtils.md5Matches(md5("other"), file));
        // A file that does not exist gives false rather than an exception.
        assertEquals(false, FileUtils.md5Matches(sum, new File(file.getPath() + ".missing")));
    }
}
