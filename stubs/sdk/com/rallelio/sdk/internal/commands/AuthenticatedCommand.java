/*
 * Stand-in for the Button SDK's authenticated command base (not served): a server call made with the
 * stored session, whose result or failure goes to the receiver.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;

public abstract class AuthenticatedCommand<T> {
    private final ButtonApi buttonApi;
    private final Storage storage;
    private final FailableReceiver<T> receiver;

    protected AuthenticatedCommand(ButtonApi buttonApi, Storage storage, FailableReceiver<T> receiver) {
        this.buttonApi = buttonApi;
        this.storage = storage;
        this.receiver = receiver;
    }

    public abstract T execute() throws Exception;

    /** Commands with the same key do the same kind of work. */
    public abstract String key();

    /** The base holds only collaborators, no values of its own: commands of one class are equal here. */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
