package com.bugsnag;

import java.lang.Thread.UncaughtExceptionHandler;

final class ExceptionHandler implements UncaughtExceptionHandler {
    private UncaughtExceptionHandler originalHandler;
    private Client client;

    /**
     * Replaces the default handler but keeps the previous one, so crashes are still passed on
     * after reporting.
     */
    public static void install(Client client) {
        UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // unwrap an already installed handler so it is not chained twice
        if (originalHandler instanceof ExceptionHandler) {
            originalHandler = ((ExceptionHandler)originalHandler).originalHandler;
        }

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(originalHandler, client));
    }

    private ExceptionHandler(UncaughtExceptionHandler exceptionHandler, Client client) {
        this.originalHandler = exceptionHandler;
        this.client = client;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Reports first, because the original handler may end the process; when there is none,
        // the stack trace is printed as the runtime would do by default.
        this.client.autoNotify(throwable);
        if (this.originalHandler != null) {
            this.originalHandler.uncaughtException(thread, throwable);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }
}
