/*
 * Keeps the class files of a jar held in memory and defines them on demand, searching its own
 * entries before its parent. loadJar must run first to fill the entry map, which is keyed by path
 * inside the jar; findClass then defines each class once and caches it by dotted name. The loader
 * also carries a session id, which the UDF security manager reads from a stack frame's class
 * loader to pick the policy of the running call.
 */
package com.veldevel.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ObJavaUDFClassLoader extends ClassLoader implements ObISession {
    /**
     * Classes already defined here, keyed by dotted name, so each jar entry is defined at most
     * once.
     */
    private final Map<String, Class<?>> loadedClazz = new HashMap<>();
    /**
     * Raw bytes of each .class entry, keyed by its path in the jar, such as com/x/Foo.class.
     */
    private final Map<String, byte[]> jarEntries = new HashMap<>();
    /**
     * Zero outside a call; the executor sets it before running a UDF and resets it to zero
     * afterwards.
     */
    private long sessionId = 0;

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Accepts the slash or the dotted form: both com/x/Foo and com.x.Foo give the cache key
        // com.x.Foo and the entry com/x/Foo.class.
        String dotName = name.replace("/", ".");
        if (loadedClazz.containsKey(dotName)) {
            return loadedClazz.get(dotName);
        }
        String slashName = name.replace(".", "/") + ".class";
        if (jarEntries.containsKey(slashName)) {
            byte[] content = jarEntries.get(slashName);
            Class<?> clazz = defineClass(dotName, content, 0, content.length);
            loadedClazz.put(dotName, clazz);
            return clazz;
        }
        // Not in the jar: the base ClassLoader implementation throws ClassNotFoundException, which
        // loadClass catches.
        return super.findClass(name);
    }

    /**
     * Child-first: the jar is searched before the parent, so a jar class hides a parent class of
     * the same name, and normal delegation runs only when that search fails.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return super.loadClass(name, resolve);
        }
    }

    public void loadJar(byte[] jar) throws IOException {
        // Long.MAX_VALUE turns off every deadline check, so this branch only wraps a checked
        // exception that the signature requires.
        try {
            loadJar(jar, Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads every jar entry, keeping the full bytes of each entry ending in .class and reading and
     * discarding the rest. The deadline is in microseconds since the epoch and is checked around
     * each blocking read, so a slow decompression stops soon after it passes; entries read before
     * a timeout stay in the map.
     */
    public void loadJar(byte[] jar, long deadlineMicros) throws IOException, TimeoutException {
        try (JarInputStream jarStream = new JarInputStream(new ByteArrayInputStream(jar))) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                checkLoadJarDeadline(deadlineMicros);
                JarEntry curr = jarStream.getNextJarEntry();
                checkLoadJarDeadline(deadlineMicros);
                if (curr == null) {
                    break;
                }
                boolean classEntry = curr.getName().endsWith(".class");
                if (classEntry) {
                    // One buffer is reused for all class entries, so it must be cleared before
                    // each new one.
                    content.reset();
                }
                while (true) {
                    checkLoadJarDeadline(deadlineMicros);
                    int len = jarStream.read(buffer);
                    checkLoadJarDeadline(deadlineMicros);
                    if (len < 0) {
                        break;
                    }
                    // Entries that are not classes are still read to the end so that the stream
                    // moves on to the next entry.
                    if (classEntry && len > 0) {
                        content.write(buffer, 0, len);
                    }
                }
                if (classEntry) {
                    jarEntries.put(curr.getName(), content.toByteArray());
                }
            }
        }
        // A final check catches a deadline that passed while the stream was being closed.
        checkLoadJarDeadline(deadlineMicros);
    }

    private static void checkLoadJarDeadline(long deadlineMicros) throws TimeoutException {
        // Wall-clock milliseconds are scaled to microseconds to match the deadline; an interrupted
        // thread also counts as timed out, but only when a deadline was given.
        if (deadlineMicros != Long.MAX_VALUE
                && (Thread.currentThread().isInterrupted() || System.currentTimeMillis() * 1000 >= deadlineMicros)) {
            throw new TimeoutException("LOAD_JAR timed out while decompressing jar entries");
        }
    }
}
