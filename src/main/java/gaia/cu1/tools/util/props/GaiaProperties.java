package gaia.cu1.tools.util.props;

import java.util.Properties;

/**
 * The library's configuration properties. A key that was not set here is looked up in the System
 * properties.
 */
public enum GaiaProperties {

   INSTANCE;

   private final Properties properties = new Properties();

   /**
    * @param key the property name
    * @return its value, from this configuration or else from the System properties; null when neither has it
    */
   public String getProperty(String key) {
      String value = properties.getProperty(key);
      return value != null ? value : System.getProperty(key);
   }

   /**
    * @param key the property name
    * @return true when the property's value is "true" (ignoring case)
    */
   public boolean getPropertyAsBoolean(String key) {
      return Boolean.parseBoolean(getProperty(key));
   }

   /**
    * Sets a property of this configuration; it hides a System property of the same name.
    */
   public void setProperty(String key, String value) {
      properties.setProperty(key, value);
   }
}
