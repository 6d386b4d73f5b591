/*
 * Starts the sandbox in a separate JVM and talks to it over a loopback TCP socket, which a bash
 * wrapper hands to the child as file descriptor 3. Over that socket the test loads a jar, calls a
 * UDF and sends SHUTDOWN, then expects a clean exit. A second launch with neither the flag nor the
 * environment variable must exit with status 1.
 */
package com.veldevel.internal.sandbox;

import static com.veldevel.internal.sandbox.Peer.UDF;
import static com.veldevel.internal.sandbox.Peer.args;
import static com.veldevel.internal.sandbox.Peer.column;
import static com.veldevel.internal.sandbox.Peer.micros;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Message;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sandbox as its own process, started the way the database server starts it. */
class SandboxProcessTest {
    private static final String MAIN = "com.veldevel.internal.sandbox.ObJavaUDFSandboxMain";

    @Test
    void servesSocketFdAndExitsOnShutdown(@TempDir Path dir) throws Exception {
        Path jar = Files.write(dir.resolve("udf-runtime.jar"), Peer.projectJar());
        String classPath = jar + File.pathSeparator
                + Paths.get(Message.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 takes any free port, and the backlog of 1 is enough because only the one child
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bash opens fd 3 as a TCP connection to the server, then execs java in its place so
            // the JVM inherits that descriptor; "$0" and "$1" are the java path and class path
            // passed after the script.
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", "exec 3<>/dev/tcp/"
                    + server.getInetAddress().getHostAddress() + "/" + server.getLocalPort()
                    + "; exec \"$0\" --add-opens java.base/java.io=ALL-UNNAMED -Djava.security.manager=allow -cp \"$1\" "
                    + MAIN + " --channel-fds=3", java, classPath).inheritIO();
            // Removing the variable keeps any value in the test's own environment from reaching
            // the child.
            pb.environment().remove("OB_JAVA_CHANNEL_FDS");
            Process sandbox = pb.start();
            try (Peer peer = new Peer(server.accept())) {
                assertEquals("ok", peer.loadJar(11, 1, 1, 0, micros(10000), Peer.jar(UDF + "Plus")));
                // Plus.evaluate on a single row holding 1 returns 2, which the peer reports as "ok
                // [2]".
                assertEquals("ok [2]", peer.exec(11, 1, 1, UDF + "Plus", "evaluate", "java.lang.Integer",
                        args(column(Integer.class, 1))));
                peer.send(MsgType.SHUTDOWN, null);
                sandbox.waitFor(20, TimeUnit.SECONDS);
                // If the process is still running after the 20 second wait, exitValue throws
                // IllegalThreadStateException instead of returning a code.
                assertEquals(0, sandbox.exitValue());
            }
            ProcessBuilder noFds = new ProcessBuilder(java, "-cp", classPath, MAIN).inheritIO();
            noFds.environment().remove("OB_JAVA_CHANNEL_FDS");
            assertEquals(1, noFds.start().waitFor());
        }
    }
}
