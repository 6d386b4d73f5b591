package com.veldevel.internal;

import com.google.protobuf.ByteString;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

/**
 * Reads one argument column by row index, the mirror of ObJavaUDFValueBuilder. The null map and
 * the value field hold one entry per row, nulls included, so both are read at the same index.
 */
public abstract class ObJavaUDFValueGetter {
    // 0 for non-null, anything else for null
    protected final ByteString nullMap;

    public ObJavaUDFValueGetter(ObJavaUDFArg.Values values) {
        this.nullMap = values.getNullMap();
    }

    /**
     * Returns the boxed value of the row, or null where the null map marks it. The value slot of
     * a null row is only a placeholder and is never read.
     */
    public Object get(int row) {
        return nullMap.byteAt(row) != 0 ? null : getValue(row);
    }

    protected abstract Object getValue(int row);

    public static class ByteValueGetter extends ObJavaUDFValueGetter {
        private final ByteString values;

        public ByteValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            // All rows are packed into one ByteString, one byte per row.
            this.values = values.getByteValues().getValue();
        }

        @Override
        protected Object getValue(int row) {
            return values.byteAt(row);
        }
    }

    public static class ShortValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.ShortValues values;

        public ShortValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getShortValues();
        }

        @Override
        protected Object getValue(int row) {
            // Narrowed back to Short, because UDF methods are found by their exact parameter types.
            return (short) values.getValue(row);
        }
    }

    public static class IntegerValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.IntValues values;

        public IntegerValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getIntValues();
        }

        @Override
        protected Object getValue(int row) {
            return values.getValue(row);
        }
    }

    public static class LongValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.LongValues values;

        public LongValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getLongValues();
        }

        @Override
        protected Object getValue(int row) {
            return values.getValue(row);
        }
    }

    public static class FloatValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.FloatValues values;

        public FloatValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getFloatValues();
        }

        @Override
        protected Object getValue(int row) {
            return values.getValue(row);
        }
    }

    public static class DoubleValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.DoubleValues values;

        public DoubleValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getDoubleValues();
        }

        @Override
        protected Object getValue(int row) {
            return values.getValue(row);
        }
    }

    public static class BigDecimalValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.BigDecimalValues values;

        public BigDecimalValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getBigDecimalValues();
        }

        @Override
        protected Object getValue(int row) {
            // Decimal text as BigDecimal.toString wrote it, exponent form such as "1E+3" included.
            return new BigDecimal(values.getValue(row).toStringUtf8());
        }
    }

    public static class StringValueGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.StringValues values;

        public StringValueGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getStringValues();
        }

        @Override
        protected Object getValue(int row) {
            return values.getValue(row).toStringUtf8();
        }
    }

    public static class ByteBufferGetter extends ObJavaUDFValueGetter {
        private final ObJavaUDFArg.ByteBufferValues values;

        public ByteBufferGetter(ObJavaUDFArg.Values values) {
            super(values);
            this.values = values.getByteBufferValues();
        }

        @Override
        protected Object getValue(int row) {
            // A fresh heap buffer per call, so a UDF that reads or changes it cannot affect other
            // rows.
            return ByteBuffer.wrap(values.getValue(row).toByteArray());
        }
    }
}
