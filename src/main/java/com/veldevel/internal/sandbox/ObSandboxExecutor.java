/*
 * Runs a batch of UDF calls on a shared daemon pool under a deadline. execute picks an overload
 * from the argument value types, builds one getter per argument column, and submits a task that
 * invokes the method once per row and gathers the results in a value builder; the caller waits
 * until the deadline minus SAFETY_MARGIN_US. On timeout the task is interrupted and given
 * CANCEL_GRACE_US to stop, and a worker still running after that raises TimeoutStuckException.
 * SecurityContext and enterSecurityContext tie the loader's sessionId to the security manager's
 * per-session CSM so both are undone together; ObSandboxOraSessionState reuses the pool, the
 * unwrapping and the grace wait.
 */
package com.veldevel.internal.sandbox;

import com.veldevel.internal.ObJavaUDFArg;
import com.veldevel.internal.ObJavaUDFClassLoader;
import com.veldevel.internal.ObJavaUDFSecurityManager;
import com.veldevel.internal.ObJavaUDFUtils;
import com.veldevel.internal.ObJavaUDFValueBuilder;
import com.veldevel.internal.ObJavaUDFValueGetter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** 沙箱内的 UDF 执行器。 */
public class ObSandboxExecutor {

    /* ---------- 截止时间预留（微秒，单位均为 us）---------- */
    static final long SAFETY_MARGIN_US = 200_000L; // 200 ms: 留在 deadline 之前的余量
    static final long CANCEL_GRACE_US = 100_000L; // 100 ms: future.cancel(true) 后等待 worker 退出的宽限窗口
    static final long RESPONSE_MARGIN_US =
            100_000L; // 100 ms

    /** 所有 UDF 执行者的共享守护线程池。未使用时按需增长 / 自动回收。 */
    static final ExecutorService udfExecutor =
            Executors.newCachedThreadPool(
                    r -> {
                        // Daemon workers do not keep the JVM alive, so a UDF thread still running
                        // after cancel does not on its own stop the process from exiting.
                        Thread t = new Thread(r, "sandbox-udf-worker");
                        t.setDaemon(true);
                        return t;
                    });

    /* =========================================================
     *  CSM 与 ClassLoader sessionId 的作用域。
     * ========================================================= */
    /** close() 时还原 CSM 并把 loader 的 sessionId 置 0；重复 close() 无效果。 */
    static final class SecurityContext implements AutoCloseable {
        private final ObJavaUDFClassLoader loader;
        private final ObJavaUDFSecurityManager securityManager;
        private final long sessionId;
        private boolean closed;

        SecurityContext(
                ObJavaUDFClassLoader loader,
                ObJavaUDFSecurityManager securityManager,
                long sessionId) {
            this.loader = loader;
            this.securityManager = securityManager;
            this.sessionId = sessionId;
            this.closed = false;
        }

        @Override
        public void close() {
            if (!closed) {
                if (securityManager != null) {
                    securityManager.revertCSM(sessionId);
                }
                loader.setSessionId(0L);
                closed = true;
            }
        }
    }

    /* 逐层剥离 CompletionException / ExecutionException 包装，返回最内层的异常。 */
    static Throwable unwrapFutureException(Throwable e) {
        // Example: an ExecutionException wrapping a CompletionException wrapping an
        // ArithmeticException returns the ArithmeticException; a wrapper whose cause is null is
        // returned as it is, and any other type is returned at once.
        Throwable cause = e.getCause();
        while ((e instanceof CompletionException || e instanceof ExecutionException)
                && cause != null) {
            e = cause;
            cause = e.getCause();
        }
        return e;
    }

    /**
     * 设置 ClassLoader 的 sessionId 并分配 CSM，返回在 close() 时还原两者的 SecurityContext；
     * 分配失败时立即回滚。
     */
    static SecurityContext enterSecurityContext(
            ObJavaUDFClassLoader loader, long sessionId, ObJavaUDFArg.BatchedArgs args)
            throws Throwable {
        // An installed manager of another type makes this cast throw ClassCastException; with no
        // manager installed, sm is null and only the session id is set.
        ObJavaUDFSecurityManager sm = (ObJavaUDFSecurityManager) System.getSecurityManager();
        // The session id is set before the CSM is allocated, so the catch below must reset it on
        // any failure.
        loader.setSessionId(sessionId);
        boolean csmAllocated = false;
        try {
            if (sm != null) {
                sm.allocCSM(sessionId, args.getPermissionsList());
                csmAllocated = true;
            }
            return new SecurityContext(loader, sm, sessionId);
        } catch (Throwable e) {
            // Only a CSM that was actually allocated is reverted, so a failing allocCSM leaves
            // nothing to revert.
            if (csmAllocated) {
                sm.revertCSM(sessionId);
            }
            loader.setSessionId(0L);
            throw e;
        }
    }

    /*
     * =========================================================
     *  Execute
     * =========================================================
     */
    public static ByteBuffer execute(
            Object obj,
            String methodName,
            long timeoutTs,
            ObJavaUDFArg.BatchedArgs args,
            String resultTypeName)
            throws Throwable {
        // One boxed class per argument column drives the overload lookup; for example, INT_VALUES
        // and STRING_VALUES columns look for (Integer, String).
        Object[] argTypes = new Object[args.getArgsCount()];
        for (int i = 0; i < args.getArgsCount(); i++) {
            argTypes[i] = getTypeClassFromValues(args.getArgs(i));
        }
        Method evaluate = ObJavaUDFUtils.findOverload(obj.getClass(), methodName, argTypes);
        // A method named process is treated as a table function, and its array results are
        // expanded below.
        boolean isUDTF = "process".equals(methodName);
        List<ObJavaUDFValueGetter> argGetters = new ArrayList<>();
        for (ObJavaUDFArg.Values v : args.getArgsList()) {
            argGetters.add(ObJavaUDFUtils.getArgGetter(v));
        }
        // 将 resultTypeName 解析为 Class<?> 传给 ValueBuilder 工厂；
        // resultTypeName 为空时传 null。
        Class<?> resultType = null;
        if (resultTypeName != null && !resultTypeName.isEmpty()) {
            // Names that stringToClass does not map go to Class.forName, which throws
            // ClassNotFoundException before any task is submitted.
            resultType = stringToClass(resultTypeName);
        }
        final Class<?> finalResultType = resultType;

        // taskRunning is true only while the worker is inside the task; after a cancel it shows
        // whether the worker has actually left. A task cancelled before it started never sets it.
        AtomicBoolean taskRunning = new AtomicBoolean(false);
        Future<ObJavaUDFArg.Values> future =
                udfExecutor.submit(
                        () -> {
                            taskRunning.set(true);
                            ObJavaUDFValueBuilder resultBuilder =
                                    ObJavaUDFUtils.getValueBuilder(
                                            finalResultType, (int) args.getBatchSize());
                            try {
                                Object[] rowArgs = new Object[args.getArgsCount()];
                                for (int row = 0; row < args.getBatchSize(); row++) {
                                    for (int j = 0; j < args.getArgsCount(); j++) {
                                        rowArgs[j] = argGetters.get(j).get(row);
                                    }
                                    Object res = evaluate.invoke(obj, rowArgs);
                                    // For a table function returning an array, each element
                                    // becomes its own result value, so a row returning {a, b, c}
                                    // adds three values; null and non-array results add one value.
                                    if (res != null && isUDTF && res.getClass().isArray()) {
                                        for (int k = 0; k < Array.getLength(res); k++) {
                                            resultBuilder.addValue(Array.get(res, k));
                                        }
                                    } else {
                                        resultBuilder.addValue(res);
                                    }
                                }
                            } catch (InvocationTargetException ex) {
                                // The exception thrown by the UDF itself is wrapped directly, so
                                // unwrapping yields the UDF's own exception instead of
                                // InvocationTargetException.
                                throw new CompletionException(ex.getCause());
                            } catch (Throwable t) {
                                throw new CompletionException(t);
                            } finally {
                                taskRunning.set(false);
                            }
                            return resultBuilder.build();
                        });

        // timeoutTs is in microseconds, and now in ms times 1000 gives us. A deadline one second
        // away leaves 1_000_000 - 200_000 = 800_000 us to wait; a deadline already past gives zero
        // or less, and get then times out at once unless the task is done.
        long timeLeft = timeoutTs - (System.currentTimeMillis() * 1000L) - SAFETY_MARGIN_US;
        try {
            ObJavaUDFArg.Values returnValues = future.get(timeLeft, TimeUnit.MICROSECONDS);
            byte[] serialized = returnValues.toByteArray();
            return ByteBuffer.wrap(serialized);
        } catch (CompletionException | ExecutionException e) {
            // The unwrapped cause is rethrown, so the caller sees the UDF's own exception.
            throw unwrapFutureException(e);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; a UDF that ignores interrupts keeps running, and
            // the grace wait below detects that.
            future.cancel(true);
            waitCancelGrace(taskRunning);
            if (taskRunning.get()) {
                throw new TimeoutStuckException(
                        "Java UDF timed out and worker thread did not exit after interrupt");
            }
            throw e;
        } catch (Throwable e) {
            // Any other failure, such as an interrupt of the waiting thread, also cancels the task
            // so the worker gets interrupted.
            future.cancel(true);
            throw e;
        }
    }

    // 超时后 worker 线程在宽限窗口内仍未退出
    static final class TimeoutStuckException extends TimeoutException {
        /**
         * Subclass of TimeoutException, so code catching TimeoutException also receives it and can
         * still tell a stuck worker apart.
         */
        TimeoutStuckException(String message) {
            super(message);
        }
    }

    /*
     * ---------- 辅助 ----------
     */
    static Class<?> getTypeClassFromValues(ObJavaUDFArg.Values values) {
        // Maps the protobuf oneof case of a column to a boxed class; an unset or unlisted case
        // gives Object.class.
        switch (values.getValuesCase()) {
            case BYTE_VALUES:
                return Byte.class;
            case SHORT_VALUES:
                return Short.class;
            case INT_VALUES:
                return Integer.class;
            case LONG_VALUES:
                return Long.class;
            case FLOAT_VALUES:
                return Float.class;
            case DOUBLE_VALUES:
                return Double.class;
            case BIG_DECIMAL_VALUES:
                return BigDecimal.class;
            case STRING_VALUES:
                return String.class;
            case BYTE_BUFFER_VALUES:
                return ByteBuffer.class;
            default:
                return Object.class;
        }
    }

    static Class<?> stringToClass(String name) throws ClassNotFoundException {
        // Common value types are returned directly without a lookup; any other name goes to
        // Class.forName.
        switch (name) {
            case "java.lang.Byte":
                return Byte.class;
            case "java.lang.Short":
                return Short.class;
            case "java.lang.Integer":
                return Integer.class;
            case "java.lang.Long":
                return Long.class;
            case "java.lang.Float":
                return Float.class;
            case "java.lang.Double":
                return Double.class;
            case "java.math.BigDecimal":
                return BigDecimal.class;
            case "java.lang.String":
                return String.class;
            case "java.nio.ByteBuffer":
                return ByteBuffer.class;
            default:
                return Class.forName(name);
        }
    }

    /**
     * 在 CANCEL_GRACE_US 微秒窗口内轮询等待 worker 退出；worker 提前退出则提前返回。
     */
    static void waitCancelGrace(AtomicBoolean taskRunning) throws InterruptedException {
        // Polls every 10 ms until the flag drops or 100 ms pass, which is at most about ten
        // sleeps; an interrupt during a sleep propagates as InterruptedException.
        long deadlineNs = System.nanoTime() + TimeUnit.MICROSECONDS.toNanos(CANCEL_GRACE_US);
        while (taskRunning.get() && System.nanoTime() < deadlineNs) {
            Thread.sleep(10);
        }
    }
}
