package com.veldevel.internal;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Maps Oracle-mode argument columns to the parameter types a routine was declared with, and its
 * return value to the type the result builder takes.
 */
public final class ObOraTypeConverter {
    private ObOraTypeConverter() {}

    private static final Map<String, Class<?>> NAMED_TYPES = Map.of(
            "byte", byte.class, "short", short.class, "int", int.class, "long", long.class,
            "float", float.class, "double", double.class, "boolean", boolean.class,
            "char", char.class, "byte[]", byte[].class);

    private static final Map<Class<?>, Class<?>> BOXED_TYPES = Map.of(
            byte.class, Byte.class, short.class, Short.class, int.class, Integer.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class,
            boolean.class, Boolean.class, char.class, Character.class, void.class, Void.class);

    // The kinds converted into each other through Number.
    private static final List<Class<?>> NUMERIC_TYPES = Arrays.asList(
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
            BigDecimal.class);

    /**
     * classes are the parameter types to look the method up by. mappers hold one entry per
     * argument, null where the value passes unchanged.
     */
    public static final class Mapper {
        public final Object[] classes;
        public final Function<Object, Object>[] mappers;

        @SuppressWarnings("unchecked")
        Mapper(Object[] classes) {
            this.classes = classes;
            this.mappers = new Function[classes.length];
        }
    }

    /**
     * Without expected names (null or empty) the argument classes are used as they are. A name is
     * a primitive, byte[] or a class name for Class.forName.
     */
    public static Mapper getMapper(Object[] argTypes, Object[] expectedTypeNames)
            throws ClassNotFoundException {
        if (expectedTypeNames == null || expectedTypeNames.length == 0) {
            return new Mapper(argTypes);
        }
        Mapper mapper = new Mapper(new Object[expectedTypeNames.length]);
        for (int i = 0; i < expectedTypeNames.length; i++) {
            String name = (String) expectedTypeNames[i];
            Class<?> paramType = NAMED_TYPES.get(name);
            if (paramType == null) {
                paramType = Class.forName(name);
            }
            mapper.classes[i] = paramType;
            mapper.mappers[i] = converter((Class<?>) argTypes[i], paramType);
        }
        return mapper;
    }

    /**
     * Null where the boxed return type already is resultType. Otherwise each returned value is
     * converted by the same rules as the arguments.
     */
    public static Function<Object, Object> getResultMapper(Class<?> returnType, Class<?> resultType) {
        return converter(returnType, resultType);
    }

    /**
     * Null when from already fits to. Otherwise a function that keeps null as null and converts
     * numeric kinds into each other, ByteBuffer to byte[] and byte[] to ByteBuffer. Any other pair
     * throws at once, naming both types.
     */
    private static Function<Object, Object> converter(Class<?> from, Class<?> to) {
        Class<?> boxedFrom = BOXED_TYPES.getOrDefault(from, from);
        Class<?> boxedTo = BOXED_TYPES.getOrDefault(to, to);
        if (boxedTo.isAssignableFrom(boxedFrom)) {
            return null;
        }
        Function<Object, Object> convert;
        if (NUMERIC_TYPES.contains(boxedFrom) && NUMERIC_TYPES.contains(boxedTo)) {
            convert = value -> convertNumber((Number) value, boxedTo);
        } else if (boxedFrom == ByteBuffer.class && boxedTo == byte[].class) {
            convert = value -> {
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            };
        } else if (boxedFrom == byte[].class && boxedTo == ByteBuffer.class) {
            convert = value -> ByteBuffer.wrap((byte[]) value);
        } else {
            throw new IllegalArgumentException("cannot convert " + from.getTypeName()
                    + " to " + to.getTypeName());
        }
        return value -> value == null ? null : convert.apply(value);
    }

    private static Object convertNumber(Number value, Class<?> to) {
        if (to == Byte.class) {
            return value.byteValue();
        } else if (to == Short.class) {
            return value.shortValue();
        } else if (to == Integer.class) {
            return value.intValue();
        } else if (to == Long.class) {
            return value.longValue();
        } else if (to == Float.class) {
            return value.floatValue();
        } else if (to == Double.class) {
            return value.doubleValue();
        }
        // Through the decimal text, so 0.1F gives 0.1 and not its binary expansion.
        return new BigDecimal(value.toString());
    }
}
