/*
 * Installs a process-wide handler for uncaught exceptions that logs the throwable through SLF4J
 * and then passes it to whatever default handler was set before. install checks the current
 * handler's type, so repeated calls never chain the reporter behind itself or log a crash twice.
 */
package ru.drarano.drcu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashReporter(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static void install() {
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previousHandler instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(previousHandler));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // write to log
        Logger logger = LoggerFactory.getLogger("Uncaught exception");
        logger.error("Uncaught exception: ", throwable);
        // call previous handler; a plain JVM host (Robolectric) has none
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}
