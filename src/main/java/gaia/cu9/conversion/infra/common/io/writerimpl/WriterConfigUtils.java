/*
 * Static helpers read typed settings out of a loosely typed option map, where each value may
 * arrive already typed, as text or in another accepted form. Every getter looks up the label and
 * returns null or the caller's default when the map is null or holds no non-null value for it.
 * Otherwise it tries the value's accepted types in turn and wraps conversion failures in a
 * RuntimeException that names the label and value. Values of types that fit no branch either
 * throw, or, in the number and boolean getters, log a warning and fall back to the default.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Auxiliary static methods to decode the writer options
 *
 */
public class WriterConfigUtils {
    /**
     * Gets an option that is an instance of a given class, or the name of the instance class.
     * @param objectClass
     * @param propLabel
     * @param options
     * @return the instance
     */
    @SuppressWarnings("unchecked")
    public static <D> D getObject(Class<D> objectClass, String propLabel, Map<String,?> options) {
        // A null options map, a missing label and a label mapped to null all return null without
        // error.
        if (options != null && options.get(propLabel) != null) {
            D result = null;
            Object option = options.get(propLabel);
            try {
                // Branches are tried in order: a ready instance is returned unchanged, a Class
                // object is instantiated through its no-argument constructor, and a String is
                // loaded as a fully qualified class name and instantiated the same way.
                if (objectClass.isAssignableFrom(option.getClass())) {
                    result = (D)option;
                }
                else if (option instanceof Class && objectClass.isAssignableFrom((Class<?>) option)) {
                    Constructor<D> constructor = ((Class<D>)option).getDeclaredConstructor();
                    result = constructor.newInstance();
                }
                else if (option instanceof String) {
                    Class<?> generatorClass = Class.forName((String)option);
                    result = (D)generatorClass.getDeclaredConstructor().newInstance();
                }
            }
            catch (Exception e) {
                // Missing classes, missing no-argument constructors and exceptions thrown by the
                // constructor all end up here, with the cause kept.
                String msg = "Error obtaining an instance of "+objectClass+" from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            // Reached when the value is none of the three accepted forms, for example an Integer,
            // or a Class that is not a subtype of objectClass.
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass();
                throw new RuntimeException(msg);
            }
            return result;
        }
        return null;
    }

    /**
     * Gets an option that is map of key-value pairs (maybe a serialized JSON)
     * @param propLabel
     * @param options
     * @return the map
     */
    public static Map<String,String> getMap(String propLabel, Map<String,?> options) {
        Map<String,String> result = null;
        Map<?,?> optionValue = null;
        // Returns null, not an empty map, when the label is absent or the value is neither a Map
        // nor a String.
        if (options != null && options.get(propLabel) != null) {
            Object option = options.get(propLabel);
            if (option instanceof Map) {
                optionValue = (Map<?,?>)option;
            }
            else if (option instanceof String) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // A fresh Jackson mapper parses text such as {"a":1,"b":null} into a map;
                    // malformed JSON, or JSON that is not an object, raises the wrapped error
                    // below.
                    optionValue = mapper.readValue((String)option, Map.class);
                }
                catch (Exception e) {
                    throw new RuntimeException("Error parsing String as a JSON map: '"+option+"'", e);
                }
            }
            if (optionValue != null) {
                // Keys and values are flattened with toString, so the example above yields a ->
                // "1" and b -> null, and nested objects become their Map text form; LinkedHashMap
                // keeps the entry order of the source map.
                result = new LinkedHashMap<String,String>();
                for (Map.Entry<?,?> entry : optionValue.entrySet()) {
                    String key   = entry.getKey().toString();
                    String value = (entry.getValue() == null) ? null : entry.getValue().toString();
                    result.put(key, value);
                }
            }
        }
        return result;
    }
    
    public static boolean getBoolean(String propLabel, Map<String,?> options, boolean defaultValue) {
        Boolean result = null;
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            try {           
                // Only the text "true", in any letter case, reads as true; any other string, such
                // as "yes" or "1", gives false rather than the default.
                if (option instanceof Boolean) {
                    result = (Boolean) option;
                }
                else if (option instanceof String) {
                    result = Boolean.valueOf(option.toString());
                }
            }
            catch (Exception e) {
                String msg = "Error reading a boolean from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            // Reached for types other than Boolean and String, such as the Integer 1; a warning is
            // logged and the default is used instead of failing.
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass()+", using default value: "+defaultValue;
                LoggerFactory.getLogger(WriterConfigUtils.class).warn(msg);
            }
        }
        if (result == null) result = defaultValue;
        return result;
    }
    
    /**
     * Gets an option that is an Integer.
     * @param propLabel
     * @param options
     * @return the Integer
     */
    public static int getInteger(String propLabel, Map<String,?> options, int defaultValue) {
        Integer result = null;
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            try {
                // Any Number is narrowed with intValue, so 3.9 becomes 3 and a Long above
                // Integer.MAX_VALUE wraps around; strings must be plain decimal text, since " 12"
                // with a space makes parseInt throw and the error is wrapped below.
                if (option instanceof java.lang.Number) {
                    result = ((Number) option).intValue();
                }
                else if (option instanceof String) {
                    result = Integer.parseInt(option.toString());
                }
            }
            catch (Exception e) {
                String msg = "Error reading an integer from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            // Types other than Number and String, such as Boolean, log a warning and fall back to
            // the default.
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass()+", using default value: "+defaultValue;
                LoggerFactory.getLogger(WriterConfigUtils.class).warn(msg);
            }
        }
        if (result == null) result = defaultValue;
        return result;
    }
    
    /**
     * Gets an option that is a Long.
     * @param propLabel
     * @param options
     * @return the Long
     */
    public static long getLong(String propLabel, Map<String,?> options, long defaultValue) {
        Long result = null;
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            try {
                // Any Number is narrowed with longValue, so 2.5 becomes 2; strings go through
                // parseLong and fail on decimals or surrounding spaces.
                if (option instanceof java.lang.Number) {
                    result = ((Number) option).longValue();
                }
                else if (option instanceof String) {
                    result = Long.parseLong(option.toString());
                }
            }
            catch (Exception e) {
                String msg = "Error reading a long from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass()+", using default value: "+defaultValue;
                LoggerFactory.getLogger(WriterConfigUtils.class).warn(msg);
            }
        }
        if (result == null) result = defaultValue;
        return result;
    }
    
    public static Path getPath(String propLabel, Map<String,?> options) {
        Path result = null;
        // An absent option returns null, while a present value of an unsupported type throws
        // instead of returning null.
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            try {           
                // Path values are returned as they are, File values are converted, and strings are
                // parsed with the default file system, where an invalid path string is wrapped
                // below.
                if (option instanceof Path) {
                    result = (Path) option;
                }
                else if (option instanceof File) {
                    result = ((File) option).toPath();
                }
                else if (option instanceof String) {
                    result = Paths.get(option.toString());
                }
            }
            catch (Exception e) {
                String msg = "Error reading a Path from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass();
                throw new RuntimeException(msg);
            }
        }
        return result;
    }
    
    public static String getString(String propLabel, Map<String,?> options, String defaultValue) {
        String result = null;
        // Any non-null value, whatever its type, becomes text through toString; only a null map, a
        // missing label or a null value gives the default.
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            if (option!=null) {
                result = option.toString();
            }
            else {
                result = defaultValue;
            }
        }
        if (result == null) result = defaultValue;
        return result;
    }
    
    public static String[] getStrings(String propLabel, Map<String,?> options) {
        String[] result = null;
        if (options!=null && options.get(propLabel)!=null ) {
            Object option = options.get(propLabel);
            try {           
                // A string is split on commas and each part trimmed, so "a, b ,c" gives [a, b, c];
                // split drops trailing empty parts, so "a,b," gives [a, b], while an empty string
                // gives one empty element.
                if (option instanceof String) {
                    String[] values = ((String)option).split(",");
                    result = new String[values.length];
                    for (int i=0; i < values.length; i++) {
                        result[i] = values[i].trim();
                    }
                }
                else if (option instanceof Collection) {
                    Collection<?> col = (Collection<?>)option;
                    result = new String[col.size()];
                    int i = 0;
                    for (Object value : col) {
                        result[i] = value.toString().trim();
                        i++;
                    }
                }
                else if (option.getClass().isArray()) {
                    int size = Array.getLength(option);
                    result = new String[size];
                    for (int i=0; i < size; i++) {
                        result[i] = Array.get(option, i).toString().trim();
                    }
                }
            }
            catch (Exception e) {
                String msg = "Error reading a String[] from option "+propLabel+" = "+option;
                throw new RuntimeException(msg,e);
            }
            // Values that are none of String, Collection or array throw, while an absent option
            // returns null.
            if (result == null) {
                String msg = "Unsupported option type for "+propLabel+": "+option.getClass();
                throw new RuntimeException(msg);
            }
        }
        return result;
    }
}
