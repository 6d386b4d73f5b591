/*
 * Encodes and decodes the 12-byte big-endian frame header: magic, version, request id, message
 * type and payload length. encodeHeader writes a header for a payload the caller sends separately.
 * parseHeader checks the magic and the length range and leaves the payload for the caller to read.
 * Fields are public and are read and written directly by the channel code.
 */
package com.veldevel.internal.sandbox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 沙箱帧（Frame）的编码与解码。
 *
 * <pre>
 *  | MAGIC(2B) | VER(1B) | REQ_ID(4B) | MSG(1B) | PAYLOAD_LEN(4B) | PAYLOAD(PAYLOAD_LEN B) ...
 * </pre>
 */
public final class SandboxFrame {

    /**
     * Every parsed header must carry this value, or parseHeader rejects it.
     */
    public static final short MAGIC = 19029;
    public static final byte  VERSION = 1;
    public static final int HEADER_SIZE = 12;

    /** 最大 payload 大小 32MB，防止因帧损坏分配过大 buffer */
    public static final int MAX_PAYLOAD_SIZE = 32 * 1024 * 1024;

    /** 请求 ID（公开字段） */
    public int reqId;
    /** 消息类型（公开字段） */
    public byte msgType;
    /** Payload 长度（公开字段） */
    public int payloadLen;
    /** Payload 内容（公开字段） */
    public byte[] payload;

    /** 无参构造（供 parseHeader 使用） */
    public SandboxFrame() {}

    public SandboxFrame(int reqId, byte msgType, byte[] payload) {
        this.reqId = reqId;
        this.msgType = msgType;
        this.payload = payload;
        // payloadLen mirrors the array length, 0 for null.
        this.payloadLen = payload != null ? payload.length : 0;
    }

    /**
     * 将帧头编码为 12 字节数组，payload 不包含在返回值中（由调用方独立写入）。
     */
    public byte[] encodeHeader() {
        // The length is taken from the payload array, not from the payloadLen field.
        int payloadLen = (payload != null ? payload.length : 0);
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putShort(MAGIC);
        buf.put(VERSION);
        buf.putInt(reqId);
        buf.put(msgType);
        buf.putInt(payloadLen);

        return buf.array();
    }

    /**
     * 仅解析帧头（12 字节）到传入的 frame 中，payload 保持 null，payloadLen 标记后续要读的字节数。
     * 调用方需先读取 payloadLen 字节后再赋值给 frame.payload。
     */
    public static void parseHeader(byte[] buf, SandboxFrame out) throws IllegalArgumentException {
        // A missing or short buffer is rejected before any field is read.
        if (buf == null || buf.length < HEADER_SIZE) {
            throw new IllegalArgumentException("header buffer too small");
        }
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(ByteOrder.BIG_ENDIAN);
        short magic = bb.getShort();
        if (magic != MAGIC) {
            throw new IllegalArgumentException(
                "invalid magic: 0x" + Integer.toHexString(magic & 0xFFFF));
        }
        // The version byte is skipped; any value is accepted.
        bb.get(); // version — 当前版本 1B，暂不做兼容性拒绝，接受任意值
        out.reqId = bb.getInt();
        out.msgType = bb.get();
        out.payloadLen = bb.getInt();
        // Lengths outside 0 to 33554432 bytes are rejected before any payload allocation.
        if (out.payloadLen < 0 || out.payloadLen > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException(
                "invalid payload length: " + out.payloadLen);
        }
        out.payload = null;
    }

    /**
     * 从一个至少 HEADER_SIZE 长度的字节数组中解码帧头（包含分配 payload 数组）。
     */
    public static SandboxFrame decodeHeader(byte[] buf) throws IllegalArgumentException {
        SandboxFrame frame = new SandboxFrame();
        parseHeader(buf, frame);
        // The payload array is allocated empty for the caller to fill; a zero length leaves it
        // null.
        frame.payload = frame.payloadLen > 0 ? new byte[frame.payloadLen] : null;
        return frame;
    }
}
