/*
 * Stand-in for the database server, which is not part of this repository. It does the server's
 * part and no more: it starts the sandbox process on a loopback socket handed in as fd 3, sends it
 * frames, serves Oracle-mode classes from a jar, and runs the in-process executor path the way the
 * server's own JVM does. Run it with Java's single-file launch:
 *
 *   java -Djava.security.manager=allow -cp target/java-udf-1.0.0-jar-with-dependencies.jar \
 *       stubs/SandboxHost.java [SCRIPT]
 *
 * Commands come one a line from SCRIPT or standard input; the README lists them.
 */

import com.google.protobuf.ByteString;
import com.veldevel.internal.ObJavaUDFArg;
import com.veldevel.internal.ObJavaUDFExecutorClassLoader;
import com.veldevel.internal.ObJavaUDFUtils;
import com.veldevel.internal.ObJavaUDFValueBuilder;
import com.veldevel.internal.ObJavaUDFValueGetter;
import com.veldevel.internal.sandbox.MsgType;
import com.veldevel.internal.sandbox.SandboxChannelIO;
import com.veldevel.internal.sandbox.SandboxFrame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.CRC32;

/**
 * Each command line that is not blank and does not start with # is echoed, then dispatched by run;
 * run returns true after shutdown, which ends the loop, and an exception prints as a host error.
 * load-jar and exec each read one reply frame, while ora answers FETCH_CLASS and CHECK_OBSOLETE
 * requests until another frame arrives, which it prints as the execute result. Call turns typed,
 * comma-separated column words into BatchedArgs carrying every grant and deny collected so far. A
 * class's id is the CRC32 of its bytes, and oraJarId rises with each ora-jar, so a matching hint
 * gets a cached reply without the jar.
 */
public class SandboxHost {
    private static Process child;
    private static SandboxChannelIO channel;
    private static int reqId = 0;
    private static final List<ObJavaUDFArg.Permission> permissions = new ArrayList<>();
    // Oracle-mode classes: slash name to class bytes of the current jar, and that jar.
    private static Map<String, byte[]> oraClasses = new HashMap<>();
    private static byte[] oraJar;
    private static long oraJarId = 0;
    private static ObJavaUDFExecutorClassLoader executorLoader;

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Paths.get(args[0]))
                : new BufferedReader(new InputStreamReader(System.in));
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder pb = new ProcessBuilder("bash", "-c",
                "exec 3<>/dev/tcp/" + server.getInetAddress().getHostAddress() + "/" + server.getLocalPort()
                        + "; exec \"$0\" --add-opens java.base/java.io=ALL-UNNAMED -Djava.security.manager=allow"
                        + " -cp \"$1\" com.veldevel.internal.sandbox.ObJavaUDFSandboxMain --channel-fds=3",
                java, System.getProperty("java.class.path"));
        pb.redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(ProcessBuilder.Redirect.INHERIT);
        child = pb.start();
        Socket socket = server.accept();
        channel = new SandboxChannelIO(socket.getInputStream(), socket.getOutputStream());

        String line;
        boolean shutdown = false;
        while (!shutdown && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                shutdown = run(line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("host error: " + e);
            }
        }
        if (!shutdown) {
            shutdown();
        }
    }

    private static boolean run(String[] w) throws Exception {
        switch (w[0]) {
            case "create-session":
                send(MsgType.CREATE_SESSION, longBytes(Long.parseLong(w[1])));
                break;
            case "destroy-session":
                send(MsgType.DESTROY_SESSION, longBytes(Long.parseLong(w[1])));
                break;
            case "evict":
                send(MsgType.EVICT_STATEMENT, longBytes(Long.parseLong(w[1])));
                break;
            case "load-jar": {
                byte[] jar = Files.readAllBytes(Paths.get(w[5]));
                long deadlineMs = w.length > 6 ? Long.parseLong(w[6]) : 5000;
                ByteBuffer bb = ByteBuffer.allocate(42 + jar.length);
                bb.put((byte) 0).putLong(Long.parseLong(w[2])).putLong(0).putLong(Long.parseLong(w[1]))
                        .put(Byte.parseByte(w[4])).putLong(Long.parseLong(w[3])).putLong(micros(deadlineMs))
                        .put(jar);
                send(MsgType.LOAD_JAR, bb.array());
                printReply("LOAD_JAR_RESP", channel.readFrame().payload, false);
                break;
            }
            case "grant":
            case "deny":
                permissions.add(ObJavaUDFArg.Permission.newBuilder()
                        .setType(ByteString.copyFromUtf8(w[1])).setName(ByteString.copyFromUtf8(w[2]))
                        .setAction(ByteString.copyFromUtf8(w.length > 3 ? w[3] : ""))
                        .setIsGrant(w[0].equals("grant")).build());
                break;
            case "exec": {
                Call call = new Call(Arrays.copyOfRange(w, 6, w.length));
                ByteArrayOutputStream out = header(Long.parseLong(w[1]), call.timeoutTs, (byte) 0,
                        Long.parseLong(w[2]), Long.parseLong(w[3]), w[4], w[5], w[6]);
                call.args.writeTo(out);
                send(MsgType.EXECUTE_REQ, out.toByteArray());
                printReply("EXECUTE_RESP", channel.readFrame().payload, true);
                break;
            }
            case "ora-jar":
                oraJar = Files.readAllBytes(Paths.get(w[1]));
                oraClasses = classesOf(oraJar);
                oraJarId++;
                break;
            case "ora":
                ora(w);
                break;
            case "inproc":
                inproc(w);
                break;
            case "shutdown":
                shutdown();
                return true;
            default:
                System.out.println("unknown command " + w[0]);
        }
        return false;
    }

    /** The options and columns after RESULT: timeout=MS, rows=N, types=..., then TYPE:v1,v2,... */
    private static final class Call {
        long timeoutTs = micros(5000);
        String[] types;
        List<Class<?>> argTypes = new ArrayList<>();
        ObJavaUDFArg.BatchedArgs args;

        Call(String[] words) {
            int rows = -1;
            List<String[]> columns = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                String word = words[i];
                if (word.startsWith("timeout=")) {
                    timeoutTs = micros(Long.parseLong(word.substring(8)));
                } else if (word.startsWith("rows=")) {
                    rows = Integer.parseInt(word.substring(5));
                } else if (word.startsWith("types=")) {
                    types = word.substring(6).split(",");
                } else {
                    String[] column = word.split(":", 2);
                    argTypes.add(columnType(column[0]));
                    columns.add(column);
                }
            }
            if (rows < 0) {
                rows = columns.isEmpty() ? 1 : columns.get(0)[1].split(",").length;
            }
            ObJavaUDFArg.BatchedArgs.Builder batch = ObJavaUDFArg.BatchedArgs.newBuilder()
                    .setBatchSize(rows).addAllPermissions(permissions);
            for (String[] column : columns) {
                ObJavaUDFValueBuilder builder = ObJavaUDFUtils.getValueBuilder(columnType(column[0]), rows);
                for (String text : column[1].split(",")) {
                    builder.addValue(text.equals("null") ? null : columnValue(column[0], text));
                }
                batch.addArgs(builder.build());
            }
            args = batch.build();
        }
    }

    private static Class<?> columnType(String type) {
        switch (type) {
            case "byte": return Byte.class;
            case "short": return Short.class;
            case "int": return Integer.class;
            case "long": return Long.class;
            case "float": return Float.class;
            case "double": return Double.class;
            case "decimal": return BigDecimal.class;
            case "string": return String.class;
            case "bytes": return ByteBuffer.class;
            default: throw new IllegalArgumentException("unknown column type " + type);
        }
    }

    private static Object columnValue(String type, String text) {
        switch (type) {
            case "byte": return Byte.valueOf(text);
            case "short": return Short.valueOf(text);
            case "int": return Integer.valueOf(text);
            case "long": return Long.valueOf(text);
            case "float": return Float.valueOf(text);
            case "double": return Double.valueOf(text);
            case "decimal": return new BigDecimal(text);
            case "bytes": return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            default: return text;
        }
    }

    /** EXECUTE_REQ header as ExecuteReq.parse reads it, up to the result type name. */
    private static ByteArrayOutputStream header(long sid, long timeoutTs, byte mode, long udfId, long ctxId,
            String className, String method, String result) {
        ByteBuffer bb = ByteBuffer.allocate(33);
        bb.putLong(sid).putLong(timeoutTs).put(mode).putLong(udfId).putLong(ctxId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bb.array(), 0, 33);
        for (String s : new String[] {className, method, result.equals("-") ? "" : result}) {
            writeString(out, s);
        }
        return out;
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >>> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void ora(String[] w) throws Exception {
        Call call = new Call(Arrays.copyOfRange(w, 4, w.length));
        ByteArrayOutputStream out = header(Long.parseLong(w[1]), call.timeoutTs, (byte) 1, 0, 0, w[2], w[3], w[4]);
        String[] types = call.types != null ? call.types : new String[0];
        out.write(types.length >>> 8);
        out.write(types.length);
        for (String type : types) {
            writeString(out, type);
        }
        call.args.writeTo(out);
        send(MsgType.EXECUTE_REQ, out.toByteArray());
        while (true) {
            SandboxFrame frame = channel.readFrame();
            ByteBuffer bb = ByteBuffer.wrap(frame.payload);
            if (frame.msgType == MsgType.FETCH_CLASS_REQ) {
                bb.getLong();
                long hint = bb.getLong();
                String name = new String(frame.payload, 16, frame.payload.length - 16, StandardCharsets.UTF_8);
                byte[] bytes = oraClasses.get(name);
                byte kind = bytes == null ? (byte) 3 : hint == oraJarId ? (byte) 2 : (byte) 1;
                byte[] jar = kind == 1 ? oraJar : new byte[0];
                ByteBuffer resp = ByteBuffer.allocate(17 + jar.length);
                resp.putLong(bytes == null ? 0 : crc(bytes)).putLong(oraJarId).put(kind).put(jar);
                System.out.println("FETCH_CLASS " + name + " hint=" + hint + " -> "
                        + (kind == 3 ? "not found" : kind == 2 ? "cached" : "full"));
                channel.writeFrame(frame.reqId, MsgType.FETCH_CLASS_RESP, resp.array());
            } else if (frame.msgType == MsgType.CHECK_OBSOLETE_REQ) {
                String name = new String(frame.payload, 8, frame.payload.length - 16, StandardCharsets.UTF_8);
                long classId = bb.getLong(frame.payload.length - 8);
                byte[] bytes = oraClasses.get(name);
                byte obsolete = (byte) (bytes == null || crc(bytes) != classId ? 1 : 0);
                System.out.println("CHECK_OBSOLETE " + name + " -> " + obsolete);
                channel.writeFrame(frame.reqId, MsgType.CHECK_OBSOLETE_RESP, new byte[] {obsolete});
            } else {
                printReply("EXECUTE_RESP", frame.payload, true);
                return;
            }
        }
    }

    /** The in-process path: the executor is loaded child-first from the jar under CONNECTOR_PATH. */
    private static void inproc(String[] w) throws Exception {
        Call call = new Call(Arrays.copyOfRange(w, 5, w.length));
        try {
            if (executorLoader == null) {
                executorLoader = new ObJavaUDFExecutorClassLoader();
                Path target = Paths.get(executorLoader.getURLs()[0].toURI());
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(Paths.get(ObJavaUDFExecutorClassLoader.class.getProtectionDomain()
                            .getCodeSource().getLocation().toURI()), target);
                }
                executorLoader.loadClass("com.veldevel.internal.ObJavaUDFSecurityManager")
                        .getMethod("init").invoke(null);
            }
            Class<?> loaderClass = executorLoader.loadClass("com.veldevel.internal.ObJavaUDFClassLoader");
            Object udfLoader = loaderClass.getConstructor().newInstance();
            loaderClass.getMethod("loadJar", byte[].class).invoke(udfLoader, (Object) Files.readAllBytes(Paths.get(w[5])));
            Class<?> udfClass = (Class<?>) loaderClass.getMethod("loadClass", String.class).invoke(udfLoader, w[2]);
            Object udf = udfClass.getConstructor().newInstance();
            Method execute = executorLoader.loadClass("com.veldevel.internal.ObJavaUDFExecutor").getMethod("execute",
                    Object.class, String.class, long.class, long.class, Object[].class, ByteBuffer.class, Object.class);
            ByteBuffer result = (ByteBuffer) execute.invoke(null, udf, w[3], Long.parseLong(w[1]), call.timeoutTs,
                    call.argTypes.toArray(), ByteBuffer.wrap(call.args.toByteArray()),
                    w[4].equals("-") ? null : Class.forName(w[4]));
            System.out.println("INPROC ok " + values(ObJavaUDFArg.Values.parseFrom(result)));
        } catch (InvocationTargetException e) {
            System.out.println("INPROC error " + e.getCause());
        } catch (Exception e) {
            System.out.println("INPROC error " + e);
        }
    }

    private static void shutdown() throws Exception {
        send(MsgType.SHUTDOWN, null);
        System.out.println("sandbox exited with " + child.waitFor());
    }

    private static void send(byte msgType, byte[] payload) throws Exception {
        channel.writeFrame(++reqId, msgType, payload);
    }

    /** Reply payloads: status 0 then the result, or status 1, a 4-byte code and the message. */
    private static void printReply(String name, byte[] payload, boolean hasValues) throws Exception {
        if (payload[0] == 0) {
            String rest = hasValues
                    ? " " + values(ObJavaUDFArg.Values.parseFrom(Arrays.copyOfRange(payload, 1, payload.length)))
                    : "";
            System.out.println(name + " ok" + rest);
        } else {
            System.out.println(name + " error " + ByteBuffer.wrap(payload, 1, 4).getInt() + " "
                    + new String(payload, 5, payload.length - 5, StandardCharsets.UTF_8));
        }
    }

    /** One entry per null_map byte; strings and bytes as text. A column with no values is all null. */
    private static String values(ObJavaUDFArg.Values values) {
        ObJavaUDFValueGetter getter = values.getValuesCase() == ObJavaUDFArg.Values.ValuesCase.VALUES_NOT_SET
                ? null : ObJavaUDFUtils.getArgGetter(values);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < values.getNullMap().size(); i++) {
            Object v = getter == null ? null : getter.get(i);
            if (v instanceof ByteBuffer) {
                ByteBuffer bb = (ByteBuffer) v;
                v = StandardCharsets.UTF_8.decode(bb);
            }
            out.add(String.valueOf(v));
        }
        return out.toString();
    }

    private static Map<String, byte[]> classesOf(byte[] jar) throws Exception {
        Map<String, byte[]> classes = new HashMap<>();
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null) {
                if (entry.getName().endsWith(".class")) {
                    classes.put(entry.getName().substring(0, entry.getName().length() - 6), in.readAllBytes());
                }
            }
        }
        return classes;
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static long micros(long fromNowMs) {
        return (System.currentTimeMillis() + fromNowMs) * 1000;
    }

    private static byte[] longBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
