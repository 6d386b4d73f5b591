/*
 * Pairs a UDF class loader with a scope byte, SCOPE_STATEMENT (0) or SCOPE_SESSION (1); both
 * fields are final once built.
 */
package com.veldevel.internal.sandbox;

import com.veldevel.internal.ObJavaUDFClassLoader;

/**
 * loaderCache 的值：classloader 及其作用域
 */
public final class LoaderEntry {
    public static final byte SCOPE_STATEMENT = 0;
    public static final byte SCOPE_SESSION   = 1;

    public final ObJavaUDFClassLoader loader;
    public final byte scope;

    public LoaderEntry(ObJavaUDFClassLoader loader, byte scope) {
        this.loader = loader;
        this.scope  = scope;
    }
}
