/*
 * Talks to the device over a TCP socket on port 9999, with one short connection per request. Each
 * public request method calls authorize, which opens the socket, sends a fixed-size login packet
 * in clear and expects a six-character reply starting with "OK". sendCommand then XOR-masks the
 * command built by CommandBuilder, appends an end marker, reads the masked reply into a
 * SomovResponse and closes the socket. The socket, its streams and the masking key are fields set
 * by authorize and used by sendCommand, so they hold only the connection of the request in
 * progress.
 */
package ru.drarano.drcu.router.somovd3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import ru.drarano.drcu.AppLog;

public class SomovClient {
    private final String host;
    private String key;
    private Socket socket;
    private OutputStream out;
    private InputStream in;

    static {
        AppLog.prefixTag("ClientSomov");
    }

    public SomovClient(String ip) {
        host = ip;
    }

    private byte[] buildAuthPacket(String login, String password) {
        // The packet is 5 + 32 + 32 = 69 bytes: the header, then the login, then the password,
        // each cut to 32 characters and padded with the zero bytes a new array starts with. Each
        // char is narrowed to its low byte, so characters above 0xFF lose their high bits.
        final byte[] header = new byte[]{(byte) 0xCA, (byte) 0xBA, (byte) 0xCA, (byte) 0xBA, 2};
        String encryptionKey = password;
        byte[] authArray = new byte[5 + 32 + 32];
        System.arraycopy(header, 0, authArray, 0, 5);
        for (int i = 0; i < Math.min(login.length(), 32); ++i) {
            authArray[5 + i] = (byte) login.charAt(i);
        }
        for (int i = 0; i < Math.min(encryptionKey.length(), 32); ++i) {
            authArray[5 + 32 + i] = (byte) encryptionKey.charAt(i);
        }
        return authArray;
    }

    private void openSocket() throws SomovException {
        try {
            socket = new Socket();
            // The connect gives up after 5 seconds; reads rely on readResponse's own polling limit
            // rather than a socket timeout.
            socket.connect(new InetSocketAddress(host, 9999), 5_000);
            socket.setKeepAlive(true);
            out = socket.getOutputStream();
            in = socket.getInputStream();
        } catch (IOException e) {
            throw new SomovException("Unable to create socket", e);
        }
    }

    private SomovResponse sendCommand(CommandBuilder commandBuilder) throws SomovException {
        byte[] send = commandBuilder.toBytes();
        // The whole command is masked starting from key offset 0; the "_E_N_D_" marker is written
        // unmasked after it.
        send = XorEncryptor.xorBytes(send, key, send.length, 0);
        String response = null;
        try {
            out.write(send);
            out.write("_E_N_D_".getBytes());
            //need to flush because stream is buffered
            out.flush();
            // The finally block closes the socket whether the exchange succeeds or fails, so every
            // command needs a new authorize first.
            response = readResponse(true);
            return new SomovResponse(response);
        } catch (IOException e) {
            throw new SomovException("Exception during write", e);
        } finally {
            closeSocket();
        }
    }

    private String readResponse(boolean decode) throws SomovException {
        byte[] buffer = new byte[2048];
        try {
            StringBuilder response = new StringBuilder();
            int timeoutCounter = 0;
            // Polls every 50 ms and gives up after more than 200 empty polls, about 10 seconds.
            while (in.available() == 0) {
                Thread.sleep(50);
                timeoutCounter += 1;
                if (timeoutCounter > 200)
                    throw new SomovException("Read timeout");
            }
            int available = in.available(), offset = 0;
            while (available > 0) {
                int read = in.read(buffer, 0, buffer.length);
                response.append(decode ?
                        new String(XorEncryptor.xorBytes(buffer, key, read, offset))
                        : new String(buffer, 0, read));
                available = in.available();
                // When no bytes are left, it waits 75 ms once more so a reply arriving in several
                // pieces is not cut short; the loop ends only when the stream is still empty after
                // that pause.
                if (available <= 0) {
                    Thread.sleep(75);
                    available = in.available();
                }
                // Carries the key position into the next chunk, so unmasking continues across
                // chunks as one stream. After a 30-byte chunk, the next one starts at key index 30
                // % 19 = 11.
                offset = (offset + read) % 19;
            }
            return response.toString();
        } catch (IOException e) {
            throw new SomovException("Exception during read", e);
        } catch (InterruptedException e) {
            throw new SomovException("Exception during sleep", e);
        }
    }

    public boolean authorize(String login, String encryptionKey) throws SomovException {
        boolean ok = false;
        try {
            openSocket();
            // The key is stored before the exchange, so the later sendCommand and readResponse
            // calls can use it.
            this.key = encryptionKey;
            final byte[] authArray = buildAuthPacket(login, encryptionKey);
            out.write(authArray);
            out.flush(); //need to flush because stream is buffered
            String response = readResponse(false);
            // Assigning ok inside the return lets the finally block see the outcome. A reply of
            // any other length, even one starting with "OK", counts as refused.
            return ok = response.length() == 6 && response.startsWith("OK");
        } catch (IOException e) {
            throw new SomovException("Exception during authorization", e);
        } finally {
            if (!ok) closeSocket(); // a refused or failed login keeps no socket open
        }
    }

    /**
     * A refused login becomes an exception here, so callers never see false; requestStatus and
     * setParameter follow the same pattern.
     */
    public SomovResponse requestSettings(String login, String password, int what) throws SomovException {
        if (!authorize(login, password))
            throw new SomovException("Wrong username/password");
        return sendCommand(CommandBuilder.settingsRequest(what));
    }

    public void closeSocket() throws SomovException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new SomovException("Exception while closing socket", e);
        }
    }

    public SomovResponse requestStatus(String login, String password, int mod) throws SomovException {
        if (!authorize(login, password))
            throw new SomovException("Wrong username/password");
        return sendCommand(CommandBuilder.modeRequest(mod));
    }

    public SomovResponse setParameter(String login, String password, int param, String value) throws SomovException {
        if (!authorize(login, password))
            throw new SomovException("Wrong username/password");
        return sendCommand(CommandBuilder.parameterRequest(param, value));
    }
}
