package gaia.cu1.tools.util.solutionid.inputdata;

import gaia.cu1.mdb.cu1.solutionid.dm.InputDataUsed;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.ClassPath;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for recorders: caches getSolutionId lookups per class and decides which classes are
 * recorded. Both caches are static, so they are shared by every subclass and thread until reset()
 * is called.
 */
public abstract class BaseRecordedData implements GenericRecordedData {

	/** Class logger */
	private static final Logger logger = LoggerFactory
			.getLogger(BaseRecordedData.class);

	/**
	 * Keyed by the concrete runtime class. Two threads may compute the same entry at once, but
	 * both store the same result.
	 */
	private static final Map<Class<?>, Method> getSolutionIdMap = new ConcurrentHashMap<Class<?>, Method>();
	
	/** A no getSolutionId method */
	private static final Method NO_SOLUTION_ID_METHOD = Object.class.getMethods()[0];	
	
	/** Name of all classes that should not be recorded */
	private static volatile Set<String> skipClasses; 

	/** Instance lock */
	protected static final Lock lock = new ReentrantLock();

	protected InputDataUsed createInputDataUsed(Class<?> dmClass, Long inputSolutionId)
			throws GaiaException {
		// The empty instance comes from the class configured in InputDataTracker, so the DM type
		// is stored as the DM interface name rather than the implementation name.
		InputDataUsed item = InputDataTracker.getEmptyInputDataUsed();
		item.setInputDmType(getDmInterface(dmClass));
		item.setInputSolutionId(inputSolutionId);
		return item;
	}	
    
    /**
     * Extracts the 'DM' interface from dmClass
     * @return the 'DM'
     */
    protected String getDmInterface(Class<?> dmClass) throws GaiaException {
        try {
			return GaiaFactory.getClassMap().getDefinition(dmClass).getName();
		} catch (ClassNotFoundException e) {
			throw new GaiaConfigurationException(e);
		}
    }
    
	/** 
	 * Returns the getSolutionId method of dataClass or null if not exists or it hasn't 
	 * a valid return type ({@link Long} or {@code long}). A getSolutionId method inherited
	 * from {@link GaiaRootImpl} is not returned.
	 */
	protected Method getGetSolutionIdMethod(Class<?> dataClass) {
		Method value = getSolutionIdMap.get(dataClass);
		if(value != null) {
			// A cached sentinel means a previous lookup already failed, so the reflection is not
			// repeated.
			if(NO_SOLUTION_ID_METHOD.equals(value)) {
				return null;
			} else {
				return value;
			}
		} 
		
		Method solIdMethod = null;
		try {
			// getMethod also finds public methods inherited from superclasses, which is why the
			// declaring class is checked below.
			solIdMethod = dataClass.getMethod("getSolutionId");
			Class<?> returnType = solIdMethod.getReturnType();
			boolean returnTypeAsExpected = returnType.equals(Long.class) ||
					returnType.equals(long.class);
			if(returnTypeAsExpected && solIdMethod.getDeclaringClass() != GaiaRootImpl.class) {			
				getSolutionIdMap.put(dataClass, solIdMethod);
			} else {
				/* wrong return type, or a method inherited from GaiaRootImpl which we don't
				 * consider to be a valid implementation of a getSolutionId() method. */
				if(!returnTypeAsExpected) {
					logger.warn("{} has a getSolutionId() method returning {}", dataClass.getName(), solIdMethod.getReturnType().getName());
				}
				// Negative results are cached too, so the warning is logged once per class until
				// reset().
				getSolutionIdMap.put(dataClass, NO_SOLUTION_ID_METHOD);
				solIdMethod = null; // return null				
			}
		} catch (NoSuchMethodException e) {		
			getSolutionIdMap.put(dataClass, NO_SOLUTION_ID_METHOD);
		}
		
		return solIdMethod;
	}
	
	/** Lazy initialization of skipClasses set. */
	protected Set<String> getSkipClasses() {		
		// Double-checked locking; this relies on skipClasses being volatile so that other threads
		// see a fully built set.
		if(skipClasses == null) {			
			lock.lock();			
			try {				
				if(skipClasses == null) {
					skipClasses = initSkipClasses();
				}
			} finally {
				lock.unlock();
			}
		}
		// Returns the field read after initialisation, which could be null if reset() runs
		// concurrently.
		return skipClasses;
	}
	
	/**
	 * Returns the solution ID of data or {@link Long#MIN_VALUE} in case it can't find solutionId
	 */ 
	@SuppressWarnings("null")
	protected long getSolutionId(Object data) {
		long solutionId = Long.MIN_VALUE;
		Method getSolutionIdMethod = getGetSolutionIdMethod(data.getClass());
		if(getSolutionIdMethod != null) {
			try {
				// A null return fails on unboxing and is caught below, so the result stays
				// Long.MIN_VALUE.
				solutionId = (Long) getSolutionIdMethod.invoke(data);
			} catch (Exception e) {
				logger.error(e.getClass().getSimpleName() + " getting solutionId for object of class "  + data.getClass().getName(), e); 
			}
		}				
		return solutionId;
	}		
	
	/* create the set of classes that should not get recorded */
	private Set<String> initSkipClasses() {
		Set<String> classNameSet = new HashSet<String>();
		// The key is InputDataTracker's name plus ".skipClasses", not this class's. Each entry may
		// expand to several classes through ClassPath.
		String[] classNames = GaiaProperties.INSTANCE.getArray(InputDataTracker.class.getName() + ".skipClasses");	
		ClassPath cp = new ClassPath();
		
		for (String className : classNames) {			
			try {				
				for (Class<?> c : cp.getClasses(className)) {
					classNameSet.add(c.getName());
				}
			} catch (ClassNotFoundException e) {
				// A bad entry is logged and skipped, and the remaining entries are still
				// processed.
				logger.error("Configuration error in property " + InputDataTracker.class.getName() + ".skipClasses. Class not found: " + e.getMessage(), e); 
			}
		}
		
		return classNameSet;
	}
	
	/**
	 * Clears the cached getSolutionId methods and the set of skipped classes.
	 */
	public static void reset() {
		getSolutionIdMap.clear();
		// Setting the set to null makes the next getSkipClasses() call rebuild it from the current
		// properties.
		skipClasses = null;
	}
	
	/**
	 * If automatic then only record the input if its class is not in the skipped set.
	 * This is a single location to define when an input class should be recorded. 
	 */
	@Override
	public boolean shouldRecord(Class<?> dmClass, boolean automatic) throws GaiaException {
		// Manual records are always kept. Automatic ones are matched by DM interface name, so skip
		// entries must resolve to that name.
		return !automatic || !getSkipClasses().contains(getDmInterface(dmClass));
	}
}
