/*
 * Dispatches incoming sandbox messages and writes each reply on the same channel. LOAD_JAR builds
 * an ObJavaUDFClassLoader from jar bytes and publishes it in ObJavaUDFSandboxMain.loaderCache
 * under a JarKey of session, udf and context ids. A MySQL-mode EXECUTE_REQ looks that loader up,
 * picks or creates the UDF object and runs it through ObSandboxExecutor inside a security context.
 * An Oracle-mode request instead goes through a per-session ObSandboxOraSessionState held in
 * sessionMap. Session and statement messages remove entries from sessionMap and loaderCache. Reply
 * payloads start with a status byte: 0 followed by result bytes, or 1 followed by a 4-byte error
 * code and a UTF-8 message.
 */
package com.veldevel.internal.sandbox;

import com.veldevel.internal.ObJavaUDFArg;
import com.veldevel.internal.ObJavaUDFClassLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Processes LOAD_JAR, EXECUTE_REQ and session lifecycle messages, and writes responses.
 */
public class RequestHandler {

    /**
     * The fixed part is 42 bytes: one unused byte, udfId, an unused long, sessionId, scope, ctxId
     * and the deadline; the jar bytes follow.
     */
    private static final int LOAD_JAR_FIXED_PAYLOAD_SIZE = 1 + 8 + 8 + 8 + 1 + 8 + 8;
    /**
     * Shared across handler calls; entries are created by CREATE_SESSION or the first Oracle
     * EXECUTE_REQ of a session, and removed only by DESTROY_SESSION.
     */
    static final ConcurrentHashMap<Long, ObSandboxOraSessionState> sessionMap = new ConcurrentHashMap<>();

    /** Unpack a LOAD_JAR frame, load the jar into a new class loader, publish it and reply. */
    static void handleLoadJar(SandboxChannelIO channel, SandboxFrame frame) throws IOException {
        byte[] payload = frame.payload;
        // A short payload gets an error reply and nothing is loaded or cached.
        if (payload == null || payload.length < LOAD_JAR_FIXED_PAYLOAD_SIZE) {
            sendErrorResp(channel, frame.reqId, MsgType.LOAD_JAR_RESP,
                    MsgType.ERR_JAVA_EXCEPTION, "LOAD_JAR payload too short");
            return;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(payload);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.get(); // 1 byte, unused here
            long udfId = bb.getLong();
            bb.getLong(); // unused, keep wire layout
            long sessionId = bb.getLong();
            byte scope = bb.get();
            long ctxId = bb.getLong();
            // The deadline is in microseconds and is compared against the wall clock in
            // milliseconds times 1000.
            long loadDeadlineMicros = bb.getLong();
            byte[] jarBytes = new byte[bb.remaining()];
            bb.get(jarBytes);
            JarKey key = new JarKey(sessionId, udfId, ctxId);
            ObJavaUDFClassLoader loader = new ObJavaUDFClassLoader();
            loader.loadJar(jarBytes, loadDeadlineMicros);
            // Checked after loadJar returns, so a load that finished late is never published.
            if ((System.currentTimeMillis() * 1000L) >= loadDeadlineMicros) {
                throw new TimeoutException("LOAD_JAR timed out before publishing classloader");
            }
            LoaderEntry entry = new LoaderEntry(loader, scope);
            // A later LOAD_JAR with the same key replaces the earlier entry.
            ObJavaUDFSandboxMain.loaderCache.put(key, entry);
            try {
                // If the deadline passes between publishing and replying, or the reply write
                // fails, the entry is withdrawn. remove(key, entry) removes it only while the key
                // still maps to this entry, so a newer loader published under the same key stays.
                if ((System.currentTimeMillis() * 1000L) >= loadDeadlineMicros) {
                    throw new TimeoutException("LOAD_JAR timed out while publishing classloader");
                }
                channel.writeFrame(frame.reqId, MsgType.LOAD_JAR_RESP, new byte[] { 0 });
            } catch (Throwable e) {
                ObJavaUDFSandboxMain.loaderCache.remove(key, entry);
                throw e;
            }
        } catch (TimeoutException e) {
            // Timeouts get ERR_JAVA_TIMEOUT with the exception's toString as message.
            sendErrorResp(channel, frame.reqId, MsgType.LOAD_JAR_RESP,
                    MsgType.ERR_JAVA_TIMEOUT, e.toString());
        } catch (OutOfMemoryError oom) {
            // Out-of-memory is answered with the prebuilt OOM payload instead of building an error
            // message.
            channel.sendOomResp(frame.reqId, MsgType.LOAD_JAR_RESP);
        } catch (Throwable e) {
            // All other failures, including an IOException from the reply write, become
            // ERR_JAVA_EXCEPTION; if even that reply fails, the error is dropped.
            try {
                sendErrorResp(channel, frame.reqId, MsgType.LOAD_JAR_RESP,
                        MsgType.ERR_JAVA_EXCEPTION, e.toString());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Parse failures are answered here; mode 1 selects the Oracle path and every other mode the
     * MySQL path.
     */
    static void handleExecuteReq(SandboxChannelIO channel, SandboxFrame frame)
            throws IOException {
        ExecuteReq req;
        try {
            req = ExecuteReq.parse(frame.payload);
        } catch (Exception e) {
            sendErrorResp(channel, frame.reqId, MsgType.EXECUTE_RESP,
                    MsgType.ERR_JAVA_EXCEPTION, "parse ExecuteReq failed: " + e.getMessage());
            return;
        }

        try {
            if (req.mode == 1) {
                handleOracleExecuteReq(channel, frame, req);
            } else {
                handleMysqlExecuteReq(channel, frame, req);
            }
        } catch (OutOfMemoryError oom) {
            channel.sendOomResp(frame.reqId, MsgType.EXECUTE_RESP);
        } catch (Throwable e) {
            Throwable e1 = e;
            // A failed iterate drops the cached UDF object, so the next iterate starts with a
            // fresh instance.
            if ("iterate".equals(req.methodName)) {
                channel.threadLocalUdfObj = null;
                channel.threadLocalUdfId = 0;
            }
            // Reflection and static-initializer wrappers are peeled off so the reply names the
            // user's exception; an InvocationTargetException wrapping ArithmeticException reports
            // ArithmeticException.
            while ((e1 instanceof InvocationTargetException
                    || e1 instanceof ExceptionInInitializerError)
                    && e1.getCause() != null) {
                e1 = e1.getCause();
            }
            String msg = e1.toString();
            int errorCode = MsgType.ERR_JAVA_EXCEPTION;
            // Checked before TimeoutException, so the stuck code wins if an exception matches
            // both.
            if (e1 instanceof ObSandboxExecutor.TimeoutStuckException) {
                errorCode = MsgType.ERR_JAVA_TIMEOUT_STUCK;
            } else if (e1 instanceof TimeoutException) {
                errorCode = MsgType.ERR_JAVA_TIMEOUT;
            }
            sendErrorResp(channel, frame.reqId, MsgType.EXECUTE_RESP, errorCode, msg);
        }
    }

    /**
     * MySQL mode: the loader must already be published by LOAD_JAR under the same session, udf and
     * context ids.
     */
    private static void handleMysqlExecuteReq(SandboxChannelIO channel, SandboxFrame frame, ExecuteReq req) throws Throwable {
        // ─── MySQL 模式 ───
        JarKey key = new JarKey(req.sessionId, req.udfId, req.ctxId);
        LoaderEntry entry = ObJavaUDFSandboxMain.loaderCache.get(key);
        ObJavaUDFClassLoader loader = (entry != null ? entry.loader : null);
        // A missing loader is answered directly instead of thrown.
        if (loader == null) {
            sendErrorResp(channel, frame.reqId, MsgType.EXECUTE_RESP,
                    MsgType.ERR_JAVA_EXCEPTION, "ClassLoader not found for udf_id=" + req.udfId
                            + " session_id=" + req.sessionId);
            return;
        }
        // 将参数解包为 BatchedArgs，供安全上下文和执行使用
        ObJavaUDFArg.BatchedArgs args = ObJavaUDFArg.BatchedArgs.parseFrom(req.argValues.duplicate());
        ByteBuffer result;
        // The security context closes when execute returns or throws, before the reply is written.
        try (ObSandboxExecutor.SecurityContext ignored = ObSandboxExecutor.enterSecurityContext(loader, req.sessionId, args)) {
            // 根据操作类型选择 UDF obj 来源：
            // iterate 复用 channel 上缓存的对象（保留状态），terminate 取出并清除该对象，
            // 其他方法从 loader 创建新实例
            Object udfObj;
            // iterate keeps one object on the channel across calls and reuses it only while both
            // udfId and sessionId match the request; otherwise a new instance replaces it.
            if ("iterate".equals(req.methodName)) {
                udfObj = channel.threadLocalUdfObj;
                if (udfObj != null
                        && (channel.threadLocalUdfId != req.udfId || channel.threadLocalUdfSessionId != req.sessionId)) {
                    udfObj = null;
                }
                if (udfObj == null) {
                    Class<?> clazz = loader.findClass(req.className);
                    udfObj = clazz.newInstance();
                    channel.threadLocalUdfObj = udfObj;
                    channel.threadLocalUdfId = req.udfId;
                    channel.threadLocalUdfSessionId = req.sessionId;
                }
            } else if ("terminate".equals(req.methodName)) {
                // terminate takes whatever object iterate cached, without comparing udf ids, and
                // clears the slot so a later iterate starts fresh.
                udfObj = channel.threadLocalUdfObj;
                channel.threadLocalUdfObj = null;
                channel.threadLocalUdfSessionId = 0;
                if (udfObj == null) {
                    sendErrorResp(channel, frame.reqId, MsgType.EXECUTE_RESP,
                            MsgType.ERR_JAVA_EXCEPTION, "no UDF object for terminate");
                    return;
                }
            } else {
                // 其他方法：每次从 loader 创建新实例
                Class<?> clazz = loader.findClass(req.className);
                udfObj = clazz.newInstance();
            }
            result = ObSandboxExecutor.execute(
                    udfObj, req.methodName, req.timeoutTs,
                    args, req.resultTypeName);
        }
        sendSuccessResp(channel, frame.reqId, result);
    }

    /**
     * Oracle 模式的 EXECUTE_REQ 处理。
     * Oracle UDF 是有状态对象，按 session 保存在 sessionMap 中。
     */
    private static void handleOracleExecuteReq(SandboxChannelIO channel, SandboxFrame frame, ExecuteReq req) throws Throwable {
        // 获取或创建 Oracle session 状态
        ObSandboxOraSessionState oraState = sessionMap.computeIfAbsent(
            req.sessionId,
            id -> new ObSandboxOraSessionState(id)
        );
        // 从 BatchedArgs 推断 argTypes
        ObJavaUDFArg.BatchedArgs batchedArgs = ObJavaUDFArg.BatchedArgs.parseFrom(req.argValues.duplicate());
        // One type entry is inferred from the values of each argument, in argument order.
        Object[] argTypes = new Object[batchedArgs.getArgsCount()];
        for (int i = 0; i < batchedArgs.getArgsCount(); i++) {
            argTypes[i] = ObSandboxExecutor.getTypeClassFromValues(batchedArgs.getArgs(i));
        }
        Object[] expectedTypeNames = req.expectedTypeNames;
        // Resets the position of the original buffer to its start before handing it to the session
        // state.
        req.argValues.rewind();
        // A null or empty result type name passes null as the result class.
        ByteBuffer result = oraState.execute(channel, frame.reqId, req.className, req.methodName, req.timeoutTs,
            argTypes, expectedTypeNames, req.argValues, (req.resultTypeName != null && !req.resultTypeName.isEmpty()) ? ObSandboxExecutor.stringToClass(req.resultTypeName) : null);
        sendSuccessResp(channel, frame.reqId, result);
    }

    /** Unpack a CREATE_SESSION frame (payload = session_id). */
    static void handleCreateSession(SandboxFrame frame) {
        // A payload under 8 bytes is ignored without a reply; an existing session keeps its state.
        if (frame.payload == null || frame.payload.length < 8) return;
        ByteBuffer bb = ByteBuffer.wrap(frame.payload);
        bb.order(ByteOrder.BIG_ENDIAN);
        long sessionId = bb.getLong();
        sessionMap.computeIfAbsent(sessionId, id -> new ObSandboxOraSessionState(id));
    }

    /** Unpack a DESTROY_SESSION frame (payload = session_id). Drops the session state and its cached loaders. */
    static void handleDestroySession(SandboxFrame frame) {
        if (frame.payload == null || frame.payload.length < 8) return;
        ByteBuffer bb = ByteBuffer.wrap(frame.payload);
        bb.order(ByteOrder.BIG_ENDIAN);
        long sessionId = bb.getLong();
        // Removes the Oracle state first, then every cached loader of the session whatever its
        // scope.
        sessionMap.remove(sessionId);
        evictSession(sessionId);
    }

    /** Unpack an EVICT_STATEMENT frame (payload = ctx_id). Only evicts scope-0 loaders of that context. */
    static void handleEvictStatement(SandboxFrame frame) {
        if (frame.payload == null || frame.payload.length < 8) return;
        ByteBuffer bb = ByteBuffer.wrap(frame.payload);
        bb.order(ByteOrder.BIG_ENDIAN);
        long ctxId = bb.getLong();
        // Only statement-scoped loaders of this context are removed; others stay until their
        // session is destroyed.
        ObJavaUDFSandboxMain.loaderCache.entrySet()
                .removeIf(e -> e.getKey().ctxId == ctxId && e.getValue().scope == LoaderEntry.SCOPE_STATEMENT);
    }

    /** Evict every entry that belongs to a given session. */
    private static void evictSession(long sessionId) {
        ObJavaUDFSandboxMain.loaderCache.entrySet()
                .removeIf(e -> e.getKey().sessionId == sessionId);
    }

    // ─── Response helpers ─────────────────────────────────────────────────────
    private static void sendSuccessResp(SandboxChannelIO channel, int reqId,
            ByteBuffer result) throws IOException {
        byte[] resultBytes;
        // A null result yields a 1-byte payload holding just the status.
        if (result == null) {
            resultBytes = new byte[0];
        } else if (result.hasArray()) {
            // A heap buffer contributes its whole backing array, whatever its position and limit.
            resultBytes = result.array();
        } else {
            // Other buffers are rewound and copied from position 0 to their limit.
            result.rewind();
            resultBytes = new byte[result.remaining()];
            result.get(resultBytes);
        }
        // Payload: status(1)=0 + result_bytes
        byte[] respPayload = new byte[1 + resultBytes.length];
        respPayload[0] = 0;
        System.arraycopy(resultBytes, 0, respPayload, 1, resultBytes.length);
        // Always sent as EXECUTE_RESP, the same type that EXECUTE_REQ error replies use.
        channel.writeFrame(reqId, MsgType.EXECUTE_RESP, respPayload);
    }

    static void sendErrorResp(SandboxChannelIO channel, int reqId, byte msgType,
            int errorCode, String errorMsg) throws IOException {
        // A null message is sent as empty; "boom" gives a 1 + 4 + 4 = 9-byte payload.
        byte[] msgBytes = errorMsg != null
                ? errorMsg.getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        ByteBuffer bb = ByteBuffer.allocate(1 + 4 + msgBytes.length);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 1);
        bb.putInt(errorCode);
        bb.put(msgBytes);
        channel.writeFrame(reqId, msgType, bb.array());
    }
}
