/*
 * Configures a Jackson mapper that reads and writes YAML and binds properties straight to fields.
 * A module registered in the constructor maps data-model interfaces to their implementation
 * classes, so fields declared with an interface type can be deserialised.
 */
package gaia.cu9.conversion.infra.common.io;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import gaia.cu1.mdb.cu5.photpipe.phot.dm.MeanPhot;
import gaia.cu1.mdb.cu5.photpipe.phot.dmimpl.MeanPhotImpl;
import gaia.cu1.mdb.cu5.photpipe.spec.dm.SpecShape;
import gaia.cu1.mdb.cu5.photpipe.spec.dmimpl.SpecShapeImpl;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dm.Flux;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dm.RadialVelocity;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dm.RotationalVelocity;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dmimpl.FluxImpl;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dmimpl.RadialVelocityImpl;
import gaia.cu1.mdb.cu6.source.sourceelementarycharacteristic.dmimpl.RotationalVelocityImpl;
import gaia.cu1.mdb.cu8.dm.AstroParam;
import gaia.cu1.mdb.cu8.dm.DSCClassifierResult;
import gaia.cu1.mdb.cu8.dm.ProbVector;
import gaia.cu1.mdb.cu8.dmimpl.AstroParamImpl;
import gaia.cu1.mdb.cu8.dmimpl.DSCClassifierResultImpl;
import gaia.cu1.mdb.cu8.dmimpl.ProbVectorImpl;

public class CompleteSourceObjectMapper extends ObjectMapper {

    /** The serial version UID. */
    private static final long serialVersionUID = 1732688781066465316L;

    /**
     * Object mapper for converting complete source objects from YAML to Java 
     * objects
     */
    public CompleteSourceObjectMapper() {
        // The YAML factory makes every read and write through this mapper use YAML text rather
        // than JSON.
        super(new YAMLFactory());

        // All accessor kinds, getters, setters and creators included, are switched off first, and
        // then fields alone are switched back on. In the reverse order, the ALL setting would turn
        // fields off again.
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Fields of any access level become properties, so YAML keys must match field names.
        setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        // Each mapping names the concrete class Jackson builds when a property is declared as the
        // interface, since an interface itself cannot be instantiated.
        SimpleAbstractTypeResolver resolver = new SimpleAbstractTypeResolver();
        resolver.addMapping(MeanPhot.class, MeanPhotImpl.class);
        resolver.addMapping(SpecShape.class, SpecShapeImpl.class);

        resolver.addMapping(Flux.class, FluxImpl.class);
        resolver.addMapping(RadialVelocity.class, RadialVelocityImpl.class);
        resolver.addMapping(RotationalVelocity.class, 
                RotationalVelocityImpl.class);

        resolver.addMapping(AstroParam.class, AstroParamImpl.class);
        resolver.addMapping(ProbVector.class, ProbVectorImpl.class);
        resolver.addMapping(DSCClassifierResult.class, 
                DSCClassifierResultImpl.class);
        
        SimpleModule module = new SimpleModule("CustomModel", 
                Version.unknownVersion());
        // The mappings take effect only once the module carrying them is registered on this
        // mapper.
        module.setAbstractTypes(resolver);
        registerModule(module);
    }

    /**
     * @return null
     */
    protected String[] getPackages() {
        return null;
    }

}
