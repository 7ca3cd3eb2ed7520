package gaia.cu1.tools.dal.dmprops.finder;

import gaia.cu1.tools.util.props.GaiaProperties;

/**
 * Settings of the class-path scans that look for data-model files: which property holds the class
 * path, and whether an unreadable class-path entry is skipped rather than ending the scan.
 */
public class GeneralDataModelFileFinderConfig {

   /** Name of the property holding the path-separator list of class-path entries */
   private final String classPathProperty;

   /** Skip unreadable entries (logged) instead of throwing */
   private final boolean continueOnIOException;

   /**
    * @param classPathProperty name of the property holding the class path, e.g. java.class.path
    * @param continueOnIOException true to skip an unreadable entry, false to fail on it
    */
   public GeneralDataModelFileFinderConfig(String classPathProperty, boolean continueOnIOException) {
      this.classPathProperty = classPathProperty;
      this.continueOnIOException = continueOnIOException;
   }

   /**
    * @return the class path: the value of the configured property, read through GaiaProperties
    */
   public String getClassPathPropertyValue() {
      return GaiaProperties.INSTANCE.getProperty(classPathProperty);
   }

   /**
    * @return true when an unreadable class-path entry is logged and skipped
    */
   public boolean isContinueOnIOException() {
      return continueOnIOException;
   }
}
