/*
 * Exercises the object writer and reader factories with DummyDmObject as the record type. A
 * one-time setup builds a field-only YAML mapper, loads properties, sets logging levels and, on
 * Windows, sets hadoop.home.dir. The write test deletes any existing output file, then stores
 * EMPTY plus, when a YAML input file exists, the object read from it as a parquet file. The read
 * test loads a prepared parquet file and checks that its second record matches FILLED, both
 * element by element and by printed form.
 */
package gaia.cu9.conversion.infra.common.io;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import gaia.cu1.tools.util.props.PropertyLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DummyDmObjectTest {
    
    /**
     * Set once in setup and shared by all tests; it stays null until the BeforeClass method has
     * run.
     */
    protected static ObjectMapper DEFAULT_MAPPER;
    
    @BeforeClass
    public static void setup() {
        DEFAULT_MAPPER = new ObjectMapper(new YAMLFactory());
        // Same field-only visibility as CompleteSourceObjectMapper but without its interface
        // mappings, which DummyDmObject does not need because all its fields have concrete types.
        DEFAULT_MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        DEFAULT_MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        
        PropertyLoader.load();
        
        Configurator.initialize(new DefaultConfiguration());
        // Root logging at INFO, with Hadoop limited to errors and Parquet to warnings.
        Configurator.setRootLevel(Level.INFO);
        Configurator.setLevel("org.apache.hadoop", Level.ERROR);
        Configurator.setLevel("org.apache.parquet", Level.WARN);
        
        // The os.name value is lowercased before the check; on other systems hadoop.home.dir is
        // left untouched.
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.contains("win")) {
            Path extUtil = Paths.get("./extutil");
            System.setProperty("hadoop.home.dir", extUtil.toAbsolutePath().toString());
        }
    }

    @Test
    public void testWriteDummyDmObjectParquet() throws Exception {
        String yamlInput = "./data/yaml/DummyDmObject.yaml";
        
        ObjectWriterFactory.Format format = ObjectWriterFactory.Format.parquet;
        String outputRootPath = "./tmp";
        Path outputPath = Paths.get(outputRootPath, 
                "DummyDmObject_000." + format.name());
        
        HashMap<String, Object> options = new HashMap<>();
        
        List<DummyDmObject> data = new ArrayList<DummyDmObject>();
        
        // The first record is always the all-default instance, so the written file holds one
        // record, or two when the YAML input exists.
        data.add(DummyDmObject.getEmpty());
        
        File yamlFile = new File(yamlInput);
        // A missing YAML file is not an error; the test then writes only EMPTY.
        if (yamlFile.exists()) {
            DummyDmObject testObject = DEFAULT_MAPPER.readValue(yamlFile, DummyDmObject.class);
            data.add(testObject);
        
        }
        
        ObjectWriterFactory writerFactory = new ObjectWriterFactory();
        ObjectWriter writer = writerFactory.getWriter(format, outputPath, options);
        
        // File is always overwritten
        if (Files.exists(outputPath)) {
            Files.delete(outputPath);
        }
        
        writer.writeToFile(outputPath, data, ObjectWriter.Mode.CREATE);
        
        System.out.println("DummyDmObject file created!");
        
    }
    
    @Test
    public void testReadDummyDmObjectParquet() throws Exception {
        String parquetInput = "./data/parquet/DummyDmObject/DummyDmObject_000.parquet";

        Path inputPath = Paths.get(parquetInput);
        
        HashMap<String, Object> options = new HashMap<>();
        
        ObjectReaderFactory factory = new ObjectReaderFactory();
        
        ObjectReader<DummyDmObject> reader = factory.getReaderFor(inputPath, 
                options);
        
        List<DummyDmObject> readObjects = new ArrayList<DummyDmObject>();
        
        while (reader.hasNext()) {
            readObjects.add(reader.next());
        }
        
        // The prepared file must contain exactly two records, and index 1 is then taken as the
        // FILLED counterpart.
        Assert.assertEquals(2L, readObjects.size());
        
        DummyDmObject test = readObjects.get(1);
        
        float[][] matrix = test.getaPrimitiveFloatMatrix();
        // A 1e-4 tolerance is ample because 1 to 4 are exactly representable as float.
        Assert.assertEquals(1, matrix[0][0], 1e-4);
        Assert.assertEquals(2, matrix[0][1], 1e-4);
        Assert.assertEquals(3, matrix[1][0], 1e-4);
        Assert.assertEquals(4, matrix[1][1], 1e-4);
        
        String[] stringArray = test.getaStringArray();
        Assert.assertEquals("String 1", stringArray[0]);
        Assert.assertNull(stringArray[1]);
        Assert.assertEquals("String 2", stringArray[2]);
        
        Short[] shortArray = test.getaBoxedShortArray();
        Assert.assertEquals(Short.valueOf(Short.MAX_VALUE), shortArray[0]);
        Assert.assertNull(shortArray[1]);
        Assert.assertEquals(Short.valueOf(Short.MIN_VALUE), shortArray[2]);
        
        // Passing null as the parameter types looks up the no-argument getter by reflection.
        Method getter = DummyDmObject.class.getMethod("getaBoxedShortArray", null);
        Object value = getter.invoke(test);
        
        // Rebuilds the array using the runtime class of its first non-null element as the
        // component type. For {MAX, null, MIN} that class is Short, giving a Short[] of length 3
        // with null copied into index 1.
        if (value instanceof Object[]) {
            Object[] objArray = (Object[]) value;
            Class<?> elementClass = null;
             
            for(Object element : objArray) {
                if (element != null) {
                    elementClass = element.getClass();
                    break;
                }
            }
             
             if (elementClass != null) {
                 Object array = Array.newInstance(elementClass, objArray.length);
                 for(int i=0; i<objArray.length; ++i) {
                     Array.set(array, i, objArray[i]);
                 }
                 
                 value = array;
             } else {
                 value = null;
             }
        }
        
        // With this data the first element is non-null, so value holds the rebuilt array, whose
        // class must be Short[].
        Assert.assertEquals(Short[].class, value.getClass());
        
        // Comparing printed forms checks every field at once, arrays and matrix included.
        Assert.assertEquals(DummyDmObject.FILLED.toString(), test.toString());
        
    }
    
    /**
     * Reads the whole file at once and converts CRLF pairs to LF, so "a\r\nb" becomes "a\nb"; lone
     * carriage returns are kept.
     */
    static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        
        String text = new String(encoded, encoding);
        text = text.replace("\r\n", "\n");
        
        return text;
    }

}
