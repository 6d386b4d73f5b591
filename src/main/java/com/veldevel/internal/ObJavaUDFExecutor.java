/*
 * Runs one batch of a user function. It tags the object's loader with the session id, registers
 * that session's permission policy, calls the chosen method once per row on a pool thread and
 * serializes the collected results. Arguments arrive as a protobuf BatchedArgs in a ByteBuffer,
 * and the result leaves as a direct ByteBuffer holding an ObJavaUDFArg.Values message. The finally
 * block removes the policy and resets the loader's session id to 0.
 */
package com.veldevel.internal;

import com.google.protobuf.CodedOutputStream;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ObJavaUDFExecutor {
    public static ByteBuffer execute(Object obj,
                                     String methodName,
                                     long sessionId,
                                     long timeoutTs,
                                     Object[] argTypes,
                                     ByteBuffer argValues,
                                     Object resultType) throws Throwable {
        // The object must come from an ObJavaUDFClassLoader and the installed security manager
        // must be an ObJavaUDFSecurityManager; otherwise the casts throw ClassCastException.
        ObJavaUDFClassLoader loader = (ObJavaUDFClassLoader) obj.getClass().getClassLoader();
        ObJavaUDFSecurityManager sm = (ObJavaUDFSecurityManager) System.getSecurityManager();
        // Set before any UDF code runs so that the security manager can map its frames to this
        // session.
        loader.setSessionId(sessionId);
        ByteBuffer ret;
        try {
            ObJavaUDFArg.BatchedArgs args = ObJavaUDFArg.BatchedArgs.parseFrom(argValues);
            sm.allocCSM(sessionId, args.getPermissionsList());
            Method evaluate = ObJavaUDFUtils.findOverload(obj.getClass(), methodName, argTypes);
            // A process method may return an array whose elements each become a separate output
            // value, so one input row can give zero or many results.
            boolean isUDTF = "process".equals(methodName);
            List<ObJavaUDFValueGetter> argGetters = args.getArgsList().stream()
                    .map(ObJavaUDFUtils::getArgGetter).collect(Collectors.toList());
            CompletableFuture<ObJavaUDFArg.Values> future = CompletableFuture.supplyAsync(() -> {
                // Batch size is only an initial capacity, because with process the number of
                // values can differ from the number of rows.
                ObJavaUDFValueBuilder resultBuilder = ObJavaUDFUtils
                        .getValueBuilder((Class<?>) resultType, (int) args.getBatchSize());
                try {
                    // One array is refilled for every row; row i takes element i of each argument
                    // column.
                    Object[] rowArgs = new Object[args.getArgsCount()];
                    for (int i = 0; i < args.getBatchSize(); ++i) {
                        for (int j = 0; j < args.getArgsCount(); j++) {
                            rowArgs[j] = argGetters.get(j).get(i);
                        }
                        Object res = evaluate.invoke(obj, rowArgs);
                        // Example: with process, a row that returns new String[]{"a","b"} adds two
                        // values, while a null return adds one null value; other methods add
                        // exactly one value per row.
                        if (res == null || !isUDTF || !res.getClass().isArray()) {
                            resultBuilder.addValue(res);
                        } else {
                            for (int k = 0; k < Array.getLength(res); k++) {
                                resultBuilder.addValue(Array.get(res, k));
                            }
                        }
                    }
                } catch (InvocationTargetException e) {
                    // Unwrapping gives the UDF's own exception, which future.get then reports as
                    // the cause of an ExecutionException.
                    throw new CompletionException(e.getCause());
                } catch (Throwable e) {
                    throw new CompletionException(e);
                }
                return resultBuilder.build();
            });
            // timeoutTs is an absolute deadline in microseconds since the epoch; a deadline 500000
            // past now leaves half a second to wait.
            long timeLeft = timeoutTs - System.currentTimeMillis() * 1000;
            try {
                ObJavaUDFArg.Values returnValues = future.get(timeLeft, TimeUnit.MICROSECONDS);
                ret = ByteBuffer.allocateDirect(returnValues.getSerializedSize());
                returnValues.writeTo(CodedOutputStream.newInstance(ret));
            } catch (CompletionException | ExecutionException e) {
                // Rethrows the failure raised inside the task instead of its wrapper.
                throw e.getCause();
            } catch (Throwable e) {
                // Timeout or interruption: the future is cancelled and the error is passed on.
                future.cancel(true);
                throw e;
            }
        } finally {
            if (null != sm) {
                sm.revertCSM(sessionId);
                loader.setSessionId(0);
            }
        }
        return ret;
    }
}
