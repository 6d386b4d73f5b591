package com.veldevel.internal;

/**
 * Class loaders implement this so security checks can map a stack frame to its session.
 */
public interface ObISession {
    long getSessionId();
}
