/* Stand-in for the Button SDK's storage (not served): the SDK's saved session state, handed to commands. */
package com.rallelio.sdk.internal.core;

public class Storage {
}
