/*
 * Avro conversion that stores values of one enum type as strings tagged with a logical type named
 * after the enum class, turning each constant into its name on write and back through Enum.valueOf
 * on read.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.reflect.ReflectData;

/**
 * Avro Conversion for enums.
 * 
 * 
 */
public class EnumConversion <T extends Enum<T>> extends Conversion<T> {
    protected Class<T> enumClass;
    protected ReflectData data;

    public EnumConversion(Class<T> enumClass, ReflectData data) {
        this.enumClass = enumClass;
        this.data = data;
        
        //Add a logicalType for enums
        LogicalTypes.register(getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory() {
            @Override
            public LogicalType fromSchema(Schema schema) {
                String logicalName = schema.getProp("logicalType");
                return new LogicalType(logicalName);
            }
        });
    }

    @Override
    public Class<T> getConvertedType() {
        return enumClass;
    }
    
    @Override
    public String getLogicalTypeName() {
        // Class.toString puts "class " before the fully qualified name, and that whole text is the
        // logical type name.
        return enumClass.toString();
    }

    @Override
    public Schema getRecommendedSchema() {
        LogicalType type = new LogicalType(getLogicalTypeName());
        return type.addToSchema(Schema.create(Schema.Type.STRING));
    }
    
    @Override
    public T fromCharSequence(CharSequence value, Schema schema, LogicalType type) {
        // A string that is not a constant name makes valueOf throw IllegalArgumentException.
        return Enum.valueOf(enumClass, value.toString());
    }
    
    @Override
    public String toCharSequence(T value, Schema schema, LogicalType type) {
        return value.name();
    }
}
