package ru.drarano.drcu.device;

public interface ConfigListener {
    /**
     * Decides whether the listener handles the given config value.
     */
    boolean accepts(int configValue);

    void onEvent(String eventType, String data);
}
