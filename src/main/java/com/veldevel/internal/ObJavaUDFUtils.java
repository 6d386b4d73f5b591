/*
 * Connects the protobuf value columns to Java calls. getArgGetter picks a reader for an argument
 * column by the value case that is set, and getValueBuilder picks a result writer by the boxed
 * return class. Two lookups find the method to call: findOverload needs exact parameter classes,
 * while findOverloadByValues infers the method from sample values and requires exactly one match.
 */
package com.veldevel.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObJavaUDFUtils {
    public static ObJavaUDFValueGetter getArgGetter(ObJavaUDFArg.Values arg) {
        // One getter per oneof case; a column whose value case is unset reaches the default and
        // fails the whole batch.
        switch (arg.getValuesCase()) {
            case BYTE_VALUES: {
                return new ObJavaUDFValueGetter.ByteValueGetter(arg);
            }
            case SHORT_VALUES: {
                return new ObJavaUDFValueGetter.ShortValueGetter(arg);
            }
            case INT_VALUES: {
                return new ObJavaUDFValueGetter.IntegerValueGetter(arg);
            }
            case LONG_VALUES: {
                return new ObJavaUDFValueGetter.LongValueGetter(arg);
            }
            case FLOAT_VALUES: {
                return new ObJavaUDFValueGetter.FloatValueGetter(arg);
            }
            case DOUBLE_VALUES: {
                return new ObJavaUDFValueGetter.DoubleValueGetter(arg);
            }
            case BIG_DECIMAL_VALUES: {
                return new ObJavaUDFValueGetter.BigDecimalValueGetter(arg);
            }
            case STRING_VALUES: {
                return new ObJavaUDFValueGetter.StringValueGetter(arg);
            }
            case BYTE_BUFFER_VALUES: {
                return new ObJavaUDFValueGetter.ByteBufferGetter(arg);
            }
            default: throw new RuntimeException("Java UDF arg value not set");
        }
    }

    public static ObJavaUDFValueBuilder getValueBuilder(Class<?> resultType, int batchSize) {
        // With no result type, the builder marks every output as null and stores no values.
        if (null == resultType) {
            return new ObJavaUDFValueBuilder.DummyValueBuilder(batchSize);
        }
        // Matched by exact class name, so only these boxed types are accepted; primitive classes
        // such as int, and subclasses, reach the default and throw.
        switch (resultType.getName()) {
            case "java.lang.Byte": {
                return new ObJavaUDFValueBuilder.ByteValueBuilder(batchSize);
            }
            case "java.lang.Short": {
                return new ObJavaUDFValueBuilder.ShortValueBuilder(batchSize);
            }
            case "java.lang.Integer": {
                return new ObJavaUDFValueBuilder.IntegerValueBuilder(batchSize);
            }
            case "java.lang.Long": {
                return new ObJavaUDFValueBuilder.LongValueBuilder(batchSize);
            }
            case "java.lang.Float": {
                return new ObJavaUDFValueBuilder.FloatValueBuilder(batchSize);
            }
            case "java.lang.Double": {
                return new ObJavaUDFValueBuilder.DoubleValueBuilder(batchSize);
            }
            case "java.math.BigDecimal": {
                return new ObJavaUDFValueBuilder.BigDecimalValueBuilder(batchSize);
            }
            case "java.lang.String": {
                return new ObJavaUDFValueBuilder.StringValueBuilder(batchSize);
            }
            case "java.nio.ByteBuffer": {
                return new ObJavaUDFValueBuilder.ByteBufferValueBuilder(batchSize);
            }
            default: throw new RuntimeException(resultType.getName() + " as return type is not supported");
        }
    }

    public static Method findOverload(Class<?> clazz, String methodName, Object[] argTypes)
            throws NoSuchMethodException {
        // Each element must be a Class object; anything else fails with ClassCastException.
        Class<?>[] types = new Class<?>[argTypes.length];
        for (int i = 0; i < argTypes.length; ++i) {
            types[i] = (Class<?>) argTypes[i];
        }
        // getMethod finds only public methods, inherited ones included, whose parameter types are
        // exactly these, and throws NoSuchMethodException otherwise.
        return clazz.getMethod(methodName, types);
    }

    /**
     * argValues[j] holds sample values for parameter j. A public method qualifies when its name
     * and arity match and every non-null sample is an instance of that parameter's type; a column
     * of only nulls matches any type. A boxed value is never assignable to a primitive class, so a
     * primitive parameter matches only a column of nulls.
     */
    public static Method findOverloadByValues(Class<?> clazz, String methodName, Object[][] argValues) {
        Method[] candidates = clazz.getMethods();
        List<Method> evaluates = new ArrayList<>(candidates.length);
        for (int i = 0; i < candidates.length; ++i) {
            if (candidates[i].getName().equals(methodName)
                    && candidates[i].getParameterCount() == argValues.length) {
                boolean isMatch = true;
                Class<?>[] params = candidates[i].getParameterTypes();
                for (int j = 0; j < argValues.length; ++j) {
                    for (int k = 0; k < argValues[j].length; ++k) {
                        // Example: an Integer sample fits a Number or Object parameter but not a
                        // String or int parameter.
                        if (argValues[j][k] != null && !params[j].isAssignableFrom(argValues[j][k].getClass())) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (!isMatch) {
                        break;
                    }
                }
                if (isMatch) {
                    evaluates.add(candidates[i]);
                }
            }
        }
        // More than one match is also an error: with samples {{1},{"a"}}, both f(Integer, String)
        // and f(Number, Object) qualify, so the call fails.
        if (evaluates.isEmpty()) {
            String name = clazz.getName() + "." + methodName;
            throw new RuntimeException("no suitable overload of " + name + " is found");
        } else if (evaluates.size() > 1) {
            String name = clazz.getName() + "." + methodName;
            String msg = "more than one suitable overload of " + name + " is found: " + evaluates;
            throw new RuntimeException(msg);
        }
        return evaluates.get(0);
    }
}
