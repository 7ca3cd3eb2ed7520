package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import org.apache.avro.Schema;

/**
 * Avro schema generator for DM java objects (BeanModels).
 *
 */
public interface SchemaGenerator {
    /**
     * Returns the Avro schema used to write instances of dmClass.
     */
    Schema getSchemaFor(Class<?> dmClass);
}
