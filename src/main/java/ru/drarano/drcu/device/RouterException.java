/*
 * Abstract router failure exception that can render itself as a localized message.
 */
package ru.drarano.drcu.device;

import android.content.Context;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.R;

public abstract class RouterException extends Exception {
    public RouterException(String s) {
        super(s);
    }

    public RouterException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public String getErrorMessage(Context context) {
        AppLog.logError("IRouterException", this.toString() + " " + this.getMessage());

        // Only a message equal to "connection error", ignoring case, gets the connection error
        // text; every other message gets the internal error text.
        if (this.getMessage().equalsIgnoreCase("connection error")) {
            return context.getString(R.string.connection_error);
        } else {
            return context.getString(R.string.internal_error);
        }
    }

}
