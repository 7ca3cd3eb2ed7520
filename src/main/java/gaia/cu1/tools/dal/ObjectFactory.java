package gaia.cu1.tools.dal;

import gaia.cu1.tools.dal.gpdb.GaiaRootPersistanceManager;
import gaia.cu1.tools.dal.jdbc.JdbcGaiaTable;
import gaia.cu1.tools.dal.jdbc.JdbcStore;
import gaia.cu1.tools.dal.jdbc.JdbcTimer;
import gaia.cu1.tools.dal.pool.StorePools;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dal.table.ObjectGaiaTable;
import gaia.cu1.tools.dm.ContainsGaiaRoot;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.dm.GaiaRootCacheable;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.util.GaiaFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that looks up objects and populates the references.
 */
public class ObjectFactory<V> {

    private static final Logger logger = LoggerFactory.getLogger(ObjectFactory.class);

    // Map for caching implementations for interfaces...
    protected static Map<Class<?>, Class<?>> implementingClasses = new ConcurrentHashMap<Class<?>, Class<?>>();
    /**
     * Loaded on first use and shared by every factory and by the static getImplementingClass.
     */
    private static ClassMap classMap = null;

    /**
     * Keyed by target class and loader name plus source class and loader name. Each value
     * alternates setter and getter, so even indices are setters and the following odd index is
     * their getter.
     */
    protected static Map<String, ArrayList<Method>> convertMap = new ConcurrentHashMap<String, ArrayList<Method>>();

    /**
     * Holds the table between a prepareRange call and the getNext calls that read it, so one
     * factory instance can drive only one range traversal at a time.
     */
    private GaiaTable currentTab = null;

    /**
     * The reference to the class/table we are representing
     */
    protected Class<?> classRef = null;

    /**
     * The result type class that consists of the subclass of the given mapping
     */
    protected Class<?> classRefImpl = null;

    /**
     * Constructor which takes in the class of the table you wish to access
     * 
     * @param classRef
     * @throws GaiaException
     */
    public ObjectFactory(Class<?> classRef) throws GaiaException {
        // Only interfaces and abstract classes are accepted, because the concrete type is always
        // resolved through the class map. Passing a concrete class fails here, even if it is
        // itself a valid implementation.
        if (!(classRef.isInterface() || Modifier.isAbstract(classRef.getModifiers()))) {
            throw new GaiaConfigurationException(
                ErrorMessageFormat.format("Please pass in interfaces or abstract classes to the ObjectFactory"));
        }
        this.classRef = classRef;
        // Have we already loaded the implementing class?
        this.classRefImpl = implementingClasses.get(this.classRef);
        // The implementing class is resolved and checked only on a cache miss. Later factories for
        // the same definition reuse the cached class without repeating the GaiaRoot check.
        if (classRefImpl == null) {
            // No, get the implementing class now...
            if (classMap == null) {
                classMap = GaiaFactory.getClassMap();
            }

            try {
                // The mapping is cached before the GaiaRoot check below. If that check fails, the
                // entry is removed again.
                this.classRefImpl = classMap.getImplementation(this.classRef);
                // Store it in the static cache...
                implementingClasses.put(this.classRef, this.classRefImpl);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
                throw new GaiaConfigurationException(
                    ErrorMessageFormat.format("No definition/implementation mapping found for type {0}", this.classRef.getName()), e1);
            }

            String className = this.classRefImpl.getCanonicalName();
            // Check if it implements GaiaRoot
            try {
                // Requires a no-argument constructor on the implementing class. The instance is
                // created only to test its type and is then discarded.
                Object obj = classRefImpl.getDeclaredConstructor().newInstance();
                if (!(obj instanceof GaiaRoot)) {
                    implementingClasses.remove(this.classRef);
                    // This exception is raised inside the try, so the catch below receives it and
                    // wraps it again with the same message.
                    throw new GaiaConfigurationException(
                        ErrorMessageFormat.format("No definition/implementation mapping found for type {0}", className));
                }
            } catch (Exception e) {
                implementingClasses.remove(this.classRef);
                throw new GaiaConfigurationException(
                    ErrorMessageFormat.format("No definition/implementation mapping found for type {0}", className), e);
            }
        }
    }

    /**
     * Returns the classname of the implementing class of the definition
     * 
     * @param classRef The definition class
     * @return The implementing class which implements the given definition
     *         class
     * @throws GaiaException
     */
    public static <T> Class<? extends T> getImplementingClass(Class<T> classRef) throws GaiaException {
        try {
            if (classMap == null) {
                classMap = GaiaFactory.getClassMap();
            }
            return classMap.getImplementation(classRef);
        } catch (ClassNotFoundException e1) {
            throw new GaiaConfigurationException(
                ErrorMessageFormat.format("No definition/implementation mapping found for type {0}", classRef.getName()), e1);
        }
    }

    /**
     * For getting the object for a particular time from the store
     * 
     * @param time
     * @return
     * @throws GaiaException
     */
    public V forTime(long time) throws GaiaException {
        // A freshly read object is marked as not coming from the cache.
        V obj = forTimeFromStore(time);
        setFromCache(obj, false);
        return obj;
    }

    /**
     * For getting the object for a particular time from the store
     * 
     * @param time
     * @return
     * @throws GaiaException
     */
    public V forTimeFromStore(long time) throws GaiaException {

        try {

            // A type that contains other roots is assembled from one factory per referenced class,
            // all queried for the same time. The populate array keeps the order of
            // getClassReferences.
            if (classRefImpl.getDeclaredConstructor().newInstance() instanceof ContainsGaiaRoot) {
                V obj = (V) classRefImpl.getDeclaredConstructor().newInstance();

                Class<?>[] gaiaRootCls = ((ContainsGaiaRoot) obj).getClassReferences();
                // The array's runtime type is GaiaRoot[], so storing an inner object that is not a
                // GaiaRoot raises ArrayStoreException. The outer catch turns that into a
                // GaiaDataAccessException.
                Object[] gaiaRoot = new GaiaRoot[gaiaRootCls.length];
                for (int i = 0; i < gaiaRoot.length; i++) {
                    ObjectFactory<V> factory = new ObjectFactory<V>(gaiaRootCls[i]);
                    V objInner = factory.forTime(time);
                    gaiaRoot[i] = objInner;
                }

                ((ContainsGaiaRoot) obj).populate(gaiaRoot);
                return obj;

            } else {

                // The pooled store and the table are both released in the finally block, whether
                // the lookup succeeds or throws.
                DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();

                GaiaTable table = null;
                try {
                    table = st.forTime(classRef, time);

                    if (table == null) {
                        throw new GaiaInvalidDataException("No such table: " + classRef.getName());
                    }

                    // Only the first row is used, and any further rows for that time are ignored.
                    // An empty result is reported as invalid data rather than returned as null.
                    if (!table.next()) {
                        String msg = ErrorMessageFormat.format("Failed to find any data for {0} forTime( {1} )",
                            classRef.getName(), time);
                        throw new GaiaInvalidDataException(msg);
                    }
                    return getObject(table);
                } finally {
                    StorePools.getDefaultPool().returnObject(st);
                    if (table != null) {
                        table.close();
                    }
                }
            }

        } catch (GaiaInvalidDataException ide) {
            throw ide;
        } catch (Exception e) {
            throw new GaiaDataAccessException(
                ErrorMessageFormat.format("Failed to create object from table for {0}", classRefImpl.getName()), e);
        }
    }

    /**
     * Return an object based on our constructor, but doesnt populate any of
     * its fields
     * 
     * @return
     * @throws GaiaException
     */
    public V getObject() throws GaiaException {
        try {
            return (V) classRefImpl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new GaiaException(ErrorMessageFormat.format("Failed to get Object from the pool for {0}",
                classRefImpl.getName()), e);
        }
    }

    /**
     * Retrieve a packet from the table given
     * 
     * @param tab
     * @return
     * @throws GaiaException
     */
    public V getObject(GaiaTable tab) throws GaiaException {
        try {
            V obj;

            // An ObjectGaiaTable already holds built objects, and its current object is returned
            // as is. Other tables need next() to have been called so that a current row exists to
            // populate a new instance from.
            if (tab instanceof ObjectGaiaTable) {
                obj = (V) ((ObjectGaiaTable) tab).getCurrentObject();
            } else {
                obj = (V) classRefImpl.getDeclaredConstructor().newInstance();
                GaiaRootPersistanceManager.populate(obj, tab);
            }

            return obj;
        } catch (Exception e) {
            throw new GaiaException(ErrorMessageFormat.format("Failed to create object from table for {0}",
                classRefImpl.getName()), e);
        }
    }

    /**
     * Retrieve all the packets from the table
     * 
     * @param tab
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(GaiaTable tab) throws GaiaException {
        // Reads the table to its end and closes it afterwards. An empty table yields a zero-length
        // array.
        List<V> objl = new ArrayList<V>();
        V obj = null;
        long start = System.currentTimeMillis();
        while (tab.next()) {
            obj = getObject(tab);
            objl.add(obj);
        }
        // Timing is recorded only for JDBC tables, using the default timer because no store is
        // known here.
        if (tab instanceof JdbcGaiaTable) {
            JdbcTimer timer = JdbcTimer.defaultTimer();
            timer.logGetObjects(System.currentTimeMillis() - start, classRef, objl);
        }
        // The array is created with the implementing class as component type. Because its size
        // equals the list size, toArray fills this same array.
        V[] objs = (V[]) Array.newInstance(classRefImpl, objl.size());
        objs = objl.toArray(objs);
        tab.close();
        return objs;
    }

    /**
     * Retrives objects for a the given gaia id from the given table. This
     * function will not close the {@link GaiaTable}.
     * 
     * @param tab
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(GaiaTable tab, long id) throws GaiaException {
        // The borrowed store is needed only to find the id column and to decide whether rows are
        // filtered. The caller still owns the table.
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return getObjects(st, tab, id);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * Retrives objects for a the given gaia id from the given table. This
     * function will not close the {@link GaiaTable}.
     * 
     * @param st
     * @param tab
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(Store st, GaiaTable tab, long id) throws GaiaException {
        List<V> objectList = new ArrayList<V>();
        // Ids are only checked for non-JDBC stores

        boolean checkIds = !(st instanceof JdbcStore);
        // The id column name is resolved once per call rather than once per row.
        String idName = st.getIdName(classRef);
        long start = System.currentTimeMillis();
        while (tab.next()) {
            // For a JDBC store every row is accepted unchanged. For other stores only rows whose
            // id column equals id are kept.
            if (checkIds == false || tab.getLong(idName) == id) {
                objectList.add(getObject(tab));
            }
        }

        if (tab instanceof JdbcGaiaTable && st instanceof JdbcStore) {
            JdbcTimer timer = JdbcTimer.timerForStore((JdbcStore) st);
            timer.logGetObjects(System.currentTimeMillis() - start, classRef, objectList);
        }

        V[] objs = (V[]) Array.newInstance(classRefImpl, objectList.size());
        return objectList.toArray(objs);
    }

    /**
     * Retrieve all the packets from the table
     * 
     * @param tab
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(Store st, GaiaTable tab) throws GaiaException {
        // No id filtering is done and the table is left open, so the caller must close it.
        List<V> objl = new ArrayList<V>();
        long start = System.currentTimeMillis();
        while (tab.next()) {

            objl.add(getObject(tab));
        }

        if (tab instanceof JdbcGaiaTable && st instanceof JdbcStore) {
            JdbcTimer timer = JdbcTimer.timerForStore((JdbcStore) st);
            timer.logGetObjects(System.currentTimeMillis() - start, classRef, objl);
        }

        V[] objs = (V[]) Array.newInstance(classRefImpl, objl.size());
        return objl.toArray(objs);
    }

    /**
     * Retrieve all the packets from the table
     * <p>
     * <b>This method will close the underlying table and cannot be called
     * again!!</b>
     * 
     * @param tab
     * @param startId
     * @param endId
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(GaiaTable tab, long startId, long endId) throws GaiaException {

        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return getObjects(st, tab, startId, endId);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * Retrieve all the packets from the table
     * <p>
     * <b>This method will close the underlying table and cannot be called
     * again!!</b>
     * 
     * @param st
     * @param tab
     * @param startId
     * @param endId
     * @return
     * @throws GaiaException
     */
    public V[] getObjects(Store st, GaiaTable tab, long startId, long endId) throws GaiaException {
        List<V> objl = new ArrayList<V>();
        // Ids are only checked for non-JDBC stores
        boolean checkIds = !(st instanceof JdbcStore);
        String idName = st.getIdName(classRef);

        long start = System.currentTimeMillis();
        while (tab.next()) {
            if (checkIds == false) {
                objl.add(getObject(tab));
            } else {
                long id = tab.getLong(idName);
                // Both bounds are inclusive. For example, startId 10 and endId 20 keep ids 10
                // through 20, and startId greater than endId keeps nothing from non-JDBC stores.
                if (id >= startId && id <= endId) {
                    objl.add(getObject(tab));
                }
            }
        }

        if (tab instanceof JdbcGaiaTable && st instanceof JdbcStore) {
            JdbcTimer timer = JdbcTimer.timerForStore((JdbcStore) st);
            timer.logGetObjects(System.currentTimeMillis() - start, classRef, objl);
        }

        V[] objs = (V[]) Array.newInstance(classRefImpl, objl.size());
        objs = objl.toArray(objs);
        tab.close();
        return objs;
    }

    /**
     * Returns from the default solution object(s) that matches a given Gaia
     * Id, from a given store. Notice that within a solution there may be more
     * than one object with the same Id
     * 
     * @param st The store where the objects will be looked up
     * @param id The {@link gaia.cu1.tools.dm.GaiaRoot#getGaiaId()
     *            gaiaRoot.getGaiaId()}
     * @return All the objects that match the given gaia Id
     * @throws GaiaException
     */
    public V[] lookup(Store st, long id) throws GaiaException {
        return lookup(st, GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), id);
    }

    /**
     * For looking up objects using packet ids in a default solution from the
     * default store
     * 
     * @param id
     * @return
     * @throws GaiaException
     */
    public V[] lookup(long id) throws GaiaException {

        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookup(st, id);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * For looking up objects using packet ids from the default store
     * 
     * @param id
     * @return
     * @throws GaiaException
     */
    public V[] lookup(long solutionId, long id) throws GaiaException {

        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookup(st, solutionId, id);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * All objects returned by the lookup methods pass through here or a twin method so that they
     * are marked as not coming from the cache.
     */
    public V[] lookup(final Store st, final long solutionId, final long id) throws GaiaException {

        V[] objs = lookupFromStore(st, solutionId, id);

        for (V element : objs) {
            setFromCache(element, false);
        }
        return objs;
    }

    /**
     * The params are handed unchanged to the store's getRange, whose meaning they follow.
     * Overloads with fixed arity are preferred, so lookupRange(1L, 2L) resolves to the (long,
     * long) overload, not this one.
     */
    public V[] lookupRange(Object... params) throws GaiaException {
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupRange(st, params);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    public V[] lookupRange(Store st, Object... params) throws GaiaException {
        V[] objs = lookupFromRangeStore(st, params);
        for (V element : objs) {
            setFromCache(element, false);
        }
        return objs;
    }

    public V[] lookupFromRangeStore(Store st, Object... params) throws GaiaException {
        GaiaTable tab = null;
        try {
            tab = st.getRange(classRef, params);
            // getObjects closes the table itself. The finally block also covers the case where it
            // throws before reaching its close.
            return getObjects(tab);
        } finally {
            if (tab != null) {
                tab.close();
            }
        }
    }

    /**
     * For looking up objects using packet ids from the default store, bypassing
     * the CACHE
     * 
     * @param id
     * @return
     * @throws GaiaException
     */
    public V[] lookupFromStore(long id) throws GaiaException {

        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupFromStore(st, id);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * For looking up objects using packet ids from the given store, bypassing
     * the CACHE
     * 
     * @param st
     * @param id
     * @return
     * @throws GaiaException
     */
    public V[] lookupFromStore(Store st, long id) throws GaiaException {
        return lookupFromStore(st, GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), id);
    }

    /**
     * For looking up objects using packet ids from the given store, bypassing
     * the CACHE
     * 
     * @param st
     * @param solutionId
     * @param id
     * @return
     * @throws GaiaException
     */
    public V[] lookupFromStore(final Store st, final long solutionId, final long id) throws GaiaException {
        GaiaTable tab = null;
        try {
            // Only a value equal to the tracker's current default uses the solution-less lookup.
            // Every other solution id is passed on to the store.
            if (solutionId == GaiaFactory.getSolutionIdTracker().getDefaultSolutionId()) {
                tab = st.lookup(classRef, id);
            } else {
                tab = st.lookup(solutionId, classRef, id);
            }
            // Passing the id lets non-JDBC stores drop rows that belong to other ids.
            return getObjects(st, tab, id);
        } finally {
            if (tab != null) {
                tab.close();
            }
        }
    }

    /**
     * Look up objects per their solution id
     * 
     * @param solutionId
     * @return
     * @throws GaiaException
     */
    public V[] lookupBySolutionId(long solutionId) throws GaiaException {

        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupBySolutionId(st, solutionId);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    public V[] lookupBySolutionId(Store st, long solutionId) throws GaiaException {
        GaiaTable tab = null;
        try {
            tab = st.lookupBySolutionId(classRef, solutionId);
            return getObjects(st, tab);
        } finally {
            if (tab != null) {
                tab.close();
            }
        }
    }

    /**
     * Retrieve all the packets from the table
     * 
     * @return
     * @throws GaiaException
     */
    public V[] lookup() throws GaiaException {
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookup(st);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * Retrieve all the packets from the table for the given classRef
     * 
     * @param st
     * @return
     * @throws GaiaException
     */
    public V[] lookup(Store st) throws GaiaException {
        GaiaTable tab = null;
        try {
            tab = st.load(classRef);
            return getObjects(st, tab);
        } finally {
            if (tab != null) {
                tab.close();
            }
        }
    }

    /**
     * For looking up objects using packet ids for a default solution.
     * 
     * @param st The store where the objects will be looked up
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRange(Store st, long startId, long endId) throws GaiaException {
        return lookupRange(st, GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), startId, endId);
    }

    /**
     * For looking up objects using packet ids for a default solution from the
     * default store.
     * 
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRange(long startId, long endId) throws GaiaException {
        return lookupRange(GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), startId, endId);
    }

    /**
     * For looking up objects using packet ids for the given solution from the
     * default store. The DatabaseStore is borrowed from the pool and returned
     * afterwards
     * 
     * @param solutionId The solution id
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRange(long solutionId, long startId, long endId) throws GaiaException {
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupRange(st, solutionId, startId, endId);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * For looking up objects using packet ids for the given solution from the
     * given store.
     * 
     * @param st The store where the objects will be looked up
     * @param solutionId The solution id
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRange(Store st, long solutionId, long startId, long endId) throws GaiaException {
        V[] objs = lookupRangeFromStore(st, solutionId, startId, endId);
        for (V element : objs) {
            setFromCache(element, false);
        }
        return objs;
    }

    /**
     * Does nothing for objects that are not GaiaRootCacheable, including null.
     */
    private void setFromCache(Object o, boolean fromCache) {
        if (o instanceof GaiaRootCacheable) {
            ((GaiaRootCacheable) o).setFromCache(fromCache);
        }
    }

    /**
     * If you wish to prepare to retrieve objects for a range, then start by
     * running this method! Do not pass in null for the store!
     * 
     * @param st
     * @throws GaiaException
     */
    public void prepareRange(Store st) throws GaiaException {
        // Fails fast with IllegalArgumentException instead of a later NullPointerException inside
        // the store call.
        if (st == null) {
            throw new IllegalArgumentException("Store is null");
        }

        // Loads every row of the class's table, so the traversal that follows visits all of them.
        currentTab = st.load(classRef);
    }

    /**
     * If you wish to prepare to retrieve objects for a range, then start by
     * running this method! Do not pass in null for the store!
     * 
     * @param st
     * @param startId
     * @param endId
     * @throws GaiaException
     */
    public void prepareRange(Store st, long startId, long endId) throws GaiaException {
        prepareRange(st, GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), startId, endId);
    }

    /**
     * If you wish to prepare to retrieve objects for a range, then start by
     * running this method! Do not pass in null for the store!
     * 
     * @param st
     * @param solutionId
     * @param startId
     * @param endId
     * @throws GaiaException
     */
    public void prepareRange(Store st, long solutionId, long startId, long endId) throws GaiaException {
        if (st == null) {
            throw new IllegalArgumentException("Store is null");
        }
        if (solutionId == GaiaFactory.getSolutionIdTracker().getDefaultSolutionId()) {
            currentTab = st.getRange(classRef, startId, endId);
        } else {
            currentTab = st.getRange(solutionId, classRef, startId, endId);
        }
    }

    /**
     * Prepare to lookup range by solution id
     * 
     * @param st
     * @param solutionId
     * @throws GaiaException
     */
    public void prepareRangeBySolutionId(Store st, long solutionId) throws GaiaException {
        currentTab = st.getRangeBySolutionId(solutionId, classRef);
    }

    /**
     * Finally, call the getNext function to start traversing the table
     * retrieved. Returns null when your done
     * 
     * @return
     * @throws GaiaException
     */
    public V getNext() throws GaiaException {
        // A prepareRange or prepareRangeBySolutionId call must come first, otherwise currentTab is
        // null. Once null has been returned the table is closed and cleared, so the next call
        // needs a new prepare.
        if (currentTab.next()) {
            return getObject(currentTab);
        } else {
            currentTab.close();
            currentTab = null;
            return null;
        }
    }

    /**
     * Close the table when done
     * 
     * @throws GaiaException
     */
    public void closeRangeTable() throws GaiaException {
        // Safe to call after getNext has returned null, because currentTab is null by then.
        if (currentTab != null) {
            currentTab.close();
        }
    }

    /**
     * For looking up objects using packet ids for a default solution from the
     * default store. The DatabaseStore is borrowed from the pool and returned
     * afterwards
     * 
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRangeFromStore(long startId, long endId) throws GaiaException {
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupRangeFromStore(st, startId, endId);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * For looking up objects using packet ids for a default solution
     * 
     * @param st The store where the objects will be looked up
     * @param startId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            start looking from
     * @param endId The {@link GaiaRoot#getGaiaId() gaiaRoot.getGaiaId()} to
     *            stop looking
     * @return
     * @throws GaiaException
     */
    public V[] lookupRangeFromStore(Store st, long startId, long endId) throws GaiaException {
        return lookupRangeFromStore(st, GaiaFactory.getSolutionIdTracker().getDefaultSolutionId(), startId, endId);
    }

    /**
     * For looking up objects using packet ids for a defined solution. The
     * DatabaseStore is borrowed from the pool and returned afterwards
     * 
     * @param solutionId
     * @param startId
     * @param endId
     * @return
     * @throws GaiaException
     */
    public V[] lookupRangeFromStore(long solutionId, long startId, long endId) throws GaiaException {
        DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
        try {
            return lookupRangeFromStore(st, solutionId, startId, endId);
        } finally {
            StorePools.getDefaultPool().returnObject(st);
        }
    }

    /**
     * For looking up objects using packet ids for a defined solution
     * 
     * @param st The store where the objects will be looked up
     * @param solutionId
     * @param startId
     * @param endId
     * @return
     * @throws GaiaException
     */
    public V[] lookupRangeFromStore(final Store st, final long solutionId, final long startId, final long endId)
            throws GaiaException {
        GaiaTable tab = null;
        try {
            if (solutionId == GaiaFactory.getSolutionIdTracker().getDefaultSolutionId()) {
                tab = st.getRange(classRef, startId, endId);
            } else {
                tab = st.getRange(solutionId, classRef, startId, endId);
            }
            return getObjects(st, tab, startId, endId);
        } finally {
            if (tab != null) {
                tab.close();
            }
        }
    }

    /**
     * Converts the given packet to the current type
     * 
     * @param toConvert
     * @return
     * @throws GaiaConfigurationException
     */
    public V convert(Object toConvert) throws GaiaConfigurationException {
        // Reflection in reverse this method is!!
        String className = classRefImpl.getCanonicalName();
        try {

            // Unique key: className-class.getClassLoader/class_to_convert-class_to_convert.getClassLoader
            ClassLoader cLoader = classRefImpl.getClassLoader();
            // A null toConvert fails here with NullPointerException, which the catch below reports
            // as a GaiaConfigurationException.
            ClassLoader cLoaderToConvert = toConvert.getClass().getClassLoader();
            String classLoader;
            if (cLoader == null) {
                classLoader = "bootstrap";
            }
            else {
                classLoader = cLoader.getClass().getName();
            }
            String classLoaderToConvert;
            if (cLoaderToConvert == null) {
                classLoaderToConvert = "bootstrap";
            }
            else {
                classLoaderToConvert = cLoaderToConvert.getClass().getName();
            }

            // The key uses the class names of the loaders, not the loader instances, so two
            // loaders of the same type share one entry. Example key:
            // "a.B-bootstrap/c.D-bootstrap".
            String key = className + "-" + classLoader + "/" + toConvert.getClass().getCanonicalName() + "-"
                    + classLoaderToConvert;
            ArrayList<Method> methodList = convertMap.get(key);

            if (methodList == null) {
                methodList = generateConvertMethods(toConvert.getClass());
                convertMap.put(key, methodList);
            }
            V obj = (V) classRefImpl.getDeclaredConstructor().newInstance();
            // Walks the list in setter and getter pairs. The size() - 1 bound stops before any
            // unpaired last entry, and an empty list returns an unfilled new instance.
            for (int i = 0; i < methodList.size() - 1; i += 2) {
                Method setMethod = methodList.get(i);
                Method getMethod = methodList.get(i + 1);
                // Each getter's result is passed straight to the setter. existsGet paired them
                // only when the types match exactly, so no conversion is needed.
                setMethod.invoke(obj, getMethod.invoke(toConvert, (Object[]) null));
            }
            return obj;
        } catch (Exception e) {
            // Package it up with some context and re-throw it as a
            // GaiaConfigurationException
            throw new GaiaConfigurationException(
                ErrorMessageFormat.format("Exception invoking {0} on class {1}", className), e);
        }
    }

    /**
     * Fills the given object in place and returns the same instance. Setters are taken from its
     * runtime class rather than from a definition interface.
     */
    public static Object convert(Object newObject, Object toConvert) throws GaiaConfigurationException {
        // Reflection in reverse this method is!!
        String className = newObject.getClass().getCanonicalName();
        try {

            // Unique key: className-newObject.getClassLoader/class_to_convert-class_to_convert.getClassLoader
            ClassLoader cLoader = newObject.getClass().getClassLoader();
            ClassLoader cLoaderToConvert = toConvert.getClass().getClassLoader();
            String classLoaderNew;
            if (cLoader == null) {
                classLoaderNew = "bootstrap";
            }
            else {
                classLoaderNew = cLoader.getClass().getName();
            }
            String classLoaderToConvert;
            if (cLoaderToConvert == null) {
                classLoaderToConvert = "bootstrap";
            }
            else {
                classLoaderToConvert = cLoaderToConvert.getClass().getName();
            }
            String key = className + "-" + classLoaderNew + "/" + toConvert.getClass().getCanonicalName() + "-"
                    + classLoaderToConvert;

            ArrayList<Method> methodList = convertMap.get(key);

            if (methodList == null) {
                methodList = generateConvertMethods(newObject.getClass(), toConvert.getClass());
                convertMap.put(key, methodList);
            }
            for (int i = 0; i < methodList.size() - 1; i += 2) {
                Method setMethod = methodList.get(i);
                Method getMethod = methodList.get(i + 1);
                setMethod.invoke(newObject, getMethod.invoke(toConvert, (Object[]) null));
            }
            return newObject;
        } catch (Exception e) {
            // Package it up with some context and re-throw it as a
            // GaiaConfigurationException
            throw new GaiaConfigurationException(
                ErrorMessageFormat.format("Exception invoking {0} on class {1}", className), e);
        }
    }

    /**
     * Generates the conversion methods between this factory's definition class
     * and the old version class
     * 
     * @param aClass
     * @return
     */
    private ArrayList<Method> generateConvertMethods(Class<?> aClass) {
        // Setters come from the definition class, but they are invoked on an instance of the
        // implementing class, which works because that class implements the definition.
        return generateConvertMethods(classRef, aClass);
    }

    /**
     * Generates the conversion methods between the reference class and the
     * old version class
     * 
     * @param referenceClass The class related to the new Object being created from the old object
     * @param aClass
     * @return
     */
    private static ArrayList<Method> generateConvertMethods(Class<?> referenceClass, Class<?> aClass) {
        // Each setter of the reference class that has a matching getter on aClass contributes one
        // setter and getter pair. Properties without a matching getter are left at the new
        // object's defaults.
        ArrayList<Method> common = new ArrayList<Method>();
        ArrayList<Method> mList = getMethods(aClass);
        ArrayList<Method> mListRef = getMethods(referenceClass);
        for (Method m : mListRef) {
            if (m.getName().startsWith("set")) {
                Method getMethod = existsGet(m, mList);
                if (getMethod != null) {
                    common.add(m);
                    common.add(getMethod);
                }
            }
        }
        return common;
    }

    /**
     * Method for getting all methods of that class and super classes
     * 
     * @param aClass
     * @return
     */
    private static ArrayList<Method> getMethods(Class<?> aClass) {
        ArrayList<Method> mList = new ArrayList<Method>();
        add(mList, aClass.getMethods());
        // For an interface getSuperclass is null, so only the methods returned by getMethods are
        // used.
        while ((aClass = aClass.getSuperclass()) != null) {
            add(mList, aClass.getMethods());
        }
        return mList;
    }

    /**
     * Adds the methods from the array to the list (skipping methods declared
     * by GaiaRoot and GaiaRootImpl)
     * 
     * @param mList
     * @param methods
     */
    private static void add(ArrayList<Method> mList, Method[] methods) {
        for (Method m : methods) {
            Class<?> aClass = m.getDeclaringClass();
            // Only methods declared directly by GaiaRoot or GaiaRootImpl are skipped. Overrides in
            // subclasses have another declaring class and are kept, so their properties are
            // copied.
            if (aClass != GaiaRoot.class && aClass != GaiaRootImpl.class) {
                mList.add(m);
            }
        }
    }

    private static Method existsGet(Method setMethod, ArrayList<Method> mlist) {
        Method getMethod = null;
        String methodRoot = setMethod.getName();
        // Only the first character is dropped, so setFoo gives "etFoo". A getter matches when its
        // name is "g" followed by that text, as getFoo is.
        methodRoot = methodRoot.substring(1, methodRoot.length());
        for (Method mi : mlist) {
            if (mi.getName().equals("g" + methodRoot)
                    && setMethod.getParameterTypes().length == 1
                    && setMethod.getParameterTypes()[0] == mi.getReturnType()) {
                getMethod = mi;
                // The first matching getter in list order wins.
                break;
            }
        }
        return getMethod;
    }

    /**
     * Builds a new factory on each call. The table is read to its end and closed, as in the
     * instance getObjects.
     */
    public static <E extends GaiaRoot> E[] getObjects(Class<?> definitionClass, GaiaTable gaiaTable)
            throws GaiaException {
        ObjectFactory<E> factory = new ObjectFactory<E>(definitionClass);
        return factory.getObjects(gaiaTable);
    }
}
