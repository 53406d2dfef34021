/*
 * Splits a decoded reply at NUL characters into a status code and an optional payload. For
 * example, "20", NUL, "data" gives code "20" and payload "data". Only code "20" counts as success,
 * and the payload stays null when there is no second field.
 */
package ru.drarano.drcu.router.somovd3;

public class SomovResponse {
    private final String code;
    private String payload;

    public SomovResponse(String response) {
        String[] tokens = response.split("\0");
        code = tokens[0];
        if (tokens.length > 1) {
            payload = tokens[1];
        }
    }

    public String getCode() {
        return code;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isSuccess() {
        return "20".equals(code);
    }
}
