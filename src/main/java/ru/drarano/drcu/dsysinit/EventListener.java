package ru.drarano.drcu.dsysinit;

/**
 * The login tokens of a DSYSINIT session; the access timeout is in seconds.
 */
public class EventListener {

    private final String accessToken;
    private final String refreshToken;
    private final int accessTimeout;

    public EventListener(String accessToken, String refreshToken, int accessTimeout) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTimeout = accessTimeout;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The value is in seconds; for example, 300 means 300000 ms for a millisecond timer.
     */
    public int getAccessTimeout() {
        return accessTimeout;
    }
}
