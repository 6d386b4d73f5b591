/*
 * Decodes one execute-request payload into public fields. parse reads a big-endian buffer in a
 * fixed order: four ids and a mode byte, three strings each prefixed by an unsigned 16-bit length,
 * an optional list of type names when mode is 0x01, and then every byte left, which goes into
 * argValues. A payload that ends before a field is complete makes the matching get call throw
 * BufferUnderflowException.
 */
package com.veldevel.internal.sandbox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 执行请求消息
 */
public final class ExecuteReq {
    public long   sessionId;
    public long   timeoutTs;
    public byte   mode;
    public long   udfId;
    public long   ctxId;
    public String className;
    public String methodName;
    public String resultTypeName;
    public String[] expectedTypeNames;
    public ByteBuffer argValues; // 剩余 payload 内容

    public static ExecuteReq parse(byte[] payload) {
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.BIG_ENDIAN);

        ExecuteReq req = new ExecuteReq();
        req.sessionId = bb.getLong();
        req.timeoutTs = bb.getLong();
        req.mode = bb.get();
        req.udfId = bb.getLong();
        req.ctxId = bb.getLong();

        // The mask reads the length as unsigned, giving 0 to 65535 bytes; for example 00 03
        // followed by the bytes of "Foo" yields "Foo".
        int classNameLen = bb.getShort() & 0xFFFF;
        byte[] classNameBytes = new byte[classNameLen];
        bb.get(classNameBytes);
        req.className = new String(classNameBytes, StandardCharsets.UTF_8);

        int methodNameLen = bb.getShort() & 0xFFFF;
        byte[] methodNameBytes = new byte[methodNameLen];
        bb.get(methodNameBytes);
        req.methodName = new String(methodNameBytes, StandardCharsets.UTF_8);

        int resultTypeLen = bb.getShort() & 0xFFFF;
        byte[] resultTypeBytes = new byte[resultTypeLen];
        bb.get(resultTypeBytes);
        req.resultTypeName = new String(resultTypeBytes, StandardCharsets.UTF_8);

        // With two or fewer bytes left the list is not read and expectedTypeNames stays null;
        // those bytes then end up in argValues.
        if (req.mode == 0x01 && bb.remaining() > 2) {
            int typeCount = bb.getShort() & 0xFFFF;
            req.expectedTypeNames = new String[typeCount];
            for (int i = 0; i < typeCount; i++) {
                int tlen = bb.getShort() & 0xFFFF;
                byte[] tbytes = new byte[tlen];
                bb.get(tbytes);
                req.expectedTypeNames[i] = new String(tbytes, StandardCharsets.UTF_8);
            }
        }

        // 剩余即为 arg_values 序列化内容
        byte[] remaining = new byte[bb.remaining()];
        // The tail is copied into a new array, so argValues does not share the payload array.
        bb.get(remaining);
        req.argValues = ByteBuffer.wrap(remaining);

        return req;
    }
}
