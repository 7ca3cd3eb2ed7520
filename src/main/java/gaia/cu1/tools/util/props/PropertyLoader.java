package gaia.cu1.tools.util.props;

import gaia.cu1.tools.exception.GaiaException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the library's properties resource from the class path into {@link GaiaProperties}.
 */
public final class PropertyLoader {

   /** The name of the properties resource on the class path. */
   public static final String RESOURCE = "gaia.properties";

   private PropertyLoader() {
   }

   /**
    * Copies every property of the resource into GaiaProperties; does nothing when the class path
    * has no such resource.
    * @throws GaiaException when the resource cannot be read
    */
   public static void load() throws GaiaException {
      try (InputStream in = PropertyLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
         if (in == null) {
            return;
         }
         Properties props = new Properties();
         props.load(in);
         for (String key : props.stringPropertyNames()) {
            GaiaProperties.INSTANCE.setProperty(key, props.getProperty(key));
         }
      } catch (IOException e) {
         throw new GaiaException("Cannot read the properties resource " + RESOURCE, e);
      }
   }
}
