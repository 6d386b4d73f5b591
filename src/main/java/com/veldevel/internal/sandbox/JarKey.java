/*
 * Immutable key made of session, UDF and context ids. equals compares all three longs and hashCode
 * mixes the same three, so keys with equal ids hash alike in map lookups; toString prints the ids
 * for logs.
 */
package com.veldevel.internal.sandbox;

import java.util.Objects;

/**
 * loaderCache 的键：会话 + UDF + 上下文
 */
public final class JarKey {
    public final long sessionId;
    public final long udfId;
    public final long ctxId;

    public JarKey(long sessionId, long udfId, long ctxId) {
        this.sessionId = sessionId;
        this.udfId     = udfId;
        this.ctxId     = ctxId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JarKey)) return false;
        JarKey k = (JarKey) o;
        return sessionId == k.sessionId && udfId == k.udfId && ctxId == k.ctxId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, udfId, ctxId);
    }

    @Override
    public String toString() {
        return "JarKey{sid=" + sessionId + ", udfId=" + udfId + ", ctxId=" + ctxId + "}";
    }
}
