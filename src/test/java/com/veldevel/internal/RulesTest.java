/*
 * Checks the rules the channel jobs depend on, without a channel. Value columns must survive a
 * build and read-back with nulls in place, the Oracle-mode converter must pick the right parameter
 * classes and conversion functions, overload lookup by values must find exactly one fit, and a jar
 * load past its deadline must time out.
 */
package com.veldevel.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.internal.sandbox.Peer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: value columns, Oracle-mode type mapping, overloads and load deadlines. */
class RulesTest {
    @Test
    void everyValueTypeRoundTripsWithNulls() {
        // One sample per boxed type; 1E+3 checks that exponent text survives and the accented
        // string checks UTF-8.
        List<Object> samples = List.of((byte) -3, (short) 300, 70000, 1L << 40, 1.5F, -2.25D,
                new BigDecimal("1E+3"), "h\u00e9llo");
        for (Object sample : samples) {
            // Sample, null, sample: the null in the middle must not shift the later value, because
            // the null map and the values share row indexes.
            ObJavaUDFArg.Values column = Peer.column(sample.getClass(), sample, null, sample);
            assertEquals(Arrays.asList(sample, null, sample), Peer.values(column), sample.getClass().getName());
        }
        // The builder consumes the buffer it is given, so each row gets its own.
        ObJavaUDFArg.Values bytes = Peer.column(ByteBuffer.class, null, ByteBuffer.wrap(new byte[] {0, 7}));
        // ByteBuffer.equals compares remaining bytes, so the read-back buffer equals a fresh wrap
        // of {0, 7}.
        assertEquals(Arrays.asList(null, ByteBuffer.wrap(new byte[] {0, 7})), Peer.values(bytes));
        // A type with no builder is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> ObJavaUDFUtils.getValueBuilder(Object.class, 1));
    }

    @Test
    void oraConverterMapsArgumentsAndResults() throws Exception {
        Object[] argTypes = {Integer.class, String.class};
        // An empty name array means no mapping: classes are the argument types as given and every
        // mapper slot is null.
        ObOraTypeConverter.Mapper plain = ObOraTypeConverter.getMapper(argTypes, new Object[0]);
        assertArrayEquals(argTypes, plain.classes);
        assertArrayEquals(new Object[2], plain.mappers);

        // Each pair takes one converter branch: Integer to long, Double to int, Long to
        // BigDecimal, BigDecimal to double, ByteBuffer to byte[], and String to String, which
        // needs no function.
        ObOraTypeConverter.Mapper mapped = ObOraTypeConverter.getMapper(
                new Object[] {Integer.class, Double.class, Long.class, BigDecimal.class, ByteBuffer.class, String.class},
                new Object[] {"long", "int", "java.math.BigDecimal", "double", "byte[]", "java.lang.String"});
        assertArrayEquals(new Object[] {long.class, int.class, BigDecimal.class, double.class, byte[].class,
                String.class}, mapped.classes);
        assertEquals(5L, mapped.mappers[0].apply(5));
        // intValue truncates toward zero, so 2.9 becomes 2.
        assertEquals(2, mapped.mappers[1].apply(2.9D));
        // 7L goes through its text "7", giving scale 0, which equals new BigDecimal(7).
        assertEquals(new BigDecimal(7), mapped.mappers[2].apply(7L));
        assertEquals(0.5D, mapped.mappers[3].apply(new BigDecimal("0.5")));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) mapped.mappers[4].apply(ByteBuffer.wrap(new byte[] {1, 2})));
        assertNull(mapped.mappers[5]);
        // The wrapper returns null for a null value before any numeric conversion runs.
        assertNull(mapped.mappers[0].apply(null));

        // Boxed int is Integer, not a BigDecimal, so a function is returned and 4 becomes
        // BigDecimal 4.
        Function<Object, Object> result = ObOraTypeConverter.getResultMapper(int.class, BigDecimal.class);
        assertEquals(new BigDecimal(4), result.apply(4));
        // Integer is assignable from boxed int, so no function is needed.
        assertNull(ObOraTypeConverter.getResultMapper(int.class, Integer.class));
        // String to int matches no rule; the exception is thrown while the mapper is built and
        // names both types.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> ObOraTypeConverter.getMapper(new Object[] {String.class}, new Object[] {"int"}));
        assertTrue(e.getMessage().contains("java.lang.String") && e.getMessage().contains("int"), e.getMessage());
    }

    /**
     * f has two unrelated parameter types; g has one parameter type that is a supertype of the
     * other.
     */
    public static class Overloads {
        public void f(Integer x) {}

        public void f(String x) {}

        public void g(Object x) {}

        public void g(Number x) {}
    }

    @Test
    void overloadByValuesNeedsExactlyOneFit() {
        // One argument with two row values: "a" fits only f(String), and the null row does not
        // rule it out.
        assertEquals(String.class, ObJavaUDFUtils.findOverloadByValues(Overloads.class, "f",
                new Object[][] {{"a", null}}).getParameterTypes()[0]);
        // A Long fits neither f(Integer) nor f(String), so the lookup throws.
        assertThrows(RuntimeException.class,
                () -> ObJavaUDFUtils.findOverloadByValues(Overloads.class, "f", new Object[][] {{1L}}));
        // An Integer fits both g(Object) and g(Number); with two fits the lookup is refused
        // instead of taking the more specific one.
        assertThrows(RuntimeException.class,
                () -> ObJavaUDFUtils.findOverloadByValues(Overloads.class, "g", new Object[][] {{1}}));
    }

    @Test
    void loadJarPastDeadlineTimesOut() throws Exception {
        byte[] jar = Peer.jar(Peer.UDF + "Plus");
        // micros(-1) is a deadline one millisecond in the past, so the load is expected to raise
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> new ObJavaUDFClassLoader().loadJar(jar, Peer.micros(-1)));
    }
}
