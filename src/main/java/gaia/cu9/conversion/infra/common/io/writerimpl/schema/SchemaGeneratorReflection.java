/*
 * Builds Avro schemas for data model classes through a GaiaReflectData object created with the
 * useSnakeCase flag. It can also be given a DictionaryTool metadata reader, which is kept here and
 * passed on to that object.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import gaia.cu9.conversion.infra.common.io.util.dicttool.DictToolMetadataReader;
import gaia.cu9.conversion.infra.common.io.util.dicttool.TableMetadata;

import java.util.List;

import org.apache.avro.Schema;

/**
 * Avro schema generator for DM java objects (BeanModels).
 *
 */
public class SchemaGeneratorReflection implements SchemaGenerator, XmlDmDocConsumer {
    
    protected GaiaReflectData data;
    protected DictToolMetadataReader mdReader = null;
    
    public SchemaGeneratorReflection() {
        this(true);
    }
    
    public SchemaGeneratorReflection(boolean useSnakeCase) {
        data = setup(useSnakeCase);
    }

    @Override
    public Schema getSchemaFor(Class<?> dmClass) {
        List<String> fieldNames = null;
        // When a metadata reader is set, the class must be found in its metadata; any failure to
        // read it stops schema generation with a RuntimeException.
        if (mdReader != null) {
            try {
                TableMetadata tablemd = mdReader.getTable(dmClass);
                fieldNames = tablemd.getFieldNames();
            }
            catch (Exception e) {
                throw new RuntimeException("Error reading the DictionaryTool metadata for class "+dmClass.toString(), e);
            }
        }
        return data.getSchema(dmClass);
    }

    protected GaiaReflectData setup(boolean useSnakeCase) {
        GaiaReflectData data = GaiaReflectData.get(useSnakeCase);
        if (mdReader != null) {
            data.setExternalMetadataReader(mdReader);
        }
        return data;
    }

    @Override
    public void setDictToolMetadataReader(DictToolMetadataReader mdReader) {
        // The reader can be set after construction; it is kept for later lookups and handed at
        // once to the existing reflection data.
        this.mdReader = mdReader;
        if (data != null) data.setExternalMetadataReader(mdReader);
    }
}
