/*
 * Builds a request as text fields joined by NUL characters, always starting with the digit 3, then
 * turns it into bytes for SomovClient. Each static factory makes a fresh builder and appends the
 * fields of one request kind. Numbers go in as decimal text, so appendByte((byte) 0x01) adds the
 * character "1", not a raw byte. For example, parameterRequest(4, "abc") yields "3", NUL, "2",
 * NUL, "4.1", NUL, "abc".
 */
package ru.drarano.drcu.router.somovd3;

public class CommandBuilder {
    private final StringBuilder buffer = new StringBuilder();

    private CommandBuilder() {
        buffer.append(3);
    }

    private void appendString(String str) {
        buffer.append((char) 0x00);
        buffer.append(str);
    }

    private void appendInt(int what) {
        buffer.append((char) 0x00);
        buffer.append(what);
    }

    private void appendVersion(int major, int minor) {
        buffer.append((char) 0x00);
        buffer.append(major);
        buffer.append('.');
        buffer.append(minor);
    }

    private void appendByte(byte what) {
        buffer.append((char) 0x00);
        buffer.append(what);
    }

    private void appendDash() {
        buffer.append((char) 0x00);
        buffer.append('-');
    }

    /**
     * For example, settingsRequest(7) yields "3", NUL, "7", NUL, "-".
     */
    public static CommandBuilder settingsRequest(int what) {
        CommandBuilder builder = new CommandBuilder();
        builder.appendInt(what);
        builder.appendDash();
        return builder;
    }

    public static CommandBuilder modeRequest(int what) {
        CommandBuilder builder = new CommandBuilder();
        builder.appendByte((byte) 0x01);
        builder.appendInt(what);
        return builder;
    }

    public static CommandBuilder parameterRequest(int wanField, String value) {
        CommandBuilder builder = new CommandBuilder();
        builder.appendByte((byte) 0x02);
        final int minor = 1;
        builder.appendVersion(wanField, minor);
        builder.appendString(value);
        return builder;
    }

    /**
     * Uses the platform default charset, so any non-ASCII characters in a value are encoded by
     * that setting.
     */
    public byte[] toBytes() {
        return buffer.toString().getBytes();
    }
}
