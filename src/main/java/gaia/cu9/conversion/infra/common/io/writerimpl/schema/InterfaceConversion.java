/*
 * Avro conversion that lets fields declared with an interface type be described by the schema of
 * one chosen implementation class, tagged with a logical type named after that implementation.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.reflect.ReflectData;

/**
 * Avro Conversion for interfaces with implementations
 *
 */
public class InterfaceConversion <I, T extends I> extends Conversion<I> {
    protected Class<I> interfaceClass;
    protected Class<T> implementationClass;
    protected ReflectData reflect;

    public InterfaceConversion(Class<I> interfaceClass, Class<T> implementationClass, ReflectData reflect) {
        this.interfaceClass = interfaceClass;
        this.implementationClass = implementationClass;
        this.reflect = reflect;
        
        //Add a logicalType for interfaces
        LogicalTypes.register(getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory() {
            @Override
            public LogicalType fromSchema(Schema schema) {
                String logicalName = schema.getProp("logicalType");
                return new LogicalType(logicalName);
            }
        });
    }

    @Override
    public Class<I> getConvertedType() {
        return interfaceClass;
    }
    
    @Override
    public String getLogicalTypeName() {
        return implementationClass.getName();
    }

    @Override
    public Schema getRecommendedSchema() {
        // The schema comes from the reflection data for the implementation, not the interface, and
        // gets the logicalType property added before it is returned.
        Schema schema = reflect.getSchema(implementationClass);
        LogicalType type = new LogicalType(getLogicalTypeName());
        type.addToSchema(schema);
        return schema;
    }
}
