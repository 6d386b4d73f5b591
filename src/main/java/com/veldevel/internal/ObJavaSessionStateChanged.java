package com.veldevel.internal;

/**
 * Checked exception that carries only a message and no cause.
 */
public final class ObJavaSessionStateChanged extends Exception {
    public ObJavaSessionStateChanged(String message) {
        super(message);
    }
}
