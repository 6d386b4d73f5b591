/*
 * Loads classes from a fixed jar under the directory named by the CONNECTOR_PATH environment
 * variable. It searches that jar before its parent and caches each class it defines by dotted
 * name.
 */
package com.veldevel.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ObJavaUDFExecutorClassLoader extends URLClassLoader {
    private final Map<String, Class<?>> loadedClazz = new HashMap<>();

    public ObJavaUDFExecutorClassLoader() throws MalformedURLException {
        // If CONNECTOR_PATH is unset, Paths.get receives null and construction fails with
        // NullPointerException.
        super(new URL[] {Paths.get(System.getenv("CONNECTOR_PATH"),
                "java-udf", "oceanbase-java-udf-jar-with-dependencies.jar").toUri().toURL()});
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String dotName = name.replace("/", ".");
        if (loadedClazz.containsKey(dotName)) {
            return loadedClazz.get(dotName);
        }
        // Throws ClassNotFoundException when the jar lacks the class; loadClass then falls back to
        // parent delegation.
        Class<?> clazz = super.findClass(name);
        loadedClazz.put(dotName, clazz);
        return clazz;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return super.loadClass(name);
        }
    }
}
