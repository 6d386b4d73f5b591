/*
 * Byte codes matched against a frame's msgType in the channel loop, plus int error codes. The
 * first eight byte codes pair each request with its reply as odd/even values, 0x01/0x02 through
 * 0x07/0x08; codes 0x09 to 0x0D have no reply code.
 */
package com.veldevel.internal.sandbox;

/**
 * 消息类型常量
 */
public final class MsgType {
    private MsgType() {}

    public static final byte EXECUTE_REQ        = 0x01;
    public static final byte EXECUTE_RESP       = 0x02;
    public static final byte LOAD_JAR           = 0x03;
    public static final byte LOAD_JAR_RESP      = 0x04;
    public static final byte FETCH_CLASS_REQ    = 0x05;
    public static final byte FETCH_CLASS_RESP   = 0x06;
    public static final byte CHECK_OBSOLETE_REQ = 0x07;
    public static final byte CHECK_OBSOLETE_RESP= 0x08;
    public static final byte DESTROY_SESSION    = 0x09;
    public static final byte CREATE_CHANNEL     = 0x0A;
    public static final byte CREATE_SESSION     = 0x0B;
    public static final byte SHUTDOWN           = 0x0C;  // 退出沙箱进程
    public static final byte EVICT_STATEMENT    = 0x0D;

    // 错误码
    public static final int ERR_JAVA_EXCEPTION      = 1;
    public static final int ERR_JAVA_TIMEOUT        = 2;
    public static final int ERR_JAVA_TIMEOUT_STUCK  = 3;
}
