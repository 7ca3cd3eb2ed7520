package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.GaiaProperties;
import gaia.cu1.tools.util.props.PropertyLoader;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for setting up properties needed by the database classes.
 * 
 */
abstract public class PropertyConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(PropertyConfiguration.class);

	/** The common prefix for DDL properties */
	public static final String propPrefix = "prefix";
	
	/** The name of a class for generating properties for a particular DB */
	public static final String propSetterClass = "setterClass";

	/** The set of types already configured */
	private static final Set<JdbcStore.DatabaseType> configuredTypes
    		    = new HashSet <JdbcStore.DatabaseType>();

	/**
	 * Gets the name of the prefix that should be used set up the DDL properties
	 * for the DB
	 * 
	 * @param dbType
	 *            The DB type Must not be null
	 * @return The prefix string or null if not configured.
	 */
	public static String getDDLPrefix(JdbcStore.DatabaseType dbType) {
		// The key is this class name, the enum name and ".prefix", for example
		// gaia.cu1.tools.dal.jdbc.properties.PropertyConfiguration.ORACLE.prefix. A null dbType
		// throws NullPointerException.
		String setterPrefix = GaiaProperties.INSTANCE
				.getProperty(PropertyConfiguration.class.getName() + "."
						+ dbType.name()
						+ "." + propPrefix);

		// A blank or whitespace-only value counts as not configured, and a set value is returned
		// trimmed.
		if (setterPrefix != null) {
			setterPrefix = setterPrefix.trim();
            
			if (setterPrefix.length() == 0) { 
				setterPrefix = null;
			}
        }
		return setterPrefix;
	}

	/**
	 * Convenience method to get the name of the prefix that should be used
	 * set up the DDL properties for the DB. If the property is null,
	 * the supplied default is used.
	 * 
	 * @param dbType
	 *            The DB type Must not be null
	 * @param defaultValue
     *            The default value to use is none supplied. Must not be null
	 * @return The prefix string or the default if a prefix has not been configured.
	 */
	public static String getDDLPrefix(JdbcStore.DatabaseType dbType,
	                                  String defaultValue) {
		String db = getDDLPrefix(dbType);
		// The default is also used when the property is present but blank.
		if (db == null) {
			db = defaultValue;
		}
		return db;
	}

	/**
	 * Checks to see if the context properties relating to the specified 
	 * storage type have been configured.
	 * 
	 * @param dbType The type of storage used.
	 * @throws GaiaException If a required property is missing.
	 */
	static public void checkProperties(JdbcStore.DatabaseType dbType) throws GaiaException {
		boolean doConfigure;
		
		// The lock covers only the lookup, and configuring runs outside it, so concurrent first
		// calls can configure the same type more than once.
		synchronized (configuredTypes) {
			doConfigure = !configuredTypes.contains(dbType);
		}
		
		// A type with no setter class is never recorded, so it is looked up again on every call.
		if (doConfigure) {
			configureProperties(dbType);
		}
	}
	
	/**
	 * Clears the list of configured  types.
	 * Properties should then be loaded
	 * using checkProperties or configureProperties
	 */
	static public void clearConfiguredTypesList() {
		// After this, the next checkProperties call for each type configures it again.
		synchronized (configuredTypes) {
			configuredTypes.clear();
		}
	}

	/**
	 * Gets the property configurator from the configured types
	 * described in the properties file. 
	 * The actual configurator may not have been run at this point.
	 * 
	 * @param dbType The type of storage for which the properties
	 * need to be supplied
	 * @return The configurator, or null if no setter class or prefix is configured
	 * @throws GaiaException If the setter class is not found or
	 * it fails to instantiate.
	 */
	public static JdbcPropertyConfigurator getPropertyConfigurator(
			JdbcStore.DatabaseType dbType) throws GaiaException {
		JdbcPropertyConfigurator configurator = new JdbcPropertyConfigurator();
		
		String setterKey = PropertyConfiguration.class.getName() + "."
				+ dbType.name() + "." + propSetterClass;
		
		String setterClassName = GaiaProperties.INSTANCE
				.getProperty(setterKey);
		// This key is built like the prefix key but ends in ".setterClass".
		if (setterClassName == null) {
			// No setter class configured: nothing to do, and no warning
			return null;
		}

		String setterPrefix = getDDLPrefix(dbType);
		// A setter class without a prefix is skipped with a warning rather than an error.
		if (setterPrefix == null) {
			logger.warn("A setterClass has been defined for {} but no .prefix property",
					dbType);
			return null;
		}
		
		logger.debug("Setting properties for {} with class {} and prefix {}",
				dbType, setterClassName, setterPrefix);

		Class<?> setterClass;
		try {
			setterClass = Class.forName(setterClassName);
		} catch (ClassNotFoundException e) {
			throw new GaiaException(
					"Could not find class " + setterClassName, e);
		}

		Class<? extends DbPropertyMaker> setterInterface;
		try {
			// asSubclass throws ClassCastException when the class does not implement
			// DbPropertyMaker.
			setterInterface = setterClass.asSubclass(DbPropertyMaker.class);
		} catch (ClassCastException e) {
			throw new GaiaException("The property setter class "
					+ setterClass.getName()
					+ " must implement the DbPropertyMaker interface", e);
		}

		DbPropertyMaker propMaker;
		try {
			// A no-argument constructor is required. Its absence, or any exception from the
			// constructor, is wrapped as GaiaException.
			propMaker = setterInterface.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new GaiaException("Failed to instantiate "
					+ setterInterface.getName(), e);
		}

		// This is read through PropertyLoader here but through GaiaProperties in
		// configurePropertiesDirect.
		boolean replaceFlag = PropertyLoader.getPropertyAsBoolean(PropertyConfiguration.class
						.getName() + ".replaceFlag");
		

		configurator.setPrefix(setterPrefix);
		configurator.setDbPropertyMaker(propMaker);
		configurator.setReplaceFlag(replaceFlag);
		// Values are always uppercased, whatever the properties say.
		configurator.setUseUppercaseValues(true);
		
		return configurator;
	}

	/**
	 * Configures properties for the given type using the configured
	 * types described in the properties file.
	 * 
	 * @param dbType
	 *            The type of storage for which the properties need to be
	 *            supplied
	 * @throws GaiaException If the configurator cannot be set up
	 */
	public static void configureProperties(JdbcStore.DatabaseType dbType)
			throws GaiaException {
		JdbcPropertyConfigurator configurator = getPropertyConfigurator(dbType);
		if ( configurator == null) {
			return;
		}
		
		// The type is recorded only after this returns, so if this throws, the next check tries
		// again.
		configurator.configureSystemProperties();
		
		synchronized (configuredTypes) {
			configuredTypes.add(dbType);
		}
	}

	/**
	 * Configures properties directly from supplied setter class values
	 * rather than from the properties file.
	 * 
	 * @param setterClass The setter class to use.
	 * @param setterPrefix The prefix of the properties
	 * @throws GaiaException If the prefix or class is missing, or the class
	 * fails to instantiate.
	 */
	public static void configurePropertiesDirect(
			Class<? extends DbPropertyMaker> setterClass,
	        String setterPrefix)
			throws GaiaException
	{
		// Only null and empty are rejected; a whitespace prefix is not trimmed here as it is in
		// getDDLPrefix.
		if (setterPrefix == null || setterPrefix.length() == 0) {
			throw new GaiaException(
					"No prefix has been supplied");
		}

		if (setterClass == null) {
			throw new GaiaException("No class has been supplied");
		}

		DbPropertyMaker propMaker;
		try {
			propMaker = setterClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new GaiaException("Failed to instantiate "
					+ setterClass.getName(), e);
		}

		boolean replaceFlag = GaiaProperties.INSTANCE
				.getPropertyAsBoolean(PropertyConfiguration.class.getName()
						+ ".replaceFlag");
		
		JdbcPropertyConfigurator configurator = new JdbcPropertyConfigurator();

		configurator.setPrefix(setterPrefix);
		configurator.setDbPropertyMaker(propMaker);
		configurator.setReplaceFlag(replaceFlag);
		configurator.setUseUppercaseValues(true);

		// No database type is recorded, so checkProperties may still configure from the properties
		// file afterwards.
		configurator.configureSystemProperties();
	}
	
}
