/*
 * Collects UDF return values into an ObJavaUDFArg.Values protobuf message, with one subclass for
 * each supported Java type. Each addValue appends one byte to the shared null map and, in the
 * typed builders, one value to the matching column, so positions in the two stay aligned. build
 * then attaches the null map and returns the message, so every addValue call must come before it.
 */
package com.veldevel.internal;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

public abstract class ObJavaUDFValueBuilder {
    // 0 for non-null, 1 for null
    protected final ByteString.Output nullMap;
    /**
     * Shared message builder; each subclass sets its column on it, which also selects the value
     * case of its oneof.
     */
    protected final ObJavaUDFArg.Values.Builder result;

    public ObJavaUDFValueBuilder(int size) {
        this.result = ObJavaUDFArg.Values.newBuilder();
        // size is only the initial capacity; the stream grows as needed.
        this.nullMap = ByteString.newOutput(size);
    }

    public abstract void addValue(Object value);

    public ObJavaUDFArg.Values build() {
        result.setNullMap(nullMap.toByteString());
        return result.build();
    }

    /**
     * Writes only null flags and sets no value column, so the message carries a null map and
     * nothing else.
     */
    public static class DummyValueBuilder extends ObJavaUDFValueBuilder {
        public DummyValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            nullMap.write(1);
        }
    }

    public static class ByteValueBuilder extends ObJavaUDFValueBuilder {
        /**
         * Bytes are gathered in a stream and set as one ByteString at build time instead of value
         * by value.
         */
        private final ByteString.Output output;

        public ByteValueBuilder(int size) {
            super(size);
            this.output = ByteString.newOutput(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                // A 0 placeholder keeps the value column aligned with the null map.
                output.write(0);
            } else {
                nullMap.write(0);
                // A value that is not a Byte fails with ClassCastException, which the executor
                // reports as the failure of the call.
                output.write(((Byte) value).byteValue());
            }
        }

        @Override
        public ObJavaUDFArg.Values build() {
            // Must run before super.build, which builds the message.
            result.setByteValues(ObJavaUDFArg.ByteValues.newBuilder().setValue(output.toByteString()));
            return super.build();
        }
    }

    public static class ShortValueBuilder extends ObJavaUDFValueBuilder {
        public ShortValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                // A placeholder for null, so index i of the column still matches byte i of the
                // null map.
                result.getShortValuesBuilder().addValue((short) 0);
            } else {
                nullMap.write(0);
                result.getShortValuesBuilder().addValue(((Short) value).shortValue());
            }
        }
    }

    public static class IntegerValueBuilder extends ObJavaUDFValueBuilder {
        public IntegerValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getIntValuesBuilder().addValue(0);
            } else {
                nullMap.write(0);
                // The cast unboxes the value, so a Long returned for an Integer result type fails
                // here.
                result.getIntValuesBuilder().addValue((Integer) value);
            }
        }
    }

    public static class LongValueBuilder extends ObJavaUDFValueBuilder {
        public LongValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getLongValuesBuilder().addValue(0);
            } else {
                nullMap.write(0);
                result.getLongValuesBuilder().addValue((Long) value);
            }
        }
    }

    public static class FloatValueBuilder extends ObJavaUDFValueBuilder {
        public FloatValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getFloatValuesBuilder().addValue(0F);
            } else {
                nullMap.write(0);
                result.getFloatValuesBuilder().addValue((Float) value);
            }
        }
    }

    public static class DoubleValueBuilder extends ObJavaUDFValueBuilder {
        public DoubleValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getDoubleValuesBuilder().addValue(0D);
            } else {
                nullMap.write(0);
                result.getDoubleValuesBuilder().addValue((Double) value);
            }
        }
    }

    public static class BigDecimalValueBuilder extends ObJavaUDFValueBuilder {
        public BigDecimalValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                // Empty placeholder; the null map, not the empty bytes, marks the value as null.
                result.getBigDecimalValuesBuilder().addValue(ByteString.EMPTY);
            } else {
                nullMap.write(0);
                // Stored as the UTF-8 text of toString, which may use exponent form: new
                // BigDecimal("1E+3") is stored as 1E+3.
                ByteString bs = ByteString.copyFromUtf8(value.toString());
                result.getBigDecimalValuesBuilder().addValue(bs);
            }
        }
    }

    public static class StringValueBuilder extends ObJavaUDFValueBuilder {
        public StringValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getStringValuesBuilder().addValue(ByteString.EMPTY);
            } else {
                nullMap.write(0);
                // An empty string is stored the same way as the null placeholder, and only the
                // null map tells them apart.
                ByteString bs = ByteString.copyFromUtf8((String) value);
                result.getStringValuesBuilder().addValue(bs);
            }
        }
    }

    public static class ByteBufferValueBuilder extends ObJavaUDFValueBuilder {
        public ByteBufferValueBuilder(int size) {
            super(size);
        }

        @Override
        public void addValue(Object value) {
            if (null == value) {
                nullMap.write(1);
                result.getByteBufferValuesBuilder().addValue(ByteString.EMPTY);
            } else {
                nullMap.write(0);
                // Copies the bytes from the buffer's position to its limit, not the whole backing
                // array.
                ByteString bs = ByteString.copyFrom((ByteBuffer) value);
                result.getByteBufferValuesBuilder().addValue(bs);
            }
        }
    }
}
