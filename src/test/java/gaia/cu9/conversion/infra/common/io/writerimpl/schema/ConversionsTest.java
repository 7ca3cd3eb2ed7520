/*
 * Checks two Avro logical-type conversions on reflected schemas: EnumConversion stores an enum
 * field as a string tagged with the enum class, and InterfaceConversion gives an interface-typed
 * field the record schema of one implementation. The nested public classes are the reflected
 * types, and each test registers its conversion on its own ReflectData.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConversionsTest {

   public enum Color { RED, GREEN }

   public interface Shape {
   }

   public static class Square implements Shape {
      public double side;
   }

   public static class Pixel {
      public Color color;
   }

   public static class Drawing {
      public Shape shape;
   }

   @BeforeClass
   public static void trustThisPackage() {
      // Avro only instantiates classes of trusted packages when reading.
      System.setProperty("org.apache.avro.SERIALIZABLE_PACKAGES", "gaia.cu9");
   }

   @Test
   public void enumIsWrittenAndReadAsItsNameWithALogicalType() throws Exception {
      ReflectData data = new ReflectData();
      data.addLogicalTypeConversion(new EnumConversion<>(Color.class, data));
      Schema schema = data.getSchema(Pixel.class);

      Schema colorSchema = schema.getField("color").schema();
      assertEquals(Schema.Type.STRING, colorSchema.getType());
      // The logical type is named with the enum's Class as toString prints it, prefixed "class ".
      assertEquals("class " + Color.class.getName(), colorSchema.getLogicalType().getName());

      Pixel pixel = new Pixel();
      pixel.color = Color.GREEN;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new ReflectDatumWriter<Pixel>(schema, data).write(pixel, encoder);
      encoder.flush();

      byte[] bytes = out.toByteArray();
      // Avro writes a string as a variable-length length, one byte for five characters, then its
      // UTF-8 bytes, so skipping the first byte leaves the name.
      assertEquals("GREEN", new String(bytes, 1, bytes.length - 1, "UTF-8"));
      // Reading with the same schema and ReflectData turns the name back into the constant itself.
      Pixel back = new ReflectDatumReader<Pixel>(schema, schema, data)
            .read(null, DecoderFactory.get().binaryDecoder(bytes, null));
      assertSame(Color.GREEN, back.color);
   }

   @Test
   public void interfaceFieldTakesTheImplementationSchema() {
      ReflectData data = new ReflectData();
      data.addLogicalTypeConversion(new InterfaceConversion<Shape, Square>(Shape.class, Square.class, data));

      Schema shapeSchema = data.getSchema(Drawing.class).getField("shape").schema();

      assertEquals(Schema.Type.RECORD, shapeSchema.getType());
      // The logical type is named after the implementation, not the interface.
      assertEquals(Square.class.getName(), shapeSchema.getLogicalType().getName());
      assertEquals(Schema.Type.DOUBLE, shapeSchema.getField("side").schema().getType());
   }
}
