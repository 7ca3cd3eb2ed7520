package gaia.cu9.conversion.infra.common.io.writerimpl.schema;

import gaia.cu9.conversion.infra.common.io.util.dicttool.DictToolMetadataReader;

/**
 * Auxiliary interface for the schema generation classes that want to use
 * the DictionaryTool metadata.
 *
 */
public interface XmlDmDocConsumer {
    /**
     * Hands over the DictionaryTool metadata reader used when generating schemas.
     */
    void setDictToolMetadataReader(DictToolMetadataReader mdReader);
}
