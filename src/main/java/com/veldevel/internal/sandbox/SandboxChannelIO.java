/*
 * Moves length-prefixed frames over an input and output stream pair: readFrame reads a 12-byte
 * header and then the payload, while writeFrame writes the header and payload and flushes. When a
 * payload cannot be allocated, readFrame skips it, sends an OOM reply and returns null, so callers
 * must handle a null frame. The channel also carries the UDF object that RequestHandler keeps
 * between iterate and terminate calls. readFrame and sendOomResp share one header buffer, so reads
 * and OOM replies on one channel must not overlap.
 */
package com.veldevel.internal.sandbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes frames on a pair of streams.
 */
public class SandboxChannelIO {
    private final InputStream in;
    private final OutputStream out;
    /**
     * A plain field on the channel; it holds the object used by iterate together with the udf and
     * session ids it was created for.
     */
    public Object threadLocalUdfObj;
    public long threadLocalUdfId;
    public long threadLocalUdfSessionId;

    /**
     * Preallocated so sendOomResp can build a header without allocating.
     */
    private final byte[] headerBuf = new byte[SandboxFrame.HEADER_SIZE];
    /**
     * Fixed buffer that lets drain skip a payload without allocating.
     */
    private final byte[] drainBuf = new byte[4096];

    public SandboxChannelIO(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Read exactly {@code len} bytes into {@code buf}, looping until filled. */
    private void readFully(byte[] buf, int off, int len) throws IOException {
        // Loops over partial reads; end of stream before len bytes is an IOException reporting how
        // many bytes arrived.
        int filled = 0;
        while (filled < len) {
            int n = in.read(buf, off + filled, len - filled);
            if (n < 0) {
                throw new IOException("EOF while reading frame (read " + filled + "/" + len + " bytes)");
            }
            filled += n;
        }
    }

    /**
     * Read and decode one frame. Does not interpret the payload.
     * Caller accesses frame.reqId, frame.msgType, frame.payload directly.
     */
    public SandboxFrame readFrame() throws IOException {
        readFully(headerBuf, 0, SandboxFrame.HEADER_SIZE);
        SandboxFrame frame = new SandboxFrame();
        try {
            SandboxFrame.parseHeader(headerBuf, frame);
        } catch (IllegalArgumentException e) {
            // 魔数错误或 payload_len 异常 → 不可恢复，抛出 IOException 由上层断开连接
            throw new IOException("invalid frame header: " + e.getMessage(), e);
        }
        // A zero-length payload leaves frame.payload null rather than an empty array.
        if (frame.payloadLen > 0) {
            try {
                // If the payload array cannot be allocated, its bytes are still consumed so the
                // next read starts at a header, an OOM reply goes out, and null is returned.
                frame.payload = new byte[frame.payloadLen];
            } catch (OutOfMemoryError oom) {
                drain(frame.payloadLen);
                sendOomResp(frame.reqId, respTypeFor(frame.msgType));
                return null;
            }
            readFully(frame.payload, 0, frame.payloadLen);
        }
        return frame;
    }

    /** Discard {@code len} bytes from the stream without allocating a new buffer. */
    private void drain(int len) throws IOException {
        // Reads at most 4096 bytes at a time; draining 10000 bytes takes reads of 4096, 4096 and
        // 1808.
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(drainBuf, 0, remaining < drainBuf.length
                    ? remaining : drainBuf.length);
            if (n < 0) {
                throw new IOException("EOF while draining frame payload");
            }
            remaining -= n;
        }
    }

    private static byte respTypeFor(byte reqType) {
        // Picks the reply type for an OOM answer to a request whose payload was dropped.
        switch (reqType) {
            // LOAD_JAR is answered with LOAD_JAR_RESP. Every other type is answered with
            // EXECUTE_RESP.
            case MsgType.LOAD_JAR:
                return MsgType.LOAD_JAR_RESP;
            default:
                return MsgType.EXECUTE_RESP;
        }
    }

    /** OOM 降级响应：不分配新数组（OOM 后内存可能耗尽），直接写预构建的常量 payload。 */
    public void sendOomResp(int reqId, byte respMsgType) {
        // Writes the same big-endian layout as encodeHeader by hand into headerBuf; I/O errors are
        // ignored.
        try {
            byte[] p = ObJavaUDFSandboxMain.OOM_RESP_PAYLOAD;
            headerBuf[0] = (byte)(SandboxFrame.MAGIC >>> 8);
            headerBuf[1] = (byte) SandboxFrame.MAGIC;
            headerBuf[2] = SandboxFrame.VERSION;
            headerBuf[3] = (byte)(reqId >>> 24);
            headerBuf[4] = (byte)(reqId >>> 16);
            headerBuf[5] = (byte)(reqId >>> 8);
            headerBuf[6] = (byte) reqId;
            headerBuf[7] = respMsgType;
            headerBuf[8] = (byte)(p.length >>> 24);
            headerBuf[9] = (byte)(p.length >>> 16);
            headerBuf[10] = (byte)(p.length >>> 8);
            headerBuf[11] = (byte) p.length;
            out.write(headerBuf, 0, SandboxFrame.HEADER_SIZE);
            out.write(p, 0, p.length);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** Encode and write a frame. */
    public void writeFrame(SandboxFrame frame) throws IOException {
        // The header's length comes from the payload array, and a null or empty payload writes
        // only the header.
        byte[] hdr = frame.encodeHeader();
        out.write(hdr);
        if (frame.payload != null && frame.payload.length > 0) {
            out.write(frame.payload);
        }
        out.flush();
    }

    /** Convenience: write with explicit fields. */
    public void writeFrame(int reqId, byte msgType, byte[] payload) throws IOException {
        writeFrame(new SandboxFrame(reqId, msgType, payload));
    }
}
