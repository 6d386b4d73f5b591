/*
 * Plays the database server on one end of a sandbox channel, and builds the payloads such a server
 * sends. The no-argument constructor opens a loopback server socket, connects to it, and runs
 * ObJavaUDFSandboxMain.channelLoop on a new thread over the accepted end, keeping the client end
 * for itself. Requests go out as frames through SandboxChannelIO and replies are decoded by reply
 * into short strings the tests compare. The static helpers build value columns, serialized
 * BatchedArgs, jars from the test class path and microsecond deadlines, and are also used by tests
 * that call the executor directly.
 */
package com.veldevel.internal.sandbox;

import com.google.protobuf.ByteString;
import com.veldevel.internal.ObISession;
import com.veldevel.internal.ObJavaUDFArg;
import com.veldevel.internal.ObJavaUDFSecurityManager;
import com.veldevel.internal.ObJavaUDFUtils;
import com.veldevel.internal.ObJavaUDFValueBuilder;
import com.veldevel.internal.ObJavaUDFValueGetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/** The server's end of a sandbox channel, and the payloads it sends. */
public final class Peer implements AutoCloseable {
    /**
     * Prefix of the nested test UDF classes; appending a simple name gives a binary name such as
     * testudf.Udfs$Plus.
     */
    public static final String UDF = "testudf.Udfs$";
    /**
     * The client end: frames written here reach the loop thread, and its replies are read back
     * here.
     */
    final SandboxChannelIO io;
    /**
     * Null for a Peer built on an existing socket.
     */
    final Thread loop;
    private final Socket socket;

    /** A channelLoop of this JVM on one end of a loopback socket. */
    Peer() throws IOException {
        installSecurityManager();
        // Port 0 picks a free port and a backlog of 1 is enough for the single connection; the
        // server socket is closed once that connection is accepted, which leaves both connected
        // sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            socket = new Socket(server.getInetAddress(), server.getLocalPort());
            Socket sandbox = server.accept();
            SandboxChannelIO ch = new SandboxChannelIO(sandbox.getInputStream(), sandbox.getOutputStream());
            // The loop thread owns the accepted end for the life of the socket.
            loop = new Thread(() -> ObJavaUDFSandboxMain.channelLoop(ch, 0));
            loop.start();
        }
        io = new SandboxChannelIO(socket.getInputStream(), socket.getOutputStream());
    }

    /**
     * Loads ObISession first: the manager's own check needs that class, and loading it from a class
     * directory under the manager would ask the manager again. The jar the sandbox runs from needs
     * no such check.
     */
    public static void installSecurityManager() {
        ObISession.class.getName();
        ObJavaUDFSecurityManager.init();
    }

    /**
     * Wraps an already connected socket and starts no loop thread, so loop stays null.
     */
    Peer(Socket socket) throws IOException {
        this.socket = socket;
        this.loop = null;
        io = new SandboxChannelIO(socket.getInputStream(), socket.getOutputStream());
    }

    void send(byte msgType, byte[] payload) throws IOException {
        // Every frame sent this way uses request id 1.
        io.writeFrame(1, msgType, payload);
    }

    void sendRaw(byte[] bytes) throws IOException {
        // Bypasses framing so a test can write malformed header bytes.
        socket.getOutputStream().write(bytes);
    }

    /** Sends a request and returns its reply as "ok [values]" or "error CODE MESSAGE". */
    String call(byte msgType, byte[] payload) throws IOException {
        send(msgType, payload);
        // Whatever frame arrives next is taken as the reply, so this fits only requests that make
        // no nested request of their own; ora answers those.
        return reply(io.readFrame().payload);
    }

    String loadJar(long sid, long udfId, long ctxId, int scope, long deadlineMicros, byte[] jar) throws IOException {
        // 42 fixed bytes, 1 + 8 + 8 + 8 + 1 + 8 + 8, then the jar bytes to the end of the buffer.
        ByteBuffer bb = ByteBuffer.allocate(42 + jar.length);
        // Field order is a zero byte, udfId, a zero long, sid, scope, ctxId and the deadline in
        // microseconds since the epoch.
        bb.put((byte) 0).putLong(udfId).putLong(0).putLong(sid).put((byte) scope).putLong(ctxId)
                .putLong(deadlineMicros).put(jar);
        return call(MsgType.LOAD_JAR, bb.array());
    }

    String exec(long sid, long udfId, long ctxId, String udf, String method, String result, byte[] args)
            throws IOException {
        // Mode 0 sends no type names; the call gets a deadline 5000 ms ahead.
        return call(MsgType.EXECUTE_REQ, request(sid, micros(5000), (byte) 0, udfId, ctxId, udf, method, result, null, args));
    }

    /**
     * An Oracle-mode call, answered as the server: the jar comes whole for a class without hint and
     * as cached for a hinted one, a class outside the test classes is not found, and CHECK_OBSOLETE
     * gets the given answer. Each fetch and check is added to log.
     */
    String ora(long sid, String udf, String method, String result, String[] types, byte[] args, byte[] jar,
               int obsolete, List<String> log) throws IOException {
        // Mode 1 with the given type names, udfId and ctxId both 0.
        send(MsgType.EXECUTE_REQ, request(sid, micros(5000), (byte) 1, 0, 0, udf, method, result, types, args));
        // The sandbox may send requests of its own before the final reply; each is answered with
        // the request id it came with.
        while (true) {
            SandboxFrame frame = io.readFrame();
            if (frame.msgType == MsgType.FETCH_CLASS_REQ) {
                // The hint is the long at offset 8 and the class name, in slash form, fills the
                // payload from offset 16.
                long hint = ByteBuffer.wrap(frame.payload).getLong(8);
                String name = new String(frame.payload, 16, frame.payload.length - 16, StandardCharsets.UTF_8);
                log.add(name + " hint=" + hint);
                // Kind 3 when the class is not on the test class path, 2 when the sandbox sent
                // hint 1, else 1; only kind 1 carries the jar, the others an empty body.
                int kind = ClassLoader.getSystemResource(name + ".class") == null ? 3 : hint == 1 ? 2 : 1;
                byte[] bytes = kind == 1 ? jar : new byte[0];
                io.writeFrame(frame.reqId, MsgType.FETCH_CLASS_RESP,
                        ByteBuffer.allocate(17 + bytes.length).putLong(7).putLong(1).put((byte) kind).put(bytes).array());
            } else if (frame.msgType == MsgType.CHECK_OBSOLETE_REQ) {
                // The name sits between an 8-byte prefix and an 8-byte suffix, hence length minus
                // 16.
                log.add("check " + new String(frame.payload, 8, frame.payload.length - 16, StandardCharsets.UTF_8));
                // obsolete is sent as the single byte; the tests pass 1 to make the sandbox report
                // ObJavaSessionStateChanged.
                io.writeFrame(frame.reqId, MsgType.CHECK_OBSOLETE_RESP, new byte[] {(byte) obsolete});
            } else {
                // Any other frame type ends the exchange as the reply.
                return reply(frame.payload);
            }
        }
    }

    /** An EXECUTE_REQ payload in the layout ExecuteReq.parse reads; types are sent in mode 1 only. */
    static byte[] request(long sid, long timeoutMicros, byte mode, long udfId, long ctxId, String udf,
                          String method, String result, String[] types, byte[] args) {
        // 33 fixed bytes: sid, timeout, mode, udfId and ctxId, 8 + 8 + 1 + 8 + 8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(33).putLong(sid).putLong(timeoutMicros).put(mode).putLong(udfId)
                .putLong(ctxId).array());
        for (String s : new String[] {udf, method, result}) {
            writeString(out, s);
        }
        // The caller decides: ora passes an array, possibly empty, and exec passes null; mode is
        // not checked against types here.
        if (types != null) {
            // A two-byte big-endian count.
            out.writeBytes(new byte[] {(byte) (types.length >>> 8), (byte) types.length});
            for (String type : types) {
                writeString(out, type);
            }
        }
        // The serialized BatchedArgs fill the rest of the payload with no length prefix.
        out.writeBytes(args);
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The two-byte big-endian prefix counts UTF-8 bytes, not characters, so "é" counts as 2.
        out.writeBytes(new byte[] {(byte) (bytes.length >>> 8), (byte) bytes.length});
        out.writeBytes(bytes);
    }

    static String reply(byte[] payload) {
        // A nonzero first byte is an error: a 4-byte code follows, then the UTF-8 message to the
        // end.
        if (payload[0] != 0) {
            return "error " + ByteBuffer.wrap(payload, 1, 4).getInt() + " "
                    + new String(payload, 5, payload.length - 5, StandardCharsets.UTF_8);
        }
        // A bare status byte is success with no result column.
        if (payload.length == 1) {
            return "ok";
        }
        try {
            // Otherwise the rest is a serialized Values column, shown as a list such as [2, null,
            // 4].
            return "ok " + values(ObJavaUDFArg.Values.parseFrom(Arrays.copyOfRange(payload, 1, payload.length)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A result column read back through ObJavaUDFValueGetter, one entry per null_map byte. */
    public static List<Object> values(ObJavaUDFArg.Values values) {
        List<Object> out = new ArrayList<>();
        // A column whose values case is unset has no getter, so each of its rows reads as null.
        boolean set = values.getValuesCase() != ObJavaUDFArg.Values.ValuesCase.VALUES_NOT_SET;
        ObJavaUDFValueGetter getter = set ? ObJavaUDFUtils.getArgGetter(values) : null;
        // The row count comes from the null map, one byte per row.
        for (int i = 0; i < values.getNullMap().size(); i++) {
            out.add(set ? getter.get(i) : null);
        }
        return out;
    }

    public static ObJavaUDFArg.Values column(Class<?> type, Object... values) {
        // The builder is sized to the number of values and gets them in order, nulls included.
        ObJavaUDFValueBuilder builder = ObJavaUDFUtils.getValueBuilder(type, values.length);
        for (Object value : values) {
            builder.addValue(value);
        }
        return builder.build();
    }

    /** Serialized BatchedArgs; grants are "TYPE NAME ACTION" with a leading "!" for a deny. */
    public static byte[] args(int rows, List<String> grants, ObJavaUDFArg.Values... columns) {
        // rows is set apart from the columns, so a batch with no columns, as terminate uses, still
        // carries a row count.
        ObJavaUDFArg.BatchedArgs.Builder batch = ObJavaUDFArg.BatchedArgs.newBuilder().setBatchSize(rows)
                .addAllArgs(Arrays.asList(columns));
        for (String grant : grants) {
            // The "!" is removed from the whole string before splitting and only a leading one
            // makes a deny; "!a b c" gives type a, name b, action c, isGrant false.
            String[] w = grant.replace("!", "").split(" ");
            batch.addPermissions(ObJavaUDFArg.Permission.newBuilder().setType(ByteString.copyFromUtf8(w[0]))
                    .setName(ByteString.copyFromUtf8(w[1])).setAction(ByteString.copyFromUtf8(w[2]))
                    .setIsGrant(!grant.startsWith("!")));
        }
        return batch.build().toByteArray();
    }

    public static byte[] args(ObJavaUDFArg.Values column) {
        // Batch size is the column's row count from its null map, with no permissions.
        return args(column.getNullMap().size(), List.of(), column);
    }

    /** Jar bytes holding the named classes, read from the test class path. */
    public static byte[] jar(String... classNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (String name : classNames) {
                // Dots become slashes and $ stays, so testudf.Udfs$Plus is read from
                // testudf/Udfs$Plus.class.
                String path = name.replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(path));
                try (InputStream in = ClassLoader.getSystemResourceAsStream(path)) {
                    jar.write(in.readAllBytes());
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Jar bytes of the project's own classes, as the packaged jar holds them. */
    public static byte[] projectJar() throws Exception {
        // The code source of the sandbox main class is taken as the root of the project's classes;
        // entry names are paths relative to it.
        Path classes = Paths.get(ObJavaUDFSandboxMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            // Only regular files become entries; directories are implied by the entry paths.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                jar.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    public static long micros(long fromNowMs) {
        // Milliseconds from now as microseconds since the epoch: micros(-1) is already past,
        // micros(5000) is five seconds ahead.
        return (System.currentTimeMillis() + fromNowMs) * 1000;
    }

    static byte[] id(long value) {
        // An 8-byte big-endian id, the payload of the session and statement messages.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Override
    public void close() throws IOException {
        // Closes only the client socket; the loop thread is not joined here.
        socket.close();
    }
}
