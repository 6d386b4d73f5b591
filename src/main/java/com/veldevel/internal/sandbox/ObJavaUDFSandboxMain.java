/*
 * Starts the sandbox process. It reads channel file descriptors from the environment or the
 * arguments, installs the security manager, wraps each descriptor in a SandboxChannelIO, and runs
 * one blocking message loop per channel on its own pool thread. Each loop reads frames and
 * dispatches them by type to RequestHandler; loaderCache and OOM_RESP_PAYLOAD are static and
 * shared by all loops. The main thread waits until every loop has ended, while a SHUTDOWN frame on
 * any channel ends the whole process at once.
 */
package com.veldevel.internal.sandbox;

import com.veldevel.internal.ObJavaUDFSecurityManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Java Sandbox 进程入口。
 *
 * 启动参数: --channel-fds=fd1,fd2,...  或  OB_JAVA_CHANNEL_FDS=fd1,fd2,...
 *
 * 每个 channel 一个同步消息循环，运行在线程池中。
 */
public class ObJavaUDFSandboxMain {

    // 全局共享的 loaderCache，所有 channel 访问
    static final ConcurrentHashMap<JarKey, LoaderEntry> loaderCache = new ConcurrentHashMap<>();

    /** Pre-built OOM response payload, shared across all channels. */
    static final byte[] OOM_RESP_PAYLOAD;
    static {
        // Built once at class init, so an OOM reply needs no allocation. Layout: byte 0x01,
        // big-endian int ERR_JAVA_EXCEPTION (1), then 43 UTF-8 message bytes, giving
        // 1 + 4 + 43 = 48 bytes.
        byte[] msg = "java.lang.OutOfMemoryError: Java heap space".getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(1 + 4 + msg.length);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x01);
        bb.putInt(MsgType.ERR_JAVA_EXCEPTION);
        bb.put(msg);
        OOM_RESP_PAYLOAD = bb.array();
    }

    public static void main(String[] args) {
        int[] fds = parseChannelFds(args);
        // A missing setting (null) and an empty array both end the process with status 1 before
        // anything else starts.
        if (fds == null || fds.length == 0) {
            System.err.println("No channel fds provided. Usage: --channel-fds=fd1,fd2,...");
            System.exit(1);
        }

        ManagementFactory.getRuntimeMXBean().getName();
        // The security manager is installed before any channel is opened or any message is
        // handled.
        ObJavaUDFSecurityManager.init();

        System.err.println("[sandbox] starting with " + fds.length + " channels");

        // 为每个 fd 创建 SandboxChannelIO
        final SandboxChannelIO[] channels = new SandboxChannelIO[fds.length];
        for (int i = 0; i < fds.length; i++) {
            try {
                FileDescriptor fd = createFileDescriptor(fds[i]);
                // The same descriptor backs both streams, so reads and writes share one
                // bidirectional channel; a failure on any descriptor exits with status 1.
                channels[i] = new SandboxChannelIO(new FileInputStream(fd), new FileOutputStream(fd));
            } catch (Exception e) {
                System.err.println("[sandbox] failed to create channel for fd " + fds[i] + ": " + e);
                System.exit(1);
            }
        }

        // 每个 channel 一个线程（daemon=false，保证 JVM 在所有 channel 关闭后才退出）
        ExecutorService workers = Executors.newFixedThreadPool(fds.length);

        for (int i = 0; i < channels.length; i++) {
            final SandboxChannelIO ch = channels[i];
            final int channelIdx = i;
            // The pool size equals the channel count, so every loop gets its own thread and none
            // waits in the queue.
            workers.submit(() -> channelLoop(ch, channelIdx));
        }

        // shutdown accepts no new tasks, and awaitTermination then blocks the main thread until
        // every loop returns; a loop leaves only through an IOException, or through the process
        // exit on SHUTDOWN.
        workers.shutdown();
        try {
            workers.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        System.err.println("[sandbox] all channels closed, exiting");
    }

    /**
     * 每个 channel 的消息循环。单消息级别 catch(Throwable) 兜底：
     * 单条消息处理时抛出的任何异常（包括 OOM/StackOverflow/LinkageError）都在本层被吞掉，
     * channel 线程继续处理下一条消息；只有 IOException 会结束该 channel 的循环。
     */
    static void channelLoop(SandboxChannelIO channel, int channelIdx) {
        while (true) {
            try {
                SandboxFrame frame = channel.readFrame();
                // A null frame has nothing to dispatch, so the loop reads again.
                if (frame == null) continue;

                switch (frame.msgType) {
                    case MsgType.CREATE_SESSION:
                        RequestHandler.handleCreateSession(frame);
                        break;
                    case MsgType.DESTROY_SESSION:
                        RequestHandler.handleDestroySession(frame);
                        break;
                    case MsgType.LOAD_JAR:
                        RequestHandler.handleLoadJar(channel, frame);
                        break;
                    case MsgType.EVICT_STATEMENT:
                        RequestHandler.handleEvictStatement(frame);
                        break;
                    case MsgType.EXECUTE_REQ:
                        RequestHandler.handleExecuteReq(channel, frame);
                        break;
                    case MsgType.SHUTDOWN:
                        System.err.println("[sandbox] channel " + channelIdx + " received SHUTDOWN");
                        // System.exit ends the whole process, and so every channel, not only this
                        // one.
                        System.exit(0);
                        return;
                    // Types with no case here, such as FETCH_CLASS_REQ or CHECK_OBSOLETE_REQ, are
                    // logged as unknown and skipped.
                    default:
                        System.err.println("[sandbox] channel " + channelIdx + " received unknown msg_type=0x"
                                + Integer.toHexString(frame.msgType & 0xFF));
                        break;
                }
            } catch (IOException e) {
                System.err.println("[sandbox] channel " + channelIdx + " IO error: " + e.getMessage());
                // Only an I/O failure ends this channel's loop and frees its pool thread; the
                // other channels keep running.
                break;
            } catch (Throwable t) {
                System.err.println("[sandbox] channel " + channelIdx + " caught Throwable, keeping channel alive: " + t);
            }
        }
    }

    /** 从 args 或 OB_JAVA_CHANNEL_FDS 环境变量解析 fd 列表。 */
    static int[] parseChannelFds(String[] args) {
        String envFds = System.getenv("OB_JAVA_CHANNEL_FDS");
        // The environment variable takes precedence over the argument when it is set and
        // non-empty.
        if (envFds != null && !envFds.isEmpty()) {
            return parseFdList(envFds);
        }
        for (String arg : args) {
            if (arg.startsWith("--channel-fds=")) {
                return parseFdList(arg.substring("--channel-fds=".length()));
            }
        }
        // null tells main that no descriptors were given.
        return null;
    }

    private static int[] parseFdList(String value) {
        // Each part is trimmed, so "3, 4" yields {3, 4}; a non-numeric or empty part makes
        // Integer.parseInt throw NumberFormatException.
        String[] parts = value.split(",");
        int[] fds = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            fds[i] = Integer.parseInt(parts[i].trim());
        }
        return fds;
    }

    /** 通过反射构造 FileDescriptor（JDK 专有，绕过公共 API 限制）。 */
    static FileDescriptor createFileDescriptor(int fd) throws Exception {
        FileDescriptor fileDescriptor = new FileDescriptor();
        // Sets the private int field fd so the FileDescriptor refers to the given OS descriptor
        // number; getDeclaredField or setAccessible can throw, and main treats that as a fatal
        // channel error.
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(fileDescriptor, fd);
        return fileDescriptor;
    }
}
