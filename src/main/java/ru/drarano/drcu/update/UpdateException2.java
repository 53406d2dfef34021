/*
 * Checked exception for update failures, carrying a message shown to the user and, optionally, the
 * underlying cause.
 */
package ru.drarano.drcu.update;

import ru.drarano.drcu.update2.UpdateInfo;

public class UpdateException2 extends Exception {
    public UpdateException2(String message, UpdateInfo ui) {
        super(message);
    }

    public UpdateException2(String message, UpdateInfo ui, Throwable e) {
        super(message, e);
    }
}
