/*
 * Wraps InputStreamRequestBody in a multipart form body and checks that the length the body
 * declares is either -1 (unknown) or exactly the number of bytes it writes. A declared length
 * shorter than the data sent would break the request framing.
 */
package ru.drarano.drcu;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okio.Buffer;

import org.junit.Test;

public class ConnectionHelperTest {

    /** The web interface's file upload body, as it is built there, from a stream that arrives in parts. */
    @Test
    public void declaresNoShorterLengthThanTheUploadSends() throws Exception {
        // SequenceInputStream.available() reports only the current part, here 100 of the 1000
        // bytes, so a length taken from available() would be too short.
        SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new ByteArrayInputStream(new byte[900]));
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "abc",
                new ConnectionHelper.InputStreamRequestBody(MediaType.get("application/gzip"), parts)).build();
        long declared = body.contentLength();
        Buffer sent = new Buffer();
        body.writeTo(sent);
        // More than 1000 because the multipart boundaries and part headers are added to the 1000
        // data bytes.
        assertTrue(sent.size() > 1000);
        assertTrue(declared + " of " + sent.size(), declared == -1 || declared == sent.size());
    }
}
