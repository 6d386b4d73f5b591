/*
 * Runs an Oracle-mode static Java method for one session. execute parses the argument batch,
 * allocates the session's CSM, loads the class through the session class loader, and picks an
 * overload using type mappers from ObOraTypeConverter. It then runs the rows on
 * ObSandboxExecutor's shared pool under the same deadline and cancel rules used there. The channel
 * and request id of the current call are kept in fields while it runs, and the loader is built
 * with a reference to this object. When class loading reports ObJavaSessionStateChanged, the
 * loader is replaced and that exception is thrown.
 */
package com.veldevel.internal.sandbox;

import com.google.protobuf.CodedOutputStream;
import com.veldevel.internal.ObJavaSessionStateChanged;
import com.veldevel.internal.ObJavaUDFArg;
import com.veldevel.internal.ObJavaUDFSecurityManager;
import com.veldevel.internal.ObJavaUDFUtils;
import com.veldevel.internal.ObJavaUDFValueBuilder;
import com.veldevel.internal.ObJavaUDFValueGetter;
import com.veldevel.internal.ObOraTypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 沙箱端 Oracle 模式的会话状态。持有该会话的 ObSandboxSessionClassLoader；
 * 会话状态变化时重建该 loader。
 */
public final class ObSandboxOraSessionState {
    private final long sessionId;
    /**
     * Not final: resetClassLoader swaps in a new loader, and each execute loads through whichever
     * loader is current.
     */
    private ObSandboxSessionClassLoader loader;

    /** 当前请求的 channelIO，仅在 execute() 期间非空。 */
    private SandboxChannelIO channelIO;
    /**
     * Unlike channelIO, reqId is not cleared when execute ends and keeps the last value.
     */
    private int reqId;

    public ObSandboxOraSessionState(long sessionId) {
        this.sessionId = sessionId;
        loader = new ObSandboxSessionClassLoader(sessionId, this);
    }

    /**
     * 执行 Oracle 模式的 Java 静态方法。
     *
     * 无论正常返回还是抛出异常，CSM 均在 finally 中还原。
     */
    public ByteBuffer execute(
            SandboxChannelIO channelIO,
            int reqId,
            String className,
            String methodName,
            long timeoutTs,
            Object[] argTypes,
            Object[] expectedTypeNames,
            ByteBuffer argValues,
            Object resultType)
            throws Throwable {
        // 暂存 channel + reqId 供执行期间的类加载使用，执行结束后 channelIO 置空。
        this.channelIO = channelIO;
        this.reqId = reqId;
        ObJavaUDFSecurityManager sm =
                (ObJavaUDFSecurityManager) System.getSecurityManager();
        ByteBuffer ret = null;
        try {
            // The batch is parsed from the raw argValues buffer before the CSM is allocated,
            // because its permissions list feeds allocCSM.
            ObJavaUDFArg.BatchedArgs args = ObJavaUDFArg.BatchedArgs.parseFrom(argValues);
            if (sm != null) {
                sm.allocCSM(sessionId, args.getPermissionsList());
            }
            // 通过 sandbox-side session classloader 加载 class
            Class<?> clazz = loader.loadClass(className);
            // argTypes and expectedTypeNames yield both the classes used for the overload lookup
            // and one optional converter per argument.
            ObOraTypeConverter.Mapper mapper = ObOraTypeConverter.getMapper(argTypes, expectedTypeNames);
            Method method = ObJavaUDFUtils.findOverload(clazz, methodName, mapper.classes);
            // Only static methods are accepted, since invoke below passes a null receiver; an
            // instance method fails with NoSuchMethodException.
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new NoSuchMethodException("Oracle Java method must be static: " + methodName);
            }
            Function<Object, Object> resultMapper = null;
            // With no resultType, results are added unconverted and the value builder receives
            // null as its type.
            if (resultType != null) {
                resultMapper = ObOraTypeConverter.getResultMapper(method.getReturnType(), (Class<?>) resultType);
            }

            // 与 MySQL 模式相同，提交到 udfExecutor
            List<ObJavaUDFValueGetter> argGetters =
                    args.getArgsList().stream()
                            .map(ObJavaUDFUtils::getArgGetter)
                            .collect(Collectors.toList());
            final Function<Object, Object> finalResultMapper = resultMapper;
            final Class<?> finalResultType = (Class<?>) resultType;
            AtomicBoolean taskRunning = new AtomicBoolean(false);
            Future<ObJavaUDFArg.Values> future =
                    ObSandboxExecutor.udfExecutor.submit(
                            () -> {
                                taskRunning.set(true);
                                ObJavaUDFValueBuilder resultBuilder =
                                        ObJavaUDFUtils.getValueBuilder(
                                                finalResultType, (int) args.getBatchSize());
                                try {
                                    Object[] rowArgs = new Object[args.getArgsCount()];
                                    for (int i = 0; i < args.getBatchSize(); i++) {
                                        for (int j = 0; j < args.getArgsCount(); j++) {
                                            Object val = argGetters.get(j).get(i);
                                            // A null mapper entry means the argument value passes
                                            // through unchanged.
                                            if (mapper.mappers[j] != null) {
                                                val = mapper.mappers[j].apply(val);
                                            }
                                            rowArgs[j] = val;
                                        }
                                        // Rows run one at a time, and rowArgs is reused and
                                        // overwritten for each row; unlike
                                        // ObSandboxExecutor.execute, array results are not
                                        // expanded.
                                        Object res = method.invoke(null, rowArgs);
                                        // 对返回值做类型映射
                                        if (finalResultMapper != null) {
                                            res = finalResultMapper.apply(res);
                                        }
                                        resultBuilder.addValue(res);
                                    }
                                    // exception thrown by the invoked method
                                } catch (InvocationTargetException ex) {
                                    throw new CompletionException(ex.getCause());
                                    // any other Throwable
                                } catch (Throwable t) {
                                    throw new CompletionException(t);
                                } finally {
                                    taskRunning.set(false);
                                }
                                return resultBuilder.build();
                            });

            long timeLeft =
                    timeoutTs - (System.currentTimeMillis() * 1000L) - ObSandboxExecutor.SAFETY_MARGIN_US;
            try {
                ObJavaUDFArg.Values returnValues = future.get(timeLeft, TimeUnit.MICROSECONDS);
                // 序列化结果输出，响应结果
                ret = ByteBuffer.allocateDirect(returnValues.getSerializedSize());
                returnValues.writeTo(CodedOutputStream.newInstance(ret));
            } catch (CompletionException | ExecutionException e) {
                throw ObSandboxExecutor.unwrapFutureException(e);
            } catch (TimeoutException e) {
                future.cancel(true);
                ObSandboxExecutor.waitCancelGrace(taskRunning);
                // A worker still running after the grace window is reported with
                // TimeoutStuckException; otherwise the plain timeout is rethrown.
                if (taskRunning.get()) {
                    throw new ObSandboxExecutor.TimeoutStuckException(
                            "Oracle Java routine timed out and worker thread did not exit after interrupt");
                }
                throw e;
            } catch (Throwable e) {
                future.cancel(true);
                throw e;
            }
        } catch (ClassNotFoundException e) {
            // loadClass 期间 ObJavaSessionStateChanged 浮出时重置 ObSandboxSessionClassLoader，
            // 并 re-throw ObJavaSessionStateChanged 终止本次执行。
            if (e.getCause() instanceof ObJavaSessionStateChanged) {
                // Only a ClassNotFoundException caused by ObJavaSessionStateChanged resets the
                // loader, so the next execute loads through a fresh one; any other
                // ClassNotFoundException is rethrown unchanged.
                resetClassLoader();
                throw e.getCause();
            }
            throw e;
        } finally {
            // Runs on every exit path, including parse failures and timeouts, so the CSM is
            // reverted and channelIO cleared even when an exception escapes.
            if (sm != null) {
                sm.revertCSM(sessionId);
            }
            this.channelIO = null;
        }
        // Reached only after the buffer is filled, since every catch above throws.
        return ret;
    }

    /** 获取当前请求的 channelIO；仅在 execute() 调用期间有效。 */
    SandboxChannelIO getChannelIO() {
        // Returns null outside execute, because the field is cleared in finally.
        return channelIO;
    }

    /** 获取当前请求的 reqId；仅在 execute() 调用期间有效。 */
    int getReqId() {
        return reqId;
    }

    /**
     * 用当前 session 重建 ObSandboxSessionClassLoader，用于 re-throw ObJavaSessionStateChanged 前调用。
     */
    private void resetClassLoader() {
        // Later execute calls load classes through the new loader rather than the old one.
        loader = new ObSandboxSessionClassLoader(sessionId, this);
    }
}
