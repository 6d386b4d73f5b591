/*
 * Loads user classes for one sandbox session by asking the owning worker over the session's
 * channel. findClass sends a FETCH_CLASS_REQ with the session id and any remembered jar id. It
 * then reads the reply, unpacks a full jar into jarClassCache or reuses a jar already cached
 * there, and defines the class from the cached bytes. loadClass adds a staleness check: each
 * request for a class this loader already defined sends CHECK_OBSOLETE_REQ with the recorded class
 * id, and any failed exchange counts as stale. Both exchanges write one frame and take the next
 * frame read from the same channel as the reply, so nothing else may read that channel in between.
 */
package com.veldevel.internal.sandbox;

import com.veldevel.internal.ObISession;
import com.veldevel.internal.ObJavaSessionStateChanged;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * 沙箱内部的 per-session ClassLoader，会加载通过 FETCH_CLASS_REQ 拉取的 class 字节码。
 * 它能够缓存通过 jar 加载的类, 但是不能够缓存单个类.
 *
 * <p>沙箱使用 per-session ClassLoader：
 * - parent = 加载本类的类加载器，用户类全部通过 FETCH_CLASS_REQ 从 owning worker 拉取
 * - loadedClassId 记录每个已加载类的 class_id，用于 CHECK_OBSOLETE 对比
 */
final class ObSandboxSessionClassLoader extends ClassLoader implements ObISession {

    // FETCH_CLASS_REQ 响应 kind 标志
    private static final byte FETCH_CLASS_FULL_JAR = 1;        // 首次加载，返回完整 jar bytes
    /**
     * With this kind the reply carries no jar bytes, and the class must already sit in
     * jarClassCache under the returned jar id.
     */
    private static final byte FETCH_CLASS_JAR_CACHED = 2;      // jar 已缓存，不返回 jar bytes
    private static final byte FETCH_CLASS_NOT_FOUND = 3;       // 类不存在

    // FETCH_CLASS_REQ 请求 payload 头部长度
    private static final int FETCH_CLASS_REQ_HEADER_LEN = 16;  // session_id(8) + jar_id_hint(8)
    // FETCH_CLASS_RESP 最小头部长度
    private static final int FETCH_CLASS_RESP_HEADER_LEN = 17; // class_id(8) + jar_id(8) + kind(1)

    // jar_id_hint = 0 表示未知
    private static final long NO_JAR_HINT = 0L;

    /**
     * Written as the first 8 bytes of every FETCH_CLASS_REQ and CHECK_OBSOLETE_REQ payload.
     */
    private final long sessionId;
    /**
     * The channel and request id are fetched from this state on every request rather than stored
     * here, so each request uses whatever values the state holds at that moment.
     */
    private final ObSandboxOraSessionState sessionState;  // 用于获取 channelIO 和 reqId

    // 记录每个类名 → class_id，用于 CHECK_OBSOLETE 对比
    private final HashMap<String, Long> loadedClassId = new HashMap<>();

    // jar cache
    private final HashMap<Long, HashMap<String, byte[]>> jarClassCache = new HashMap<>();

    // 记录每个 class_path → jar_id
    private final HashMap<String, Long> jarHint = new HashMap<>();

    /**
     * The loader is bound to one session id and its state for its whole life.
     */
    ObSandboxSessionClassLoader(long sessionId, ObSandboxOraSessionState sessionState) {
        // parent 为加载本类的类加载器，用于加载 java.lang.Object 等基础类
        super(ObSandboxSessionClassLoader.class.getClassLoader());
        this.sessionId = sessionId;
        this.sessionState = sessionState;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 判断类名是否属于 Java / OracleUDF 内部包（委托给父 CL，不通过 DCL 加载）。
     */
    private boolean isInternalClass(String name) {
        // Names matching these prefixes never reach the worker; loadClass sends them straight to
        // the parent, and parseAndCacheJar likewise skips jar entries under oracle/.
        return name.startsWith("java.")
            || name.startsWith("javax.")
            || name.startsWith("sun.")
            || name.startsWith("jdk.")
            || name.startsWith("com.veldevel.internal.")
            || name.startsWith("oracle.");
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // The slash form is what goes on the wire and is the key of jarHint and jarClassCache;
        // every dot is replaced, so "a.b.C" becomes "a/b/C".
        String slashName = name.replace(".", "/");
        SandboxChannelIO ch = sessionState.getChannelIO();
        int reqId = sessionState.getReqId();
        try {
            // 构造 FETCH_CLASS_REQ 帧: [session_id(8)][jar_id_hint(8)][class_slash_name...]
            Long hint = jarHint.get(slashName);
            // A class seen in an earlier full jar carries that jar's id as a hint; an unseen class
            // sends 0.
            long hintJarId = (hint != null ? hint.longValue() : NO_JAR_HINT);
            byte[] nameBytes = slashName.getBytes("UTF-8");
            // The payload is the 16-byte header followed by the unterminated UTF-8 name; for "a/B"
            // that is 16 + 3 = 19 bytes.
            byte[] payload = new byte[FETCH_CLASS_REQ_HEADER_LEN + nameBytes.length];
            ByteBuffer buf = ByteBuffer.wrap(payload);
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putLong(sessionId);
            buf.putLong(hintJarId);
            buf.put(nameBytes);

            // The request reuses the session's current reqId, and the reply is taken from the very
            // next frame read.
            ch.writeFrame(reqId, MsgType.FETCH_CLASS_REQ, payload);

            // 读取 FETCH_CLASS_RESP
            SandboxFrame resp = ch.readFrame();
            // readFrame returns null when it could not allocate the payload, and a reply under 17
            // bytes cannot hold class_id, jar_id and kind, so both count as not found.
            if (resp == null || resp.payload == null
                    || resp.payload.length < FETCH_CLASS_RESP_HEADER_LEN) {
                throw new ClassNotFoundException(name);
            }
            ByteBuffer respBuf = ByteBuffer.wrap(resp.payload);
            respBuf.order(ByteOrder.BIG_ENDIAN);
            long classId = respBuf.getLong();
            long jarId = respBuf.getLong();
            byte kind = respBuf.get();

            if (kind == FETCH_CLASS_NOT_FOUND) {
                throw new ClassNotFoundException(name);
            }

            // Everything after the 17-byte header is the jar; a 1017-byte payload yields a
            // 1000-byte jar.
            if (kind == FETCH_CLASS_FULL_JAR) {
                // 响应 payload 中包含完整 jar bytes: [class_id(8)][jar_id(8)][kind(1)][...jar_bytes...]
                byte[] jarBytes = new byte[resp.payload.length - FETCH_CLASS_RESP_HEADER_LEN];
                System.arraycopy(resp.payload, FETCH_CLASS_RESP_HEADER_LEN,
                                 jarBytes, 0, jarBytes.length);
                parseAndCacheJar(jarId, jarBytes);
            } else if (kind != FETCH_CLASS_JAR_CACHED) {
                throw new ClassNotFoundException(
                    "unknown FETCH_CLASS_RESP kind " + kind + " for class " + name);
            }

            // 从 jarClassCache 取 class bytes
            HashMap<String, byte[]> jarClasses = jarClassCache.get(jarId);
            byte[] classBytes = (jarClasses != null ? jarClasses.get(slashName) : null);
            if (classBytes == null) {
                throw new ClassNotFoundException("class " + name + " not found in jar " + jarId);
            }

            // 记录 class_id，供 CHECK_OBSOLETE 使用
            loadedClassId.put(name, classId);

            return defineClass(name, classBytes, 0, classBytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException("IO error loading class: " + name, e);
        }
    }

    /**
     * Order of checks: a class already defined here is revalidated with the worker, internal
     * packages go to the parent, and anything else goes to findClass with the parent as fallback.
     * Classes obtained from the parent have no recorded id, so they are never revalidated. Every
     * lookup of a worker-loaded class costs one round trip.
     */
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // 获取类加载锁，防止多线程下对同一个类的重复加载。
        synchronized (getClassLoadingLock(name)) {
            // 第一步：查找已加载的类
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                // 类已加载，检查字节码是否过期（CHECK_OBSOLETE）
                Long classId = loadedClassId.get(name);
                if (classId != null) {
                    String slashName = name.replace(".", "/");
                    boolean obsolete = checkObsolete(slashName, classId);
                    if (obsolete) {
                        // A stale class is reported as ClassNotFoundException whose cause is
                        // ObJavaSessionStateChanged, so callers can tell it apart from a plain
                        // missing class by the cause.
                        throw new ClassNotFoundException(name,
                            new ObJavaSessionStateChanged(
                                "class " + name + " has changed, Java session state cleared"));
                    }
                }
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            }

            // 第二步：处理 Java 内部包，强制 parent
            if (isInternalClass(name)) {
                // The parent's ClassNotFoundException is not caught here, so an unknown internal
                // name fails without asking the worker.
                return getParent().loadClass(name);
            }

            // 第三步：DCL 自查找
            try {
                // Any ClassNotFoundException from findClass, including an I/O failure on the
                // channel, falls through to super.loadClass, which consults the parent.
                c = findClass(name);
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            } catch (ClassNotFoundException e) {
                // DCL 找不到时 fallback 让 parent 尝试。
                return super.loadClass(name, resolve);
            }
        }
    }

    /**
     * 向 owning worker 发送 CHECK_OBSOLETE 请求，判断已加载的类字节码是否过期。
     *
     * @param slashName 类名（slash 格式）
     * @param classId   已加载的类 ID
     * @return true 表示过期（字节码已更新），false 表示仍有效
     */
    private boolean checkObsolete(String slashName, long classId) {
        // The request reuses the session's current channel and reqId, like findClass.
        SandboxChannelIO ch = sessionState.getChannelIO();
        int reqId = sessionState.getReqId();
        try {
            // 构造 payload: [session_id(8)][class_slash_name...][class_id(8)]
            byte[] nameBytes = slashName.getBytes("UTF-8");
            // Unlike FETCH_CLASS_REQ, the name sits between the two longs with no length field;
            // for "a/B" the payload is 8 + 3 + 8 = 19 bytes.
            byte[] payload = new byte[8 + nameBytes.length + 8];
            ByteBuffer buf = ByteBuffer.wrap(payload);
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putLong(sessionId);
            buf.put(nameBytes);
            buf.putLong(classId);
            ch.writeFrame(reqId, MsgType.CHECK_OBSOLETE_REQ, payload);
            SandboxFrame resp = ch.readFrame();
            // No reply or an empty payload counts as obsolete, which makes loadClass report the
            // session state as changed.
            if (resp == null || resp.payload == null || resp.payload.length < 1) {
                // 连接断开或响应异常，保守返回 obsolete=true 触发 session 失效
                return true;
            }
            // payload[0] = obsolete (0=false, 1=true)
            return resp.payload[0] != 0;
        } catch (IOException e) {
            // An I/O failure also counts as obsolete.
            return true; // 连接异常，保守返回 obsolete=true
        }
    }

    /**
     * 解析 jar bytes 并缓存所有 class 条目（供后续 findClass 从中取 bytes 用）。
     */
    private void parseAndCacheJar(long jarId, byte[] jarBytes) throws IOException {
        // Reuses the map for a jar id seen before, so a resent jar with the same id overwrites
        // entries with equal names and keeps the others.
        HashMap<String, byte[]> jarClasses = jarClassCache.get(jarId);
        if (jarClasses == null) {
            jarClasses = new HashMap<>();
            jarClassCache.put(jarId, jarClasses);
        }
        try (JarInputStream jis = new JarInputStream(
                new ByteArrayInputStream(jarBytes))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String entryName = entry.getName();
                // Only .class entries are kept, keyed by entry name without the suffix, so
                // "a/B.class" becomes "a/B".
                if (entryName.endsWith(".class")) {
                    String className = entryName.substring(0, entryName.length() - ".class".length());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // JarInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry's bytes.
                    while ((n = jis.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    // Entries under oracle/ are read but not cached and get no hint. A class found
                    // in a later jar takes that jar's id as its hint.
                    if (!className.startsWith("oracle/")) {
                        jarClasses.put(className, bos.toByteArray());
                        jarHint.put(className, jarId);
                    }
                }
            }
        }
    }
}
