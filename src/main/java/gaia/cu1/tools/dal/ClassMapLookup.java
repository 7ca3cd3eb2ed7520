package gaia.cu1.tools.dal;

import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.factory.ClassForName;
import gaia.cu1.tools.util.factory.GaiaInstances;
import gaia.cu1.tools.util.factory.InstantiatorLookup;
import gaia.cu1.tools.util.factory.ObjectCreator;
import gaia.cu1.tools.util.factory.ObjectCreatorForConstructor;
import gaia.cu1.tools.util.props.GaiaProperties;

/**
 * Supports {@link InstantiatorLookup}
 * This class looks up for an object which will instantiate an Implementation of the given
 * Definition.
 */
public class ClassMapLookup implements InstantiatorLookup {

    /**
     * Get an instantiator for the instance returned.
     *
     * @param propName
     *            The property name
     * @throws GaiaConfigurationException
     *             if error
     * @return an instantiator for the instance returned or null if there is no
     *         such direct instantiation method.
     * @param <T>
     *            Type of object to create.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> ObjectCreator<T> getInstantiator(String propName) throws GaiaException {
        // Only names containing ".dm." are handled. Any other name returns null, meaning no direct
        // instantiation method.
        if (propName.contains(".dm.")) { // shortcut for speed
            // If a definition has no implementation then we must use the
            // definition but otherwise we must lookup the property and use the
            // implementation.

            Class<?> ifc;
            
            try {
                // Failures here come from resolving the name itself. The message reports where the
                // property was defined.
                ifc = GaiaInstances.instance().getInstance(ClassForName.class).forName(propName);
            } catch (Exception e) {
                throw new GaiaException("Failed to create interface " +
                    propName+ " defined " + "in " + GaiaProperties.INSTANCE.whereDefined(propName) +
                    " before trying to instantiate implmentation", e);
            }

            Class<T> implClass = null;
            
            try {
                // The mapping is delegated to the shared ClassMap instance. A missing mapping
                // surfaces as a configuration error.
                implClass = (Class<T>) GaiaInstances.instance().getInstance(ClassMap.class).
                getImplementation(ifc);
            } catch (ClassNotFoundException e) {
                throw new GaiaConfigurationException(ErrorMessageFormat.format("No definition/implementation " +
                        "mapping found for type {0}",propName),e);
            }
            
            // Instances are created through a constructor of the implementation class, not of the
            // definition.
            return new ObjectCreatorForConstructor<T>(implClass);
            
        } else {
            return null;
        }
    }
}
