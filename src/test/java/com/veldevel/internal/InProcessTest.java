/*
 * Runs the UDF executor inside this JVM instead of through a sandbox channel. The first test
 * writes the project's classes as a jar at the path the executor loader reads from, then checks
 * that this loader defines the executor class itself while leaving platform classes to its parent.
 * The second test installs the security manager, loads test UDF classes from an in-memory jar and
 * calls ObJavaUDFExecutor.execute directly, decoding the returned buffer with Peer.values.
 */
package com.veldevel.internal;

import static com.veldevel.internal.sandbox.Peer.UDF;
import static com.veldevel.internal.sandbox.Peer.args;
import static com.veldevel.internal.sandbox.Peer.column;
import static com.veldevel.internal.sandbox.Peer.micros;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.internal.sandbox.Peer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The path of the server's own JVM: the executor loaded child-first, then called in process. */
class InProcessTest {
    @Test
    void executorLoaderDefinesExecutorFromConnectorJar() throws Exception {
        try (ObJavaUDFExecutorClassLoader loader = new ObJavaUDFExecutorClassLoader()) {
            // The jar is written after the loader exists, at the path it reports as its first URL,
            // and before the first loadClass asks for it.
            Path jar = Paths.get(loader.getURLs()[0].toURI());
            Files.createDirectories(jar.getParent());
            Files.write(jar, Peer.projectJar());
            Class<?> executor = loader.loadClass("com.veldevel.internal.ObJavaUDFExecutor");
            // Child-first: the executor comes from the jar, so it is a different Class object from
            // the one on the test class path, while java.lang.String still resolves to the shared
            // platform class.
            assertSame(loader, executor.getClassLoader());
            assertNotSame(ObJavaUDFExecutor.class, executor);
            assertSame(String.class, loader.loadClass("java.lang.String"));
        }
    }

    @Test
    void executeReturnsSerializedResultOrUdfException() throws Throwable {
        Peer.installSecurityManager();
        ObJavaUDFClassLoader loader = new ObJavaUDFClassLoader();
        loader.loadJar(Peer.jar(UDF + "Plus", UDF + "Pair"));
        Object udf = loader.loadClass(UDF + "Plus").getConstructor().newInstance();
        Object[] types = {Integer.class};
        // The deadline is 5000 ms ahead in microseconds and 141 is passed as is; the null row
        // stays null, so 1, null, 3 gives 2, null, 4.
        ByteBuffer result = ObJavaUDFExecutor.execute(udf, "evaluate", 141, micros(5000), types,
                ByteBuffer.wrap(args(column(Integer.class, 1, null, 3))), Integer.class);
        assertEquals(Arrays.asList(2, null, 4), Peer.values(ObJavaUDFArg.Values.parseFrom(result)));
        // A UDF exception reaches the caller as its own type, here IllegalArgumentException for a
        // negative input.
        assertThrows(IllegalArgumentException.class, () -> ObJavaUDFExecutor.execute(udf, "evaluate", 141,
                micros(5000), types, ByteBuffer.wrap(args(column(Integer.class, -1))), Integer.class));
        Object pair = loader.loadClass(UDF + "Pair").getConstructor().newInstance();
        // process results are flattened: each of the two input rows yields two values, so 1 and 5
        // give 1, 2, 5, 6.
        result = ObJavaUDFExecutor.execute(pair, "process", 141, micros(5000), types,
                ByteBuffer.wrap(args(column(Integer.class, 1, 5))), Integer.class);
        assertEquals(Arrays.asList(1, 2, 5, 6), Peer.values(ObJavaUDFArg.Values.parseFrom(result)));
    }
}
