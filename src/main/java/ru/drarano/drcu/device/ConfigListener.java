package ru.drarano.drcu.device;

public interface ConfigListener {
    /**
     * Asks the router to start its firmware update, allowing it timeout seconds to answer; true
     * when it has started.
     */
    boolean startUpdate(int timeout);

    void setCredentials(String username, String password);
}
