package gaia.cu1.tools.dal;

import gaia.cu1.tools.dal.gpdb.GaiaRootPersistanceManager;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dal.update.AbstractUpdateManager;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements operations that are common for DAL stores, such as
 * retrieving configuration properties.
 * 
 * Implementing classes should implement the methods needed to communicate with
 * their data stores. Query properties are looked up first among the
 * instance-level overrides, then in the Gaia properties under the name
 * &lt;class name&gt;.&lt;suffix&gt;. If still no property exists the code will
 * return the given default property.
 * <p>
 * <b> IMPORTANT: All the setXXX methods in this class (and in its subclasses)
 * are valid ONLY WITHIN the run of your application. If you need such
 * properties to be changed at the next run of the application, then please
 * add/modify the proper items of the properties file. </b>
 * </p>
 */

public abstract class AbstractStore implements Store {

   /**
    * Null until init() runs. Every delegating method, reset() and setQueryProperty() dereference
    * it, so init() must run before any of them.
    */
   protected AbstractUpdateManager updMgr;

   /**
    * Assigned once in the constructor. The no-argument constructor supplies a fresh default
    * StoreSettings.
    */
   protected final StoreSettings storeSettings;

   /**
    * @deprecated
    * Does nothing.
    */
   @Deprecated
   protected void startTimeline() {
   }

   /**
    * @deprecated
    * Does nothing.
    */
   @Deprecated
   protected void shutdownTimeline() {
   }

   protected void closeStore() {
   }

   /** A map of instance-level query property overrides. */
   private final Properties queryProperties = new Properties();

   /**
    * Create a new instance.
    */
   protected AbstractStore() {
      this(new StoreSettings());
   }

   /**
    * Create a new instance.
    * 
    * @param in_storeSettings
    *           An object containing settings for the store. These settings can
    *           be query in implementation classes for fine control of
    *           operations.
    */
   protected AbstractStore(StoreSettings in_storeSettings) {
      storeSettings = in_storeSettings;
   }

   public StoreSettings getStoreSettings() {
      return storeSettings;
   }

   /**
    * Get the associated table for a given class
    * 
    * @param aClassRef the class whose table is to be retrieved
    * @return the table
    * @throws GaiaDataAccessException in the case of failure
    */
   public static String getMappedTable(Class<?> aClassRef) throws GaiaDataAccessException{
      // Static, so the mapping comes from the default data model and not from any store instance.
      return DataModelFactory.instance().getDefaultDataModel().getMappedTable(aClassRef);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#addObject(AbstractStore, GaiaRoot)}.
    */
   @Override
   public void addObject(GaiaRoot row) throws GaiaDataAccessException {
      updMgr.addObject(this, row);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#addAllObjects(AbstractStore, Class, Iterable, boolean)}.
    */
   @Override
   public void addAllObjects(Class<? extends GaiaRoot> dmClass, Iterable<? extends GaiaRoot> gaiaRootList, boolean commitAfterwards) throws GaiaDataAccessException {
      updMgr.addAllObjects(this, dmClass, gaiaRootList, commitAfterwards);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#updateObject(AbstractStore, GaiaRoot)}.
    */
   @Override
   public void updateObject(GaiaRoot row) throws GaiaDataAccessException {
      updMgr.updateObject(this, row);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#updateObject(AbstractStore, Class, String[], Object[], Object...)}.
    */
   @Override
   public void updateObject(Class<?> refClass, String[] fieldNames, Object[] values, Object... param) throws GaiaDataAccessException {
      updMgr.updateObject(this, refClass, fieldNames, values, param);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#updateObject(AbstractStore, String[], GaiaRoot)}.
    */
   @Override
   public void updateObject(String[] fieldNames, GaiaRoot gaiaRoot)
         throws GaiaDataAccessException {
      updMgr.updateObject(this, fieldNames, gaiaRoot);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#removeObjectsPredicate(AbstractStore, Class, String)}.
    */
   @Override
   public void removeObjectsPredicate(Class<?> classRef, String predicate) throws GaiaDataAccessException {
      updMgr.removeObjectsPredicate(this, classRef, predicate);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#removeRangeObject(AbstractStore, Class, Object...)}.
    */
   @Override
   public void removeRangeObject(Class<?> classRef, Object... args) throws GaiaDataAccessException {
      updMgr.removeRangeObject(this, classRef, args);
   }    

   /**
    * Delegates to {@link AbstractUpdateManager#removeObject(AbstractStore, Object)}.
    */
   @Override
   public void removeObject(Object obj) throws GaiaDataAccessException {
      updMgr.removeObject(this, obj);
   }

   /**
    * Delegates to {@link AbstractUpdateManager#commit()}.
    */
   @Override
   public void commit() throws GaiaDataAccessException {
      updMgr.commit();
   }

   /**
    * Delegates to {@link AbstractUpdateManager#commit(Class)}.
    */
   @Override
   public void commit(Class<?> aClass) throws GaiaDataAccessException {
      updMgr.commit(aClass);
   }

   /**
    * @return the Underlying UpdateManager.
    * @throws GaiaException
    *            Hook that allows each implementing class instantiate its own
    *            implementation of {@link AbstractUpdateManager}
    */
   protected abstract AbstractUpdateManager createUpdateManager() throws GaiaException;

   /**
    * Default store initialization. The class map of the default data model is
    * initialized and the update manager is created.
    * 
    * @throws GaiaException
    *            if an error ocurrs
    */
   protected void init() throws GaiaException {
      // Order matters: the class map is initialized before createUpdateManager() runs, so the
      // subclass hook can rely on it.
      DataModel dm = DataModelFactory.instance().getDefaultDataModel();
      dm.initClassMap();
      updMgr = createUpdateManager();
   }

   protected SolutionIdTracker getSolutionIdTrackerInstance()
         throws GaiaDataAccessException {
      try {
         // Wrapped so callers only have to handle GaiaDataAccessException.
         return GaiaFactory.getSolutionIdTracker();
      } catch (GaiaException e) {
         throw new GaiaDataAccessException(e);
      }
   }

   /**
    * Method to load all entries of class type <code>classRef</code>. It is the
    * user responsibility to pass a Class of an actual DataModel definition
    * class.
    * 
    * @param classRef
    *           The class of the objects to be loaded
    * @return the {@link GaiaTable} of the objects loaded
    * @throws GaiaDataAccessException
    *            if failed
    */
   @Override
   public GaiaTable load(Class<?> classRef) throws GaiaDataAccessException {
      // Normally here, the where criteria is set by the correspondent get
      // method without parameters
      // (getXXX). It should be possible for the class refClass to retrieve from
      // it a property
      // whose name should be the same as the property Name used from the
      // corresponding get method.
      return search(classRef, null);
   }

   /**
    * Reset this store. Resets the cached statements, the update manager, the
    * data model class table maps and the persistance manager.
    * 
    * @throws GaiaException upon error
    */
   @Override
   public void reset() throws GaiaException {
      // resetCachedStatements() already calls updMgr.reset(), so the update manager is reset twice
      // during a full reset.
      resetCachedStatements();
      updMgr.reset();
      DataModelFactory.instance().getDefaultDataModel().resetClassTableMaps();
      GaiaRootPersistanceManager.reset();
   }

   @Override
   public void rollback() throws GaiaDataAccessException {
      updMgr.rollback();
   }

   @Override
   public void storeObject(GaiaRoot row) throws GaiaDataAccessException {      
      // Adds the row, then commits only the row's runtime class, not everything pending.
      addObject(row);
      commit(row.getClass());
   }

   /**
    * @param refClass
    *           The class of the objects pertaining to this properties.
    * @param name
    *           The property name to be recorded.
    * @param value
    *           A non null value for the property. Put null otherwise
    * @throws GaiaException
    *            if an error occurs.
    */
   public void setQueryProperty(Class<?> refClass, String name, String value)
         throws GaiaException {
      // Name convention: class.name
      String propKey = refClass.getName() + "." + name;

      // A null value removes the instance override, so later lookups fall back to the Gaia
      // properties and then to the caller's default. Example: class a.b.Foo with name "where" uses
      // the key "a.b.Foo.where".
      if (value == null) {
         queryProperties.remove(propKey);
      } else {
         queryProperties.setProperty(propKey, value);
      }

      // Every change, including a removal, resets the update manager's cached statements.
      resetCachedStatements();
   }

   /**
    * Set the where property for a table so that future queries will use this
    * value. If the property is null, then it is deleted, so that future queries
    * will use the standard (file-based values)
    * 
    * @param refClass The class of the objects pertaining to this property.
    * @param value A non null value for the property. Put null otherwise
    * @throws GaiaException if an error occurs
    */
   @Override
   public void setWhereProperty(Class<?> refClass, String value)
         throws GaiaException {
      setQueryProperty(refClass, "where", value);
   }

   /**
    * Set the where range property for a table so that future queries will use
    * this value.
    * 
    * @param refClass
    *           The class of the objects
    * @param value
    *           A non null value for the property. Put null otherwise
    * @throws GaiaException
    *            if an error occurs.
    */
   @Override
   public void setWhereRangeProperty(Class<?> refClass, String value)
         throws GaiaException {
      setQueryProperty(refClass, "whererange", value);
   }

   /**
    * Set the select property for a table so that future queries will use this
    * value.
    * 
    * @param refClass
    *           The class of the objects pertaining to this property.
    * @param value
    *           A non null value for the property. Put null otherwise
    * @throws GaiaException
    *            if an error occurs
    */
   @Override
   public void setSelectProperty(Class<?> refClass, String value)
         throws GaiaException {
      setQueryProperty(refClass, "select", value);
   }

   /**
    * Set the order (order by) property for a table so that future queries will
    * use this value.
    * 
    * @param refClass
    *           The class of the objects pertaining to this property.
    * @param value
    *           A non null value for the property. Put null otherwise
    * @throws GaiaException
    *            if an error occurs
    */
   @Override
   public void setOrderProperty(Class<?> refClass, String value)
         throws GaiaException {
      setQueryProperty(refClass, "order", value);
   }

   /**
    * Reset all cached statements by resetting the update manager.
    * <p>
    * NOTE: This is different from {@link #reset()}, which will reset not 
    * only those caches but also the class table maps.
    * </p>
    * @throws GaiaConfigurationException if some errors happen 
    */
   public void resetCachedStatements() throws GaiaConfigurationException {
      updMgr.reset();
   }

   /**
    * @return The value of the property which corresponds to the given
    *         classRef. If nothing is set, return the given default.
    * @param refClass
    *           The class of the property to get
    * @param defaultProp
    *           The default property value to use
    */
   @Override
   public String getWhereProperty(Class<?> refClass, String defaultProp) {
      // Lookup order for all getters: instance override, then Gaia properties, then defaultProp.
      return getQueryProperty(refClass, "where", defaultProp);
   }

   /**
    * @param refClass
    *           The class of the objects
    * @return The value of the property which corresponds to the given refClass.
    *         If nothing is set, return the given default.
    */
   @Override
   public String getWhereRangeProperty(Class<?> refClass, String defaultProp) {
      return getQueryProperty(refClass, "whererange", defaultProp);
   }

   /**
    * @param refClass
    *           The class of the objects
    * @return The value of the property which corresponds to the given refClass.
    *         If nothing is set, consider if default is not null return it,
    *         otherwise return null
    */
   @Override
   public String getMatchedProperty(Class<?> refClass, String defaultProp) {
      // No setter exists here for "matched" or "count", so these values come only from the Gaia
      // properties or the default.
      return getQueryProperty(refClass, "matched", defaultProp);
   }

   /**
    * @param refClass
    *           The class of the objects
    * @return The value of the property which corresponds to the given refClass.
    *         If nothing is set, consider if default is not null return it,
    *         otherwise return null
    */
   @Override
   public String getSelectProperty(Class<?> refClass, String defaultProp) {
      return getQueryProperty(refClass, "select", defaultProp);
   }

   /**
    * @param refClass
    *           The class of the objects
    * @return The value of the property which corresponds to the given refClass.
    *         If nothing is set, consider if default is not null return it,
    *         otherwise return null
    */
   @Override
   public String getCountProperty(Class<?> refClass, String defaultProp) {
      return getQueryProperty(refClass, "count", defaultProp);
   }

   /**
    * @param refClass
    *           The class of the objects
    * @return The value of the property which corresponds to the given refClass.
    *         If nothing is set, consider if default is not null return it,
    *         otherwise return null
    */
   @Override
   public String getOrderProperty(Class<?> refClass, String defaultProp) {
      return getQueryProperty(refClass, "order", defaultProp);
   }

   /**
    * Internal use: Return a property appropriate to the given class.
    * 
    * @param refClass The class of interest
    * @param suffix The name of the group of properties
    * @param defaultValue The value returned if no property is set
    * @return The value of the most specific query property
    */
   private String getQueryProperty(Class<?> refClass, String suffix, String defaultValue) {
      // The key is the fully qualified class name plus the suffix, as in setQueryProperty(), so
      // overrides and file entries share one namespace.
      String propertyName = refClass.getName() + "." + suffix;

      // Override from instance
      String instanceOverride = queryProperties.getProperty(propertyName);
      // An instance override always wins, even over a value in the properties file.
      if (instanceOverride != null) {
         return instanceOverride;
      }

      // Override from file
      String propValue = GaiaProperties.INSTANCE.getProperty(propertyName);
      if (propValue != null) {
         return propValue;
      }

      // Fall-back
      return defaultValue;
   }

   @Override
   public String getIdName(Class<?> classRef) {
      // The where property is tried first, then whererange, then a built-in default.
      String whereclause = getWhereProperty(classRef, null);
      if (whereclause == null) {
         whereclause = getWhereRangeProperty(classRef, null);
      }
      if (whereclause == null) {
         // With neither property set, the result is "id".
         whereclause = "id between ? and ?";
      }
      // Strip placeholders and keywords, leaving only column names
      whereclause = whereclause.replace('?', ' ');
      whereclause = whereclause.replace("=", "");
      whereclause = whereclause.replaceAll("(?i)\\bbetween\\b", "");
      whereclause = whereclause.replaceAll("(?i)\\band\\b", "");
      StringTokenizer st = new StringTokenizer(whereclause);
      String idName = null;
      // Returns the first token that is not "solutionid" (compared ignoring case), or null if no
      // other token remains.
      while (st.hasMoreTokens() && idName == null) {
         String colName = st.nextToken();
         if (!"solutionid".equalsIgnoreCase(colName))
            idName = colName;
      }
      return idName;
   }
}
