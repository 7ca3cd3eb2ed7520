package gaia.cu1.tools.dal.dmprops.finder;

import gaia.cu1.tools.util.props.GaiaProperties;

/**
 * Builds the {@link GeneralDataModelFileFinderConfig} from the configuration properties.
 */
public final class DmFinderConfigFactory {

   /** Property naming the property that holds the class path; java.class.path when unset */
   public static final String CLASS_PATH_PROPERTY = "gaia.cu1.tools.dal.dmprops.finder.classPathProperty";

   /** Property: "true" to skip unreadable class-path entries; false when unset */
   public static final String CONTINUE_ON_IO_EXCEPTION = "gaia.cu1.tools.dal.dmprops.finder.continueOnIOException";

   private DmFinderConfigFactory() {
   }

   /**
    * @return the configuration from the properties, each setting that is unset taking its default
    */
   public static GeneralDataModelFileFinderConfig fromPropertiesOrDefault() {
      String property = GaiaProperties.INSTANCE.getProperty(CLASS_PATH_PROPERTY);
      if (property == null || property.isBlank()) {
         property = "java.class.path";
      }
      return new GeneralDataModelFileFinderConfig(property,
            GaiaProperties.INSTANCE.getPropertyAsBoolean(CONTINUE_ON_IO_EXCEPTION));
   }
}
