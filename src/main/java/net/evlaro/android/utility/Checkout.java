package net.evlaro.android.utility;

import net.evlaro.android.model.Thread;

import java.io.Serializable;

/** The checkout a web screen is in: the deal thread being bought. */
public class Checkout implements Serializable {
    private final Thread thread;

    public Checkout(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }
}
