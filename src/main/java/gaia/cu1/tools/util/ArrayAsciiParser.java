package gaia.cu1.tools.util;

import gaia.cu1.tools.exception.GaiaDataAccessException;

import java.lang.reflect.Array;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;

/**
 * Utility class to parse a string containing elements of an array.
 */

public class ArrayAsciiParser {
	
	/**
	 * Private constructor
	 */
	private ArrayAsciiParser() {}
	
	/**
	 * Counts the dimensions of the given array type.
	 * 
	 * @param type array
	 * @return array dimension count. 
	 */
	private static int getDimension(Class<?> type) {
		int dimension = 0;
		Class<?> clazz = type;
		// Each getComponentType step peels one level: int[][] gives 2, and a non-array class gives
		// 0.
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
			dimension++;
		}
		return dimension;
	}
	
	/**
	 * Transforms an array of elements into a String according to the given delimiters.
	 * 
	 * 
	 * @param arr The array to transform to string.
	 * @param elementDelimiter delimiter for elements in the same row
	 * @param element2DimDelimiter delimiter for elements of different arrays of dimension 2
	 * @param element3DimDelimiter delimiter for elements of different arrays or dimension 3
	 * @return A string representation of an array containing simple elements or array of simple
	 * elements according to the specified delimiters. 
	 */
	public static String toString(Object arr, String elementDelimiter, 
			                      String element2DimDelimiter, String element3DimDelimiter) {
		if (arr != null && arr.getClass().isArray()) {
			int dimension = getDimension(arr.getClass());
			StringBuilder sb = new StringBuilder();
			int len1 = Array.getLength(arr);
			Object arr1;
			Object arr2;
			int len2;
			int len3;
			switch (dimension) {
				case 2:	
					for (int i = 0; i < len1; i++) {
						// A delimiter goes before every row except the first, so none trails. For
						// example {{1,2},{3}} with "," and ";" gives "1,2;3".
						if (i > 0) {
							sb.append(element2DimDelimiter);
						}
						arr1 = Array.get(arr, i);
						// Each row's length is read separately, so ragged rows are written as they
						// are. An empty row adds nothing between its delimiters.
						len2 = Array.getLength(arr1);	
						for (int j=0; j<len2; j++) {
							if (j>0) {
								sb.append(elementDelimiter);
							}
							// Array.get boxes each element, so doubles print as for example "1.0"
							// and chars as the character itself.
							sb.append(String.valueOf(Array.get(arr1, j)));
						}
					}
					break;
				case 3:
					for (int i = 0; i < len1; i++) {
						// Same separator placement one level up: {{{1,2},{3}},{{4}}} with ",", ";"
						// and "|" gives "1,2;3|4".
						if (i > 0) sb.append(element3DimDelimiter);
						arr1 = Array.get(arr, i);
						len2 = Array.getLength(arr1);
						for (int j=0; j<len2; j++) {
							if (j>0) sb.append(element2DimDelimiter);
							arr2 = Array.get(arr1, j);
							len3 = Array.getLength(arr2);
							for (int k = 0; k<len3; k++) {
								if (k>0) sb.append(elementDelimiter);
								sb.append(String.valueOf(Array.get(arr2, k)));
							}
						}
					}
					break;
				// One-dimensional arrays and arrays deeper than three reach here. They return an
				// empty string, since nothing was appended.
				default:
					break;
			}
			return sb.toString();
		}
		else {
			// null gives "null" and a non-array object gives its own toString, so this path never
			// throws.
			return String.valueOf(arr);
		}
	}
	
	/**
	 * Parses a String representation of an array into a multi-dimensional array
	 * with given delimiters.
	 * @param s The String to parse into multi-dimensional array.
	 * @param c Class of the multi-dimensional array.
	 * @param dimension dimension of the array to parse. Supported dimension are 2 and 3.
	 * @param elementDelimiter ascii delimiter for elements in the same row
	 * @param element2DimDelimiter ascii delimiter for elements or arrays of dimension 2
	 * @param element3DimDelimiter ascii delimiter for arrays or dimension 3
	 * @return Object an array of dimension 2 or 3.
	 * @throws GaiaDataAccessException thrown when parsing string representation fails.
	 */
	public static Object parseMultiDimArray(String s, Class<?> c, int dimension, String elementDelimiter,
			String element2DimDelimiter, String element3DimDelimiter) throws GaiaDataAccessException {
		Object result = null;
		// Any dimension other than 2 or 3 returns null without reading s.
		switch (dimension) {
		case 2: 
			result = parse2DimArray(s, c, elementDelimiter, element2DimDelimiter); 
			break;
		case 3: 
			result = parse3DimArray(s, c, elementDelimiter, element2DimDelimiter, element3DimDelimiter); 
			break;
		default:
			break;
		}
		return result; 
	}
	
	/**
	 * Parse an array of 2 dimensions. Beanutils is used to perform the conversion.
	 * @param s The String to parse into 2 dimensions array.
	 * @param c Class of the 2 dimensions array.
	 * @param elementDelimiter ascii delimiter for elements in the same row
	 * @param element2DimDelimiter ascii delimiter for elements of different arrays
	 * @return Object an array of dimension 2.
	 * @throws GaiaDataAccessException thrown when parsing string representation fails.
	 */
	@SuppressWarnings("unchecked")
	private static Object parse2DimArray(String s, Class<?> c, String elementDelimiter,
			String element2DimDelimiter) throws GaiaDataAccessException {
		Object result = null;
		ArrayConverter matrixConverter = null;
		try {
			if (c.equals(short.class)) { // array of shorts
				ShortConverter shortConverter = new ShortConverter();
				ArrayConverter arrayConverter = new ArrayConverter(short[].class, shortConverter);
				matrixConverter = new ArrayConverter(short[][].class, arrayConverter);
				// Only the first character of element2DimDelimiter is used, so a longer delimiter
				// is cut to one character.
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				// Declaring elementDelimiter as allowed characters keeps it inside a row token.
				// The outer converter then splits only on the row delimiter and hands each whole
				// row to arrayConverter. For example "1,2;3" with "," and ";" gives {{1,2},{3}}.
				// setAllowedChars replaces beanutils' default '.' and '-', so they are listed
				// again: a row may start with a negative number, as in "-1,2;3".
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(short[][].class, s);
			} 
			else if (c.equals(int.class)) { // array of integers
				IntegerConverter intConverter = new IntegerConverter();
				ArrayConverter arrayConverter = new ArrayConverter(int[].class, intConverter);
				matrixConverter = new ArrayConverter(int[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(int[][].class, s);
			} 
			else if (c.equals(double.class)) { // array of doubles
				DoubleConverter doubleConverter = new DoubleConverter();
				ArrayConverter arrayConverter = new ArrayConverter(double[].class, doubleConverter);
				matrixConverter = new ArrayConverter(double[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(double[][].class, s);
			} 
			else if (c.equals(byte.class)) { // array of bytes
				ByteConverter byteConverter = new ByteConverter();
				ArrayConverter arrayConverter = new ArrayConverter(byte[].class, byteConverter);
				matrixConverter = new ArrayConverter(byte[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(byte[][].class, s);
			} 
			else if (c.equals(boolean.class)) { // array of booleans
				BooleanConverter booleanConverter = new BooleanConverter();
				ArrayConverter arrayConverter = new ArrayConverter(boolean[].class, booleanConverter);
				matrixConverter = new ArrayConverter(boolean[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(boolean[][].class, s);
			} 
			else if (c.equals(long.class)) { // array of longs
				LongConverter longConverter = new LongConverter();
				ArrayConverter arrayConverter = new ArrayConverter(long[].class, longConverter);
				matrixConverter = new ArrayConverter(long[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(long[][].class, s);
			} 
			else if (c.equals(float.class)) { // array of floats
				FloatConverter floatConverter = new FloatConverter();
				ArrayConverter arrayConverter = new ArrayConverter(float[].class, floatConverter);
				matrixConverter = new ArrayConverter(float[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(float[][].class, s);
			} 
			else if (c.equals(char.class)) { // array of chars 
				CharacterConverter caracterConverter = new CharacterConverter();
				ArrayConverter arrayConverter = new ArrayConverter(char[].class, caracterConverter);
				matrixConverter = new ArrayConverter(char[][].class, arrayConverter);
				matrixConverter.setDelimiter(element2DimDelimiter.charAt(0));
				matrixConverter.setAllowedChars((elementDelimiter + ".-").toCharArray());
				result = matrixConverter.convert(char[][].class, s);
			}
			// Stays null when c is not one of the eight primitive classes, so wrapper types such
			// as Integer.class yield null rather than an exception.
			return result;
		} catch (ConversionException e) {
			// Only ConversionException is wrapped, and only its message is carried over into the
			// new exception.
			throw new GaiaDataAccessException("Exception thrown when parsing multidemnsional array : "
					+ e.getMessage());
		}
	}
	
	/**
	 * Parse an array of 3 dimensions. Beanutils is used to perform the conversion.
	 * @param s The String to parse into 3 dimensions array.
	 * @param c Class of the 3 dimensions array.
	 * @param elementDelimiter ascii delimiter for elements in the same row
	 * @param element2DimDelimiter ascii delimiter for elements of different arrays
	 * @param element3DimDelimiter ascii delimiter for arrays or dimension 3
	 * @return Object an array of dimension 3.
	 * @throws GaiaDataAccessException thrown when parsing string representation fails.
	 */
	@SuppressWarnings("unchecked")
	private static Object parse3DimArray(String s, Class<?> c, String elementDelimiter,
			String element2DimDelimiter, String element3DimDelimiter) throws GaiaDataAccessException {
		Object result = null;
		ArrayConverter matrixConverter = null;
		try {
			if (c.equals(short.class)) { // array of shorts
				ShortConverter shortConverter = new ShortConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(short[].class, shortConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(short[][].class, arrayConverter1);
				// The two inner levels are set up as in parse2DimArray: rows split on
				// element2DimDelimiter, with the element delimiter, '.' and '-' kept inside each
				// row token.
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(short[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				// The outermost converter splits 2D blocks on the first character of
				// element3DimDelimiter. It must treat the first characters of both inner
				// delimiters as allowed characters so that each whole 2D block reaches
				// arrayConverter2 as one token, beside '.' and '-' so that a block may start with
				// a negative number. Unlike the 2D case, only the first character of
				// elementDelimiter is allowed here. For example "1,2;3|4" with ",", ";" and "|"
				// gives {{{1,2},{3}},{{4}}}.
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(short[][][].class, s);
			} 
			else if (c.equals(int.class)) { // array of integers
				IntegerConverter intConverter = new IntegerConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(int[].class, intConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(int[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(int[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(int[][][].class, s);
			} 
			else if (c.equals(double.class)) { // array of doubles
				DoubleConverter doubleConverter = new DoubleConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(double[].class, doubleConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(double[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(double[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(double[][][].class, s);
			} 
			else if (c.equals(byte.class)) { // array of bytes
				ByteConverter byteConverter = new ByteConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(byte[].class, byteConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(byte[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(byte[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(byte[][][].class, s);
			} 
			else if (c.equals(boolean.class)) { // array of booleans
				BooleanConverter booleanConverter = new BooleanConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(boolean[].class, booleanConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(boolean[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(boolean[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(boolean[][][].class, s);
			} 
			else if (c.equals(long.class)) { // array of longs
				LongConverter longConverter = new LongConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(long[].class, longConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(long[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(long[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(long[][][].class, s);
			} 
			else if (c.equals(float.class)) { // array of floats
				FloatConverter floatConverter = new FloatConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(float[].class, floatConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(float[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(float[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(float[][][].class, s);
			} 
			else if (c.equals(char.class)) { // array of chars
				CharacterConverter caracterConverter = new CharacterConverter();
				ArrayConverter arrayConverter1 = new ArrayConverter(char[].class, caracterConverter);
				ArrayConverter arrayConverter2 = new ArrayConverter(char[][].class, arrayConverter1);
				arrayConverter2.setDelimiter(element2DimDelimiter.charAt(0));
				arrayConverter2.setAllowedChars((elementDelimiter + ".-").toCharArray());
				matrixConverter = new ArrayConverter(char[][][].class, arrayConverter2);
				matrixConverter.setDelimiter(element3DimDelimiter.charAt(0));
				char[] allowedChars = { elementDelimiter.charAt(0), element2DimDelimiter.charAt(0), '.', '-' };
				matrixConverter.setAllowedChars(allowedChars);
				result = matrixConverter.convert(char[][][].class, s);
			}
			return result;
		} catch (ConversionException e) {
			throw new GaiaDataAccessException("Exception thrown when parsing multidemnsional array : "
					+ e.getMessage());
		}
	}
}
