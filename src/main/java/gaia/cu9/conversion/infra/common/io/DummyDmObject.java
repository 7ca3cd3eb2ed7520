/*
 * Holds one field for each primitive type and its boxed counterpart, a String, one-dimensional
 * arrays of all of these and a two-dimensional float array, each with a plain getter and setter.
 * Two shared instances are built once at class load. EMPTY keeps every default: numbers are zero,
 * booleans false and references null. FILLED holds extreme values, NaN and null array elements.
 * toString renders every field by content, arrays included, so two instances can be compared
 * through their strings. printMatrix supplies the nested-array part, because Arrays.toString on a
 * float[][] would print the inner arrays' identities rather than their values.
 */
package gaia.cu9.conversion.infra.common.io;

import java.io.Serializable;
import java.util.Arrays;

public class DummyDmObject implements Serializable {
    
    /**
     * Primitive fields cannot hold null and default to zero or false, so EMPTY reports 0 or false
     * for each of them.
     */
    protected byte aPrimitiveByte;
    protected short aPrimitiveShort;
    protected int aPrimitiveInt;
    protected long aPrimitiveLong;
    protected float aPrimitiveFloat;
    protected double aPrimitiveDouble;
    protected boolean aPrimitiveBoolean;
    
    /**
     * Boxed fields default to null, which EMPTY keeps, unlike the primitives above, which always
     * have a value.
     */
    protected Byte aBoxedByte;
    protected Short aBoxedShort;
    protected Integer aBoxedInt;
    protected Long aBoxedLong;
    protected Float aBoxedFloat;
    protected Double aBoxedDouble;
    protected Boolean aBoxedBoolean;
    
    protected String aString;
    
    /**
     * Primitive arrays may themselves be null but their elements cannot; FILLED puts either the
     * two range extremes or a value and NaN in each.
     */
    protected byte[] aPrimitiveByteArray;
    protected short[] aPrimitiveShortArray;
    protected int[] aPrimitiveIntArray;
    protected long[] aPrimitiveLongArray;
    protected float[] aPrimitiveFloatArray;
    protected double[] aPrimitiveDoubleArray;
    protected boolean[] aPrimitiveBooleanArray;
    
    /**
     * Boxed arrays, unlike the primitive ones, may hold null elements; FILLED places a null
     * between the two extreme values of every one.
     */
    protected Byte[] aBoxedByteArray;
    protected Short[] aBoxedShortArray;
    protected Integer[] aBoxedIntArray;
    protected Long[] aBoxedLongArray;
    protected Float[] aBoxedFloatArray;
    protected Double[] aBoxedDoubleArray;
    protected Boolean[] aBoxedBooleanArray;
    
    protected String[] aStringArray;
    
    /**
     * Rows are separate arrays, so they may differ in length or be null; printMatrix prints a null
     * row as null.
     */
    protected float[][] aPrimitiveFloatMatrix;

    /**
     * Explicit no-argument constructor; every field keeps its default, which is how EMPTY is
     * built.
     */
    public DummyDmObject() {
        
    }
    
    public byte getaPrimitiveByte() {
        return this.aPrimitiveByte;
    }

    public void setaPrimitiveByte(byte aPrimitiveByte) {
        this.aPrimitiveByte = aPrimitiveByte;
    }

    public short getaPrimitiveShort() {
        return this.aPrimitiveShort;
    }

    public void setaPrimitiveShort(short aPrimitiveShort) {
        this.aPrimitiveShort = aPrimitiveShort;
    }

    public int getaPrimitiveInt() {
        return this.aPrimitiveInt;
    }

    public void setaPrimitiveInt(int aPrimitiveInt) {
        this.aPrimitiveInt = aPrimitiveInt;
    }

    public long getaPrimitiveLong() {
        return this.aPrimitiveLong;
    }

    public void setaPrimitiveLong(long aPrimitiveLong) {
        this.aPrimitiveLong = aPrimitiveLong;
    }

    public float getaPrimitiveFloat() {
        return this.aPrimitiveFloat;
    }

    public void setaPrimitiveFloat(float aPrimitiveFloat) {
        this.aPrimitiveFloat = aPrimitiveFloat;
    }

    public double getaPrimitiveDouble() {
        return this.aPrimitiveDouble;
    }

    public void setaPrimitiveDouble(double aPrimitiveDouble) {
        this.aPrimitiveDouble = aPrimitiveDouble;
    }

    /**
     * The is prefix is the bean form for a primitive boolean getter; the Boolean counterpart below
     * uses get.
     */
    public boolean isaPrimitiveBoolean() {
        return this.aPrimitiveBoolean;
    }

    public void setaPrimitiveBoolean(boolean aPrimitiveBoolean) {
        this.aPrimitiveBoolean = aPrimitiveBoolean;
    }

    public Byte getaBoxedByte() {
        return this.aBoxedByte;
    }

    public void setaBoxedByte(Byte aBoxedByte) {
        this.aBoxedByte = aBoxedByte;
    }

    public Short getaBoxedShort() {
        return this.aBoxedShort;
    }

    public void setaBoxedShort(Short aBoxedShort) {
        this.aBoxedShort = aBoxedShort;
    }

    public Integer getaBoxedInt() {
        return this.aBoxedInt;
    }

    public void setaBoxedInt(Integer aBoxedInt) {
        this.aBoxedInt = aBoxedInt;
    }

    public Long getaBoxedLong() {
        return this.aBoxedLong;
    }

    public void setaBoxedLong(Long aBoxedLong) {
        this.aBoxedLong = aBoxedLong;
    }

    public Float getaBoxedFloat() {
        return this.aBoxedFloat;
    }

    public void setaBoxedFloat(Float aBoxedeFloat) {
        this.aBoxedFloat = aBoxedeFloat;
    }

    public Double getaBoxedDouble() {
        return this.aBoxedDouble;
    }

    public void setaBoxedDouble(Double aBoxedDouble) {
        this.aBoxedDouble = aBoxedDouble;
    }

    public Boolean getaBoxedBoolean() {
        return this.aBoxedBoolean;
    }

    public void setaBoxedBoolean(Boolean aBoxedBoolean) {
        this.aBoxedBoolean = aBoxedBoolean;
    }

    public String getaString() {
        return this.aString;
    }

    public void setaString(String aString) {
        this.aString = aString;
    }

    public byte[] getaPrimitiveByteArray() {
        return this.aPrimitiveByteArray;
    }

    public void setaPrimitiveByteArray(byte[] aPrimitiveByteArray) {
        this.aPrimitiveByteArray = aPrimitiveByteArray;
    }

    public short[] getaPrimitiveShortArray() {
        return this.aPrimitiveShortArray;
    }

    public void setaPrimitiveShortArray(short[] aPrimitiveShortArray) {
        this.aPrimitiveShortArray = aPrimitiveShortArray;
    }

    public int[] getaPrimitiveIntArray() {
        return this.aPrimitiveIntArray;
    }

    public void setaPrimitiveIntArray(int[] aPrimitiveIntArray) {
        this.aPrimitiveIntArray = aPrimitiveIntArray;
    }

    public long[] getaPrimitiveLongArray() {
        return this.aPrimitiveLongArray;
    }

    public void setaPrimitiveLongArray(long[] aPrimitiveLongArray) {
        this.aPrimitiveLongArray = aPrimitiveLongArray;
    }

    public float[] getaPrimitiveFloatArray() {
        return this.aPrimitiveFloatArray;
    }

    public void setaPrimitiveFloatArray(float[] aPrimitiveFloatArray) {
        this.aPrimitiveFloatArray = aPrimitiveFloatArray;
    }

    public double[] getaPrimitiveDoubleArray() {
        return this.aPrimitiveDoubleArray;
    }

    public void setaPrimitiveDoubleArray(double[] aPrimitiveDoubleArray) {
        this.aPrimitiveDoubleArray = aPrimitiveDoubleArray;
    }

    public boolean[] getaPrimitiveBooleanArray() {
        return this.aPrimitiveBooleanArray;
    }

    public void setaPrimitiveBooleanArray(boolean[] aPrimitiveBooleanArray) {
        this.aPrimitiveBooleanArray = aPrimitiveBooleanArray;
    }

    public Byte[] getaBoxedByteArray() {
        return this.aBoxedByteArray;
    }

    public void setaBoxedByteArray(Byte[] aBoxedByteArray) {
        this.aBoxedByteArray = aBoxedByteArray;
    }

    public Short[] getaBoxedShortArray() {
        return this.aBoxedShortArray;
    }

    public void setaBoxedShortArray(Short[] aBoxedShortArray) {
        this.aBoxedShortArray = aBoxedShortArray;
    }

    public Integer[] getaBoxedIntArray() {
        return this.aBoxedIntArray;
    }

    public void setaBoxedIntArray(Integer[] aBoxedIntArray) {
        this.aBoxedIntArray = aBoxedIntArray;
    }

    public Long[] getaBoxedLongArray() {
        return this.aBoxedLongArray;
    }

    public void setaBoxedLongArray(Long[] aBoxedLongArray) {
        this.aBoxedLongArray = aBoxedLongArray;
    }

    public Float[] getaBoxedFloatArray() {
        return this.aBoxedFloatArray;
    }

    public void setaBoxedFloatArray(Float[] aBoxedFloatArray) {
        this.aBoxedFloatArray = aBoxedFloatArray;
    }

    public Double[] getaBoxedDoubleArray() {
        return this.aBoxedDoubleArray;
    }

    public void setaBoxedDoubleArray(Double[] aBoxedDoubleArray) {
        this.aBoxedDoubleArray = aBoxedDoubleArray;
    }

    public Boolean[] getaBoxedBooleanArray() {
        return this.aBoxedBooleanArray;
    }

    public void setaBoxedBooleanArray(Boolean[] aBoxedBooleanArray) {
        this.aBoxedBooleanArray = aBoxedBooleanArray;
    }

    public String[] getaStringArray() {
        return this.aStringArray;
    }

    public void setaStringArray(String[] aStringArray) {
        this.aStringArray = aStringArray;
    }
    
    public float[][] getaPrimitiveFloatMatrix() {
        return this.aPrimitiveFloatMatrix;
    }
    
    public void setaPrimitiveFloatMatrix(float[][] aPrimitiveFloatMatrix) {
        this.aPrimitiveFloatMatrix = aPrimitiveFloatMatrix;
    }

    /**
     * Returns the shared EMPTY instance rather than a new one, so a setter called on the result
     * changes what every later caller receives.
     */
    public static DummyDmObject getEmpty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        // Arrays go through Arrays.toString, which prints a null array and null elements as null
        // and NaN as NaN; the float matrix goes through printMatrix instead. Every field appears
        // by name in a fixed order, so a mismatch in any single field changes the resulting
        // string.
        return "DummyDmObject [aPrimitiveByte=" + aPrimitiveByte
                + ", aPrimitiveShort=" + aPrimitiveShort + ", aPrimitiveInt="
                + aPrimitiveInt + ", aPrimitiveLong=" + aPrimitiveLong
                + ", aPrimitiveFloat=" + aPrimitiveFloat
                + ", aPrimitiveDouble=" + aPrimitiveDouble
                + ", aPrimitiveBoolean=" + aPrimitiveBoolean + ", aBoxedByte="
                + aBoxedByte + ", aBoxedShort=" + aBoxedShort + ", aBoxedInt="
                + aBoxedInt + ", aBoxedLong=" + aBoxedLong + ", aBoxedFloat="
                + aBoxedFloat + ", aBoxedDouble=" + aBoxedDouble
                + ", aBoxedBoolean=" + aBoxedBoolean + ", aString=" + aString
                + ", aPrimitiveByteArray="
                + Arrays.toString(aPrimitiveByteArray)
                + ", aPrimitiveShortArray="
                + Arrays.toString(aPrimitiveShortArray)
                + ", aPrimitiveIntArray=" + Arrays.toString(aPrimitiveIntArray)
                + ", aPrimitiveLongArray="
                + Arrays.toString(aPrimitiveLongArray)
                + ", aPrimitiveFloatArray="
                + Arrays.toString(aPrimitiveFloatArray)
                + ", aPrimitiveDoubleArray="
                + Arrays.toString(aPrimitiveDoubleArray)
                + ", aPrimitiveBooleanArray="
                + Arrays.toString(aPrimitiveBooleanArray) + ", aBoxedByteArray="
                + Arrays.toString(aBoxedByteArray) + ", aBoxedShortArray="
                + Arrays.toString(aBoxedShortArray) + ", aBoxedIntArray="
                + Arrays.toString(aBoxedIntArray) + ", aBoxedLongArray="
                + Arrays.toString(aBoxedLongArray) + ", aBoxedFloatArray="
                + Arrays.toString(aBoxedFloatArray) + ", aBoxedDoubleArray="
                + Arrays.toString(aBoxedDoubleArray) + ", aBoxedBooleanArray="
                + Arrays.toString(aBoxedBooleanArray) + ", aStringArray="
                + Arrays.toString(aStringArray) + ", aPrimitiveFloatMatrix="
                + printMatrix(aPrimitiveFloatMatrix) + "]";
    }
    
    /**
     * Builds a bracketed, comma-separated list of rows; for {{1, 2}, {3, 4}} the result is [[1.0,
     * 2.0], [3.0, 4.0]].
     */
    protected String printMatrix(float[][] matrix) {
        // Returning null makes the concatenation in toString print null, the same text
        // Arrays.toString gives for the other null arrays.
        if (matrix == null) {
            return null;
        }
        
        StringBuffer buffer = new StringBuffer("[");
        
        // An empty matrix skips this branch and yields []; appending row 0 before the loop keeps a
        // separator from appearing ahead of the first row.
        if (matrix.length>0) {
            
            buffer.append(Arrays.toString(matrix[0]));
            
            for(int i=1; i<matrix.length; ++i) {
                buffer.append(", ").append(Arrays.toString(matrix[i]));
            }
        }
        
        buffer.append("]");
        
        return buffer.toString();
    }

    /**
     * Both instances are created before the static block below runs, because static initialisers
     * execute in textual order; the block then fills FILLED in place.
     */
    protected static final DummyDmObject EMPTY = new DummyDmObject();
    /**
     * FILLED has no accessor and is reached directly by same-package code, as the test does when
     * comparing its printed form with a read-back object.
     */
    protected static final DummyDmObject FILLED = new DummyDmObject();

    static {
        // Integer-typed fields take the maximum value of their width.
        FILLED.aPrimitiveByte = Byte.MAX_VALUE;
        FILLED.aPrimitiveShort = Short.MAX_VALUE;
        FILLED.aPrimitiveInt = Integer.MAX_VALUE;
        FILLED.aPrimitiveLong = Long.MAX_VALUE;
        FILLED.aPrimitiveFloat = 1.5625e-1F;
        FILLED.aPrimitiveDouble = 1.171875e-2;
        // false is also the default, so this field prints the same in FILLED and EMPTY; the boxed
        // Boolean below is set to true instead.
        FILLED.aPrimitiveBoolean = false;

        FILLED.aBoxedByte = Byte.MAX_VALUE;
        FILLED.aBoxedShort = Short.MAX_VALUE;
        FILLED.aBoxedInt = Integer.MAX_VALUE;
        FILLED.aBoxedLong = Long.MAX_VALUE;
        FILLED.aBoxedFloat = 1.5625e-1F;
        FILLED.aBoxedDouble = 1.171875e-2;
        FILLED.aBoxedBoolean = true;

        FILLED.aString = "This is a string";

        // Each primitive integer array pairs the type's maximum and minimum, covering both ends of
        // the signed range.
        FILLED.aPrimitiveByteArray = new byte[] { Byte.MAX_VALUE, Byte.MIN_VALUE };
        FILLED.aPrimitiveShortArray = new short[] { Short.MAX_VALUE, Short.MIN_VALUE };
        FILLED.aPrimitiveIntArray = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
        FILLED.aPrimitiveLongArray = new long[] { Long.MAX_VALUE,
                Long.MIN_VALUE };
        // NaN sits beside an ordinary value; Arrays.toString prints it as NaN, so a string
        // comparison treats two NaNs as equal even though NaN != NaN numerically.
        FILLED.aPrimitiveFloatArray = new float[] { 1.5625e-1F, Float.NaN };
        FILLED.aPrimitiveDoubleArray = new double[] { 1.171875e-2, Double.NaN };
        FILLED.aPrimitiveBooleanArray = new boolean[] { true, false };

        // Each boxed array has three elements with null at index 1, the position the test checks
        // for null after reading back.
        FILLED.aBoxedByteArray = new Byte[] { Byte.MAX_VALUE, null, Byte.MIN_VALUE };
        FILLED.aBoxedShortArray = new Short[] { Short.MAX_VALUE, null, Short.MIN_VALUE };
        FILLED.aBoxedIntArray = new Integer[] { Integer.MAX_VALUE, null, Integer.MIN_VALUE };
        FILLED.aBoxedLongArray = new Long[] { Long.MAX_VALUE, null,
                Long.MIN_VALUE };
        FILLED.aBoxedFloatArray = new Float[] { 1.5625e-1F, null, Float.NaN };
        FILLED.aBoxedDoubleArray = new Double[] { 1.171875e-2, null, Double.NaN };
        FILLED.aBoxedBooleanArray = new Boolean[] { true, null, false };

        // Strings follow the boxed-array pattern, with null at index 1.
        FILLED.aStringArray = new String[] { "String 1", null, "String 2" };
        
        // The integer literals are widened to float, so the rows print as [1.0, 2.0] and [3.0,
        // 4.0].
        FILLED.aPrimitiveFloatMatrix = new float[][] { { 1  , 2 }, 
                                                       { 3, 4 } };
    }
}
