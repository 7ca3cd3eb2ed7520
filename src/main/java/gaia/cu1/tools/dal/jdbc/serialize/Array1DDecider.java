/*
 * Groups deciders for one-dimensional primitive and String arrays. Each decider pairs a fixed
 * default serializer with its own volume threshold, which it hands to
 * ConditionalCompressionDecider. A caller registers a decider with a TypeMap, which records the
 * decider for its array type and the serializer under its format code. At write time getSerializer
 * passes the array's element count, that serializer and the requested compression level to the
 * inherited supplySerializer, which returns the serializer to use. The nested classes differ only
 * in element type, serializer and threshold.
 */
package gaia.cu1.tools.dal.jdbc.serialize;

public class Array1DDecider {
    /**
     * The private constructor stops this holder of nested classes from being instantiated.
     */
    private Array1DDecider() {
    }

    /**
     * Abstract because each subclass must supply getSerializer for its own array type; the
     * threshold is passed to ConditionalCompressionDecider unchanged.
     */
    public static abstract class Generic1DArrayDecider<E> extends ConditionalCompressionDecider<E> {
        /**
         * The default serializer for this element type. It is both registered by format code and
         * handed to supplySerializer, so stored data carries the same type code that register maps
         * back to it.
         */
        protected DalFormatSerializer<E> serializer;

        public Generic1DArrayDecider(DalFormatSerializer<E> in_serializer, int in_noCompressionVolumeThreshold) {
            super(in_noCompressionVolumeThreshold);
            this.serializer = in_serializer;
        }

        /**
         * Must be called before the decider takes effect: registerSerializeType ties the decider
         * to its array type, and registering the serializer under its own type code lets data
         * stored with that code be matched back to it.
         */
        public void register(TypeMap typeMap) {
            typeMap.registerSerializeType(this);
            typeMap.registerSerializerForFormatCode(serializer.getTypeCode(), serializer);
        }
    }


    public static class Int1DArrayDecider extends Generic1DArrayDecider<int[]> {
        public Int1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 7 for 1-dim array of ints
            super(DefaultSerializers.INT_1D_ARRAY_SERIALIZER, 7);
        }

        @Override
        public Serializer<? super int[]> getSerializer(int[] object, int compressionLevel) {
            // Only the length is read from the array, so a null array throws NullPointerException
            // here, and an empty array passes a length of 0. The same holds for every decider
            // below.
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Long1DArrayDecider extends Generic1DArrayDecider<long[]> {

        public Long1DArrayDecider() {
            // noCompressionVolumeThreshold = 3 for long[]
            super(DefaultSerializers.LONG_1D_ARRAY_SERIALIZER, 3);
        }

        @Override
        public Serializer<? super long[]> getSerializer(long[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Float1DArrayDecider extends Generic1DArrayDecider<float[]> {
        public Float1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 7 for 1-dim array of floats
            super(DefaultSerializers.FLOAT_1D_ARRAY_SERIALIZER, 7);
        }

        @Override
        public Serializer<? super float[]> getSerializer(float[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Double1DArrayDecider extends Generic1DArrayDecider<double[]> {

        public Double1DArrayDecider() {
            // noCompressionVolumeThreshold = 3 for double[]
            super(DefaultSerializers.DOUBLE_1D_ARRAY_SERIALIZER, 3);
        }

        @Override
        public Serializer<? super double[]> getSerializer(double[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Short1DArrayDecider extends Generic1DArrayDecider<short[]> {
        public Short1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 12 for 1-dim array of shorts
            super(DefaultSerializers.SHORT_1D_ARRAY_SERIALIZER, 12);
        }

        @Override
        public Serializer<? super short[]> getSerializer(short[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Byte1DArrayDecider extends Generic1DArrayDecider<byte[]> {
        public Byte1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 32 for 1-dim array of byte
            super(DefaultSerializers.BYTE_1D_ARRAY_SERIALIZER, 32);
        }

        @Override
        public Serializer<? super byte[]> getSerializer(byte[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Char1DArrayDecider extends Generic1DArrayDecider<char[]> {
        public Char1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 12 for 1-dim array of chars
            super(DefaultSerializers.CHAR_1D_ARRAY_SERIALIZER, 12);
        }

        @Override
        public Serializer<? super char[]> getSerializer(char[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class Boolean1DArrayDecider extends Generic1DArrayDecider<boolean[]> {
        public Boolean1DArrayDecider() {
            // setting noCompressionVolumeThreshold = 320 for 1-dim array of booleans
            super(DefaultSerializers.BOOLEAN_1D_ARRAY_SERIALIZER, 320);
        }

        @Override
        public Serializer<? super boolean[]> getSerializer(boolean[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }

    public static class String1DArrayDecider extends Generic1DArrayDecider<String[]> {
        public String1DArrayDecider() {
            // Unlike the other deciders, which pass positive thresholds, this one passes -1. Its
            // getSerializer passes the number of strings, not the number of characters.
            super(DefaultSerializers.STRING_1D_ARRAY_SERIALIZER, -1);
        }

        @Override
        public Serializer<? super String[]> getSerializer(String[] object, int compressionLevel) {
            return supplySerializer(object.length, serializer, compressionLevel);
        }
    }
}
