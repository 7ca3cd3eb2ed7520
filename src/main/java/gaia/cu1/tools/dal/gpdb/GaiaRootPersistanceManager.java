package gaia.cu1.tools.dal.gpdb;

import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.dal.file.GaiaRootGaiaTable;
import gaia.cu1.tools.dal.file.MemoryGaiaTable;
import gaia.cu1.tools.dal.jdbc.ColumnSet;
import gaia.cu1.tools.dal.jdbc.JdbcGaiaTable;
import gaia.cu1.tools.dal.pool.StorePools;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dal.table.GaiaTableHeader;
import gaia.cu1.tools.dal.table.GaiaTableUtil;
import gaia.cu1.tools.dal.table.PersistPopulateCapable;
import gaia.cu1.tools.dal.table.WriteableGaiaTable;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.GaiaProperties;
import gaia.cu1.tools.util.solutionid.inputdata.InputDataTracker;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class with common logic (including reflection) used in persisting and populating GaiaMetaData instances.
 * Also has the logic for initializing, the database maps, used for retrieval of column information 
 * in the GaiaMetaData objects that subclass GaiaRoot.
 *
 */
public abstract class GaiaRootPersistanceManager {
	
	/** slf4j logger */
	private static final Logger logger = LoggerFactory.getLogger(GaiaRootPersistanceManager.class);
	
	/**
	 * Read once at class load. When it is false, enum getters and setters are typed OBJECT, and
	 * none of the ordinal handling below is used.
	 */
	private static boolean enumAsNumber = Boolean.parseBoolean(GaiaProperties.INSTANCE.getProperty("gaia.cu1.tools.dm.GaiaRoot.enumAsNumber"));
		
	/**
	 * Holds one entry per class. The entries and their arrays and maps are handed out directly to
	 * callers, so they must be treated as read-only.
	 */
	private static Map<Class<?>, ClassFieldInfo> classFieldInfoMap = new ConcurrentHashMap<Class<?>, ClassFieldInfo>();
	
	/**
	 * Private enumeration holding types of the
	 * fields for this class
	 */
	private enum Types {
		/**
		 * typeInt must equal the constant's position in values(), because getColumnValue(int, ...)
		 * maps an int code back through Types.values()[type]. Reordering or inserting constants
		 * changes the meaning of every code already handed out by getGetTypes.
		 */
		DOUBLE(0), FLOAT(1), LONG(2), INT(3), SHORT(4), BYTE(5), CHAR(6), BOOLEAN(7), DOUBLEOBJ(8), FLOATOBJ(9), LONGOBJ(
				10), INTOBJ(11), SHORTOBJ(12), BYTEOBJ(13), CHAROBJ(14), BOOLEANOBJ(15), STRING(16), OBJECT(17), ENUMERATION(18);

		private int typeInt;

		Types(int typeInt) {
			this.typeInt = typeInt;
		}

		protected int getTypeInt() {
			return typeInt;
		}

		protected static String[] createArrayofTypesString() {
			String[] typeNames = new String[values().length];
			int i = 0;
			for (Types types : values()) {
				typeNames[i] = types.toString();
				i++;
			}
			return typeNames;
		}
	};
	
	/**
	 * Forces a fresh build for the class and replaces any cached entry.
	 */
	public static void initDbFields(Class<?> gaiaRootClass) {
		buildAndPutDbFields(gaiaRootClass) ;
	}
	
	/**
	 * @deprecated use the version with package scope
	 */
	@Deprecated
	public static int[] getGetTypesTmp(Class<?> gaiaRootClass) {
		return getGetTypes(gaiaRootClass);	
	}
	
	/**
	 * Returns each getter's type code, in getter order.
	 */
	@SuppressWarnings("javadoc")
	static int[] getGetTypes(Class<?> gaiaRootClass) {
		ClassFieldInfo classFieldInfo = getClassFieldInfo(gaiaRootClass);
		int[] result = new int[classFieldInfo.getTypes.length];
		int i=0;
		for (Types types : classFieldInfo.getTypes) {
			result[i] = types.getTypeInt();
			i++;
		}
		return result;
	}
	
	/**
	 * Always rebuilds and replaces any cached entry. Property changes made after a class was first
	 * used take effect only through this or reset().
	 */
	private static ClassFieldInfo buildAndPutDbFields(Class<?> gaiaRootClass) {
		ClassFieldInfo classFieldInfo = buildClassFieldInfo(gaiaRootClass);
		classFieldInfoMap.put(gaiaRootClass, classFieldInfo);
		return classFieldInfo;
	}
	
	/**
	 * Clears the cached field information of all classes
	 */
	public static void reset() {
		// Entries are rebuilt lazily on next access, from the properties as they stand at that
		// moment.
		classFieldInfoMap.clear();
	}
	
	private static ClassFieldInfo buildClassFieldInfo(Class<?> gaiaRootClass) {
		
		ArrayList<Method> dbGetMethodsArr = new ArrayList<Method>();
		ArrayList<Method> dbSetMethodsArr = new ArrayList<Method>();

		ArrayList<String> getProperties = new ArrayList<String>();
		ArrayList<String> setProperties = new ArrayList<String>();
		
		ArrayList<String> dbGetPropValueArr = new ArrayList<String>();
		ArrayList<String> dbSetPropValueArr = new ArrayList<String>();

		HashMap<String, String> fieldDBMap = new HashMap<String, String>();

		Class<?> cls = gaiaRootClass;

		if (cls == null) {
			throw new NullPointerException("Input class argument was null");
		}
		
		// debug logs the properties found for the class
		boolean isDebugEnabled = logger.isDebugEnabled();
		// trace logs how the properties are built
		boolean isTraceEnabled = logger.isTraceEnabled();
		
		if(isDebugEnabled) {
			logger.debug("Initialising fields for class {}", cls.getCanonicalName());
		}
		
		String className = null;
		do {
			className = cls.getName();

			String interfaceName;

			try {
				// Any failure to resolve a definition leaves only the class key to be tried.
				Class<?> definition = GaiaFactory.getClassMap().getDefinition(cls);
				interfaceName = definition.getName();
			} catch (Exception e) {
				interfaceName = null;
			}

			Method[] methods = cls.getDeclaredMethods();
			// Overloaded methods share a name, so only one Method per name survives in this map.
			// methodNames keeps duplicates, but contains() stops the second visit from adding
			// anything.
			Map<String, Method> methodMap = new HashMap<String, Method>();
			ArrayList<String> methodNames = new ArrayList<String>();
			for (Method m : methods) {
				methodMap.put(m.getName(), m);
				methodNames.add(m.getName());
			}

			// getDeclaredMethods returns methods in no fixed order, so names are sorted here. This
			// makes the getter order, and with it the column positions written by defaultPersist,
			// repeatable: alphabetical within each class, with the most derived class first.
			Collections.sort(methodNames);
			
			if (isDebugEnabled) {
				logger.debug("Examining methods in class: {}", cls.getName());
			}
			
			for (String methodName : methodNames) {
				Method mi = methodMap.get(methodName);

				if (Modifier.isPublic(mi.getModifiers())) {
					// Matching is by name only. A getter or setter found in a subclass therefore
					// hides the same-named one in any superclass visited later.
					if (!contains(dbGetMethodsArr, dbSetMethodsArr, mi)) {
						
						if (((methodName.startsWith("set") && mi.getParameterTypes().length == 1) || (methodName
								.startsWith("get") && mi.getParameterTypes().length == 0))) {

							String methodProp = "";

							// Strips the get/set prefix and lowercases the first letter, e.g.
							// "getTransitWidth" gives "transitWidth". A method named exactly "get"
							// or "set" keeps an empty property.
							if (methodName.length() > 3) {
								methodProp = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
							}

							// Property keys have the form <class name>.<property>, e.g.
							// "gaia.x.Foo.transitWidth". The class key is tried before the key
							// built from the GaiaFactory definition name.
							String classMethodKey = className + "." + methodProp;
							String interfaceMethodKey = interfaceName == null ? null : interfaceName + "." + methodProp;
							
							String[] keys = { classMethodKey, interfaceMethodKey };
							String[] keyTypes = { "Implementation class", "Interface class" };							
							
							int startIndex = 0;
							
							// When both names are equal the two keys are identical, so only the
							// second one is checked.
							if (className.equals(interfaceName))
								startIndex = 1;

							// The first key that has a property value wins, and the loop stops
							// there. A method with no mapped key is not persisted or populated.
							for (int i = startIndex; i < keys.length; i++) {
								if(isTraceEnabled) {
									logger.trace("For method {} checking {}property: {} ", methodName, keyTypes[i].toLowerCase(), keys[i]);
								}
								
								if (keys[i] != null) {
									String keyValue = GaiaProperties.INSTANCE.getProperty(keys[i]);
									
									if (keyValue != null) {
										// The map runs from column name to property name. A getter
										// and a setter for the same column write the same entry.
										// If two properties map to one column, the one examined
										// later replaces the earlier entry.
										fieldDBMap.put(keyValue, methodProp);
										
										if(isTraceEnabled) {
											logger.trace("  found: {} = {} ", keys[i], keyValue);
										}

										// The method, column and key lists for getters grow
										// together, and so do those for setters. Every later
										// lookup relies on their indexes staying aligned.
										if (methodName.startsWith("get")) {
											dbGetMethodsArr.add(mi);
											dbGetPropValueArr.add(keyValue);
											getProperties.add(keys[i]);
										} else { // setMethod
											dbSetMethodsArr.add(mi);
											dbSetPropValueArr.add(keyValue);
											setProperties.add(keys[i]);
										}
										break;
									}
								}
							}
						}
					}
				}
			}

			// this method iterates on Interfaces as well as Classes to retrieve all the models fields.
			// The following code stops iterating on classes if the superclass is not gaia specific
			// as the search should not go beyond these boundaries
			if (cls.isInterface()) {
				// For interfaces only the first super-interface is followed. The walk stops once
				// the next type is not in a "gaia." package.
				if (cls.getInterfaces().length > 0)
					cls = cls.getInterfaces()[0];
				else
					cls = null;
			} else {
				cls = cls.getSuperclass();
			}

		} while (cls != null && cls.getName().startsWith("gaia."));	// if cls != null, we have not reached java.lang.Object yet
		
		// pre-calculate types for faster persist and populate
		HashMap<String, Object[]> enumMap = new HashMap<String, Object[]>();
		// setTypes keeps the same index as dbSetMethodsArr. enumMap is keyed by column name, and
		// that key is what defaultPopulate looks up.
		Types[] setTypes = new Types[dbSetMethodsArr.size()];
		for (int i = 0; i < dbSetMethodsArr.size(); i++) {
			Class<?> paramType = dbSetMethodsArr.get(i).getParameterTypes()[0];
			setTypes[i] = getType(paramType);
			// pre-calculate enum types, should be static in most cases
			if (Types.ENUMERATION == setTypes[i]) {
				// cache the array of enum constants so we don't need to call class.getEnumConstants for every row
				enumMap.put(dbSetPropValueArr.get(i), paramType.getEnumConstants());
			}
		}
		Types[] getTypes = new Types[dbGetMethodsArr.size()];
		for (int i = 0; i < dbGetMethodsArr.size(); i++) {
			getTypes[i] = getType(dbGetMethodsArr.get(i).getReturnType());
		}

		
		// The column-name lists are passed as getColNames and setColNames; the property key lists
		// become getProperties and setProperties.
		return new ClassFieldInfo(dbGetMethodsArr.toArray(new Method[dbGetMethodsArr.size()]), dbSetMethodsArr
				.toArray(new Method[dbSetMethodsArr.size()]), getProperties.toArray(new String[getProperties.size()]),
				setProperties.toArray(new String[setProperties.size()]), dbGetPropValueArr
						.toArray(new String[dbGetPropValueArr.size()]), dbSetPropValueArr
						.toArray(new String[dbSetPropValueArr.size()]), getTypes, setTypes, fieldDBMap, enumMap);
	}
	
	private static ClassFieldInfo getClassFieldInfo(Class<?> gaiaRootClass) {
		if(gaiaRootClass == null) {
			throw new IllegalArgumentException("Null GaiaRoot class");
		}
		// Built on first use. Two threads that miss the cache together may both build an entry;
		// the later put replaces the earlier one.
		ClassFieldInfo classFieldInfo = classFieldInfoMap.get(gaiaRootClass);
		if(classFieldInfo == null) {
			classFieldInfo = buildAndPutDbFields(gaiaRootClass);
		}
		return classFieldInfo;
	}

	/**
	 * Get the name mapping used by this class for each field
	 *
	 * @return map for defining database columns
	 */
	public static Map<String, String> getFieldDBMap(Class<?> gaiaRootClass) {
		return getClassFieldInfo(gaiaRootClass).fieldDBMap;
	}

	@SuppressWarnings("javadoc")
	public static String[] getProp(Class<?> gaiaRootClass) {
		// Get keys come first, in getter order, followed by set keys that are not already present.
		// Each key appears once.
		ClassFieldInfo classFieldInfo = getClassFieldInfo(gaiaRootClass);
		List<String> output = new ArrayList<String>();
		// First add all the get properties
		for(String s : classFieldInfo.getProperties) {
			output.add(s);
		}
		// Then add the set properties that are not in get properties
		for(String s : classFieldInfo.setProperties) {
			if(!output.contains(s)) {
				output.add(s);
			}
		}
		return output.toArray(new String[output.size()]);
	}

	public static String[] getColNames(Class<?> gaiaRootClass) {
		return getClassFieldInfo(gaiaRootClass).getColNames;
	}

	/**
	 * Returns the getter column names, the same array as getColNames for the object's class.
	 */
	public static String[] getFieldNames(Object gaiaRoot) {
		return getClassFieldInfo(gaiaRoot.getClass()).getColNames;
	}

	public static Method[] getDbGetMethodsMap(Class<?> gaiaRootClass) {
		return getClassFieldInfo(gaiaRootClass).dbGetMethods;
	}

	public static Method[] getDbSetMethodsMap(Class<?> gaiaRootClass) {
		return getClassFieldInfo(gaiaRootClass).dbSetMethods;
	}
	
	/**
	 * Check if the get and set methods arrays contain the method passed in
	 *
	 * @param dbGetMethodsArr
	 * @param dbSetMethodsArr
	 * @param method
	 *            The method to check for duplication
	 * @return true if methods already contain this method and false otherwise
	 */
	private static boolean contains(ArrayList<Method> dbGetMethodsArr, ArrayList<Method> dbSetMethodsArr,
			Method method) {
		if (method.getName().startsWith("get")) {
			for (Method method2 : dbGetMethodsArr) {
				// get methods don't have arguments so just check the names match
				if (method.getName().equals(method2.getName()))
					return true;
			}
		}
		if (method.getName().startsWith("set")) {
			for (Method method2 : dbSetMethodsArr) {
				// compare by name only
				if (method.getName().equals(method2.getName()))
					return true;
			}
		}

		return false;
	}
	
	/**
	 * Helper to find the type
	 *
	 * @param aClass
	 * @return Types
	 */
	private static Types getType(Class<?> aClass) { 
		if (aClass == Long.TYPE)
			return Types.LONG;
		if (aClass == Long.class)
			return Types.LONGOBJ;
		if (aClass == Integer.TYPE)
			return Types.INT;
		if (aClass == Integer.class)
			return Types.INTOBJ;
		if (aClass == Double.TYPE)
			return Types.DOUBLE;
		if (aClass == Double.class)
			return Types.DOUBLEOBJ;
		if (aClass == Float.class)
			return Types.FLOATOBJ;
		if (aClass == Float.TYPE)
			return Types.FLOAT;
		if (aClass == Short.TYPE)
			return Types.SHORT;
		if (aClass == Short.class)
			return Types.SHORTOBJ;
		if (aClass == Byte.TYPE)
			return Types.BYTE;
		if (aClass == Byte.class)
			return Types.BYTEOBJ;
		if (aClass == Character.TYPE)
			return Types.CHAR;
		if (aClass == Character.class)
			return Types.CHAROBJ;
		if (aClass == Boolean.TYPE)
			return Types.BOOLEAN;
		if (aClass == Boolean.class)
			return Types.BOOLEANOBJ;
		if (aClass == String.class)
			return Types.STRING;
		// This check comes after all the boxed and String checks. Arrays and every other class
		// fall through to OBJECT.
		if (enumAsNumber && aClass.isEnum()) {
			return Types.ENUMERATION;
		} 
		return Types.OBJECT;
	}

	/**
	 * Default method for call populate method on GaiaTable for this instance
	 *
	 * @param gaiaRoot
	 * @param tab
	 * @throws GaiaException
	 */
	public static void defaultPopulate(Object gaiaRoot, GaiaTable tab) throws GaiaException {
		defaultPopulate(gaiaRoot, tab, "");
	}

	/**
	 * Default method for call populate method on GaiaTable for this instance
	 *
	 * @param prefix
	 *
	 * @param gaiaRoot
	 * @param tab
	 * @throws GaiaException
	 */
	public static void defaultPopulate(Object gaiaRoot, GaiaTable tab, String prefix) throws GaiaException {

		ClassFieldInfo classFieldInfo = getClassFieldInfo(gaiaRoot.getClass());
		Method[] dbMethods = classFieldInfo.dbSetMethods;
		String[] colName = classFieldInfo.setColNames;
		Types[] types = classFieldInfo.setTypes;

		// GaiaRootGaiaTable and MemoryGaiaTable hold enums as objects, other tables as shorts.
		boolean useShortForEnum = true;
		if ( (tab instanceof GaiaRootGaiaTable) || (tab instanceof MemoryGaiaTable)) {
			useShortForEnum = false;
		}
		
		// A null prefix is not treated as empty: Java string concatenation turns it into column
		// names starting with "null".
		boolean noPrefix = "".equals(prefix);
		
		for (int i = 0; i < dbMethods.length; i++) {
			String fullColumnName;
			if (noPrefix) {
				fullColumnName = colName[i];
			} else {
				fullColumnName = prefix + colName[i];
			}
			
			// The header is searched only when there is no prefix and the column count differs
			// from the number of setters. With a prefix, every column is assumed to exist, and a
			// missing one fails in the table getter.
			if (noPrefix && tab.getNumCols() != dbMethods.length) {
				// Matches case-insensitively and scans the whole header each time, so each row
				// costs setters times columns comparisons.
				if (!tableContainsColumn(tab, fullColumnName)) {
					continue;
				}
			}
			
			try {
				Object result;
				try {
					// Only tables that do not hold enums as objects get the short-ordinal
					// decoding. An ordinal of -1 becomes null. Any other ordinal outside the
					// constant array throws, and the outer catch turns that into a GaiaException.
					if (types[i] == Types.ENUMERATION && useShortForEnum) {
						//We know it's an enumeration
						Object[] enumVal = classFieldInfo.enumMap.get(colName[i]);
						int enumOrdinal = (Short)getColumnValue(Types.SHORT, fullColumnName, tab);						
						if(enumOrdinal != -1) {							
							// Use the ordinal to get the value from the set method parameter enum
							result = enumVal[enumOrdinal];
						} else {
							result = null;
						}
					} else {
						result = getColumnValue(types[i], fullColumnName, tab);
					}
				} catch (GaiaConfigurationException e) {
					throw new GaiaException(ErrorMessageFormat.format("Cannot set value from table: {0}, column: {1} and type: {2}",
							classFieldInfo.setProperties[i], fullColumnName, types[i]));
				}
				
				// If a column yields null for a primitive setter, invoke throws
				// IllegalArgumentException, which is wrapped as a GaiaException.
				dbMethods[i].invoke(gaiaRoot, result);
			} catch (Exception e) {
				throw new GaiaException(ErrorMessageFormat.format("Cannot set value from table: {0}, column: {1} and type: {2}",
						classFieldInfo.setProperties[i], fullColumnName, types[i]), e);
			}
		}
	}

	/**
	 * Get the value of column of GaiaTable if it is of the given type.
	 *
	 * @param type
	 *            as integer
	 * @param colIndex
	 *            of column to retrieve
	 * @param tab
	 *            input GaiaTable to iterrogate
	 * @return column object
	 * @throws GaiaDataAccessException
	 *             for issue with GaiaTable data
	 * @throws GaiaConfigurationException
	 *             for issue with GaiaTable configuration
	 * @deprecated use the version with package scope
	 */
	@Deprecated
	public static Object getColumnValueTmp(int type, int colIndex, GaiaTable tab) throws GaiaDataAccessException, GaiaConfigurationException {
		return getColumnValue(type, colIndex, tab);
	}
	
	@SuppressWarnings("javadoc")
	static Object getColumnValue(int type, int colIndex, GaiaTable tab) throws GaiaDataAccessException, GaiaConfigurationException {

		Object result;
		// A code outside 0..18 throws ArrayIndexOutOfBoundsException here, before the switch is
		// reached.
		Types typeType = Types.values()[type];
		switch (typeType) {
		case LONG:
			result = tab.getLong(colIndex);
			break;
		case LONGOBJ:
			result = tab.getLongObject(colIndex);
			break;
		case INT:
			result = tab.getInt(colIndex);
			break;
		case INTOBJ:
			result = tab.getIntObject(colIndex);
			break;
		case DOUBLE:
			result = tab.getDouble(colIndex);
			break;
		case DOUBLEOBJ:
			result = tab.getDoubleObject(colIndex);
			break;
		case FLOAT:
			result = tab.getFloat(colIndex);
			break;
		case FLOATOBJ:
			result = tab.getFloatObject(colIndex);
			break;
		case SHORT:
			result = tab.getShort(colIndex);
			break;
		case SHORTOBJ:
			result = tab.getShortObject(colIndex);
			break;
		case BYTE:
			result = tab.getByte(colIndex);
			break;
		case BYTEOBJ:
			result = tab.getByteObject(colIndex);
			break;
		case CHAR:
			result = tab.getCharacter(colIndex);
			break;
		case CHAROBJ:
			result = tab.getCharacterObject(colIndex);
			break;
		case BOOLEAN:
			result = tab.getBoolean(colIndex);
			break;
		case BOOLEANOBJ:
			result = tab.getBooleanObject(colIndex);
			break;
		case STRING:
			result = tab.getString(colIndex);
			break;
		// This returns the raw object. Decoding an ordinal is left to the caller.
		case ENUMERATION:
			// ENUMs will be stored as OBJECTs
			result = tab.getObject(colIndex);
			break;
		case OBJECT:
			result = tab.getObject(colIndex);
			break;
		default:
			throw new GaiaConfigurationException();
		}

		return result;
	}
	
	/**
	 * Get the value of column of GaiaTable if it is of the given type.
	 *
	 * @param type
	 *            of the column
	 * @param colName
	 *            of column to retrieve
	 * @param tab
	 *            input GaiaTable to iterrogate
	 * @return column object
	 * @throws GaiaDataAccessException
	 *             for issue with GaiaTable data
	 * @throws GaiaConfigurationException
	 *             for issue with GaiaTable configuration
	 */
	@SuppressWarnings("deprecation")
	private static Object getColumnValue(Types type, String colName, GaiaTable tab) throws GaiaDataAccessException, GaiaConfigurationException {

		Object result;
		switch (type) {
		case LONG:
			result = tab.getLong(colName);
			break;
		case LONGOBJ:
			result = tab.getLongObject(colName);
			break;
		case INT:
			result = tab.getInt(colName);
			break;
		case INTOBJ:
			result = tab.getIntObject(colName);
			break;
		case DOUBLE:
			result = tab.getDouble(colName);
			break;
		case DOUBLEOBJ:
			result = tab.getDoubleObject(colName);
			break;
		case FLOAT:
			result = tab.getFloat(colName);
			break;
		case FLOATOBJ:
			result = tab.getFloatObject(colName);
			break;
		case SHORT:
			result = tab.getShort(colName);
			break;
		case SHORTOBJ:
			result = tab.getShortObject(colName);
			break;
		case BYTE:
			result = tab.getByte(colName);
			break;
		case BYTEOBJ:
			result = tab.getByteObject(colName);
			break;
		case CHAR:
			result = tab.getCharacter(colName);
			break;
		case CHAROBJ:
			result = tab.getCharacterObject(colName);
			break;
		case BOOLEAN:
			result = tab.getBoolean(colName);
			break;
		case BOOLEANOBJ:
			result = tab.getBooleanObject(colName);
			break;
		case STRING:
			result = tab.getString(colName);
			break;
		case ENUMERATION:
			// ENUMs will be stored as OBJECTs
			result = tab.getObject(colName);
			break;
		case OBJECT:
			result = tab.getObject(colName);
			break;
		default:
			throw new GaiaConfigurationException();
		}

		return result;
	}

	/**
	 * Returns true if the given GaiaTable has the given column
	 *
	 * @param tab
	 * @param colName
	 * @return true if the given GaiaTable has the given column
	 * @throws GaiaDataAccessException
	 */
	private static boolean tableContainsColumn(GaiaTable tab, String colName) throws GaiaDataAccessException {
		boolean containsIt = false;
		for (String coli : tab.getHeader().getColumnNames()) {
			if (coli.equalsIgnoreCase(colName)) {
				containsIt = true;
				break;
			}
		}
		return containsIt;
	}

	/**
	 * Return the name of the column for the data access methods, which is mapped to the specified property of a
	 * method, e.g. "transitWidth" for "getTransitWidth".
	 * 
	 * Properties mapping is used for the lookup.
	 * 
	 * The java.lang.Class of the input GaiaRoot is used to determine which section of the properties to search for
	 * the mapping.
	 * 
	 * @param clazz
	 *            java.lang.Class of GaiaRoot of interest
	 * @param methodName
	 *            Property name of the method, e.g. "transitWidth"
	 * @return Name of the column that is mapped to the name provided, or null if none is
	 */
	public static String getMappedColumnName(Class<? extends GaiaRoot> clazz, String methodName) {
		// This is a linear reverse lookup. If several columns map to one property, which column
		// comes back depends on HashMap iteration order; it returns null when none match.
		Map<String, String> map = GaiaRootPersistanceManager.getFieldDBMap(clazz);

		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equals(methodName)) {
				return entry.getKey();
			}
		}

		return null;
	}
	
	/**
	 *
	 * Invoke default or class implementation of
	 * populate which sets it's values from a GaiaTable.
	 *
	 * @param gaiaRoot
	 * @param tab
	 *            a GaiaTable from which we attempt to get the data we need
	 * @throws GaiaException
	 *             for other data sources problems
	 */

	public static void populate(Object gaiaRoot, GaiaTable tab) throws GaiaException {

		// The input is recorded only after populate finishes; if populating throws, nothing is
		// recorded.
		if (gaiaRoot instanceof PersistPopulateCapable) {
			((PersistPopulateCapable) gaiaRoot).populate(tab);
		} else {
			defaultPopulate(gaiaRoot, tab);
		}
		InputDataTracker.automaticRecordInputDataUsed(gaiaRoot);
	}

	public static void persist(GaiaRoot gaiaRoot) throws GaiaException {
		// The store is always handed back to the pool, even when storeObject throws.
		DatabaseStore st = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
		try {
			st.storeObject(gaiaRoot);
		} finally {
			StorePools.getDefaultPool().returnObject(st);
		}
	}

	/**
	 * This method is used to persist an object using the defaults by writing a row of data to the given
	 * GaiaTable. It uses reflection to invoke the getters that are mapped to columns in the properties and stores
	 * their values in the passed table by column position. Columns generated by a JdbcGaiaTable are skipped.
	 * 
	 */
	public static void defaultPersist(GaiaRoot gaiaRoot, WriteableGaiaTable tab) throws GaiaException {
		Class<?> clazz = gaiaRoot.getClass();

		ClassFieldInfo classFieldInfo = getClassFieldInfo(clazz);
		Method[] dbMethods = classFieldInfo.dbGetMethods;
		String[] colNames = classFieldInfo.getColNames;
		Types[] types = classFieldInfo.getTypes;

		boolean isTraceEnabled = logger.isTraceEnabled();

		if (isTraceEnabled) {
			logger.trace("defaultPersist: {} methods to invoke on GaiaRoot object of type {}", dbMethods.length, clazz.getName());
		}

		// j is the 1-based column position in the target table. It advances only when a value is
		// written, so skipped generated columns take no position. Example: with getters for a, b
		// and c where b is generated, a goes to column 1 and c to column 2.
		int j = 1;
		
		ColumnSet excludedColumns;
		if (tab instanceof JdbcGaiaTable) {
			excludedColumns = ((JdbcGaiaTable) tab).getGeneratedColumns();
		} else {
			excludedColumns = null;
		}
		
		for (int i = 0; i < dbMethods.length; i++) {
			try {

				// With trace enabled each getter is invoked twice per row. The log line also shows
				// j for columns that are skipped just after.
				if (isTraceEnabled) {
					Object value = dbMethods[i].invoke(gaiaRoot);
					logger.trace("Invoking {}() = '{}' => column {} [{}]", dbMethods[i].getName(), value, j, colNames[i]);
				}
				
				// Generated columns are only known for JdbcGaiaTable; for other tables every
				// mapped getter is written.
				if (excludedColumns != null && excludedColumns.containsColumn(colNames[i])) {
					// skip this column
					continue;
				}

				// Primitive and boxed types share a single table setter.
				switch (types[i]) {
				case LONG:
				case LONGOBJ:
					tab.setLong(j++, (Long) dbMethods[i].invoke(gaiaRoot));
					break;
				case INT:
				case INTOBJ:
					tab.setInt(j++, (Integer) dbMethods[i].invoke(gaiaRoot));
					break;
				case DOUBLE:
				case DOUBLEOBJ:
					tab.setDouble(j++, (Double) dbMethods[i].invoke(gaiaRoot));
					break;
				case FLOAT:
				case FLOATOBJ:
					tab.setFloat(j++, (Float) dbMethods[i].invoke(gaiaRoot));
					break;
				case SHORT:
				case SHORTOBJ:
					tab.setShort(j++, (Short) dbMethods[i].invoke(gaiaRoot));
					break;
				case BYTE:
				case BYTEOBJ:
					tab.setByte(j++, (Byte) dbMethods[i].invoke(gaiaRoot));
					break;
				case CHAR:
				case CHAROBJ:
					tab.setCharacter(j++, (Character) dbMethods[i].invoke(gaiaRoot));
					break;
				case BOOLEAN:
				case BOOLEANOBJ:
					tab.setBoolean(j++, (Boolean) dbMethods[i].invoke(gaiaRoot));
					break;
				case STRING:
					tab.setString(j++, (String) dbMethods[i].invoke(gaiaRoot));
					break;
				case ENUMERATION:
					// Enums are written as their ordinal in a short, and -1 stands for null.
					// defaultPopulate reverses this, so the stored values depend on the order of
					// the enum constants: reordering the constants changes what existing rows
					// decode to.
					Enum<?> value = (Enum<?>) dbMethods[i].invoke(gaiaRoot);

					if(value == null) {
						// Use an ordinal of -1 for null enums
						tab.setShort(j++, Short.valueOf((short)-1));
					} else {					
						tab.setShort(j++, Short.valueOf((short)value.ordinal()));
					}
					break;
				case OBJECT:
					tab.setObject(j++, dbMethods[i].invoke(gaiaRoot));
					break;
				default:
					throw new GaiaException(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}",
							classFieldInfo.getProperties[i], types[i]));
				}
			} catch (Exception e) {
				throw new GaiaException(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}",
						classFieldInfo.getProperties[i], types[i]), e);
			}
		}
	}

	/**
	 * This method is used to persist an object using the defaults by writing a row of data to the given
	 * WriteableGaiaTable. It uses reflection to invoke the getters that are mapped to columns in the properties and
	 * stores their values in the passed table under the mapped column names.
	 * 
	 */
	public static void defaultPersistByName(GaiaRoot gaiaRoot, WriteableGaiaTable tab) throws GaiaException {
		Class<?> clazz = gaiaRoot.getClass();

		ClassFieldInfo classFieldInfo = getClassFieldInfo(clazz);
		Method[] dbMethods = classFieldInfo.dbGetMethods;
		String[] colNames = classFieldInfo.getColNames;
		Types[] types = classFieldInfo.getTypes;

		boolean isTraceEnabled = logger.isTraceEnabled();

		if (isTraceEnabled) {
			logger.trace("defaultPersistByName: {} methods to invoke on GaiaRoot object of type {}", dbMethods.length, clazz.getName());
		}

		// Writes every mapped getter by column name, so getter order and generated columns play no
		// part here.
		for (int i = 0; i < dbMethods.length; i++) {
			try {
				if (isTraceEnabled) {
					Object value = dbMethods[i].invoke(gaiaRoot);
					logger.trace("Invoking {}() = '{}' => {}", dbMethods[i].getName(), value, colNames[i]);
				}

				switch (types[i]) {
				case LONG:
				case LONGOBJ:
					tab.setLong(colNames[i], (Long) dbMethods[i].invoke(gaiaRoot));
					break;
				case INT:
				case INTOBJ:
					tab.setInt(colNames[i], (Integer) dbMethods[i].invoke(gaiaRoot));
					break;
				case DOUBLE:
				case DOUBLEOBJ:
					tab.setDouble(colNames[i], (Double) dbMethods[i].invoke(gaiaRoot));
					break;
				case FLOAT:
				case FLOATOBJ:
					tab.setFloat(colNames[i], (Float) dbMethods[i].invoke(gaiaRoot));
					break;
				case SHORT:
				case SHORTOBJ:
					tab.setShort(colNames[i], (Short) dbMethods[i].invoke(gaiaRoot));
					break;
				case BYTE:
				case BYTEOBJ:
					tab.setByte(colNames[i], (Byte) dbMethods[i].invoke(gaiaRoot));
					break;
				case CHAR:
				case CHAROBJ:
					tab.setCharacter(colNames[i], (Character) dbMethods[i].invoke(gaiaRoot));
					break;
				case BOOLEAN:
				case BOOLEANOBJ:
					tab.setBoolean(colNames[i], (Boolean) dbMethods[i].invoke(gaiaRoot));
					break;
				case STRING:
					tab.setString(colNames[i], (String) dbMethods[i].invoke(gaiaRoot));
					break;
				case ENUMERATION:
					// As in defaultPersist: the ordinal in a short, -1 for null.
					Enum<?> value = (Enum<?>) dbMethods[i].invoke(gaiaRoot);
					tab.setShort(colNames[i], Short.valueOf(value == null ? (short) -1 : (short) value.ordinal()));
					break;
				case OBJECT:
					tab.setObject(colNames[i], dbMethods[i].invoke(gaiaRoot));
					break;
				default:
					throw new GaiaException(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}",
							classFieldInfo.getProperties[i], types[i]));
				}
			} catch (Exception e) {
				throw new GaiaException(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}",
						classFieldInfo.getProperties[i], types[i]), e);
			}
		}
	}
	
	public static void persist(GaiaRoot gaiaRoot, WriteableGaiaTable tab) throws GaiaException {
		if (gaiaRoot instanceof PersistPopulateCapable) {
			((PersistPopulateCapable) gaiaRoot).persist(tab);
		} else {
			defaultPersist(gaiaRoot, tab);
		}
	}

	/**
	 * @param gaiaRoot
	 *            input object
	 * @return String for GaiaTable row
	 */
	public static String getStringValue(Object gaiaRoot) {

		/*
		 * This method shall be used to get a delimited string { | } for the associated gaiaRoot object
		 */

		ClassFieldInfo classFieldInfo = getClassFieldInfo(gaiaRoot.getClass());
		Method[] dbMethods = classFieldInfo.dbGetMethods;

		String methodName = null;
		Class<?> methodParamType = null;
		StringBuilder fieldsString = new StringBuilder();
		
		boolean debugEnabled = logger.isDebugEnabled();
		
		for (int i = 0; i < dbMethods.length; i++) {

			methodName = dbMethods[i].getName();
			try {
				methodParamType = dbMethods[i].getReturnType();

				if(debugEnabled) {
					logger.debug("Invoking method = {}", methodName);
				}

				if (methodParamType.isArray()) {

					fieldsString.append('[');
					if (dbMethods[i].invoke(gaiaRoot) == null) {
						fieldsString.append("null");
					} else if (methodParamType.getComponentType() == Double.TYPE) {
						double[] arr = (double[]) dbMethods[i].invoke(gaiaRoot);
						for (double element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else if (methodParamType.getComponentType() == Float.TYPE) {
						float[] arr = (float[]) dbMethods[i].invoke(gaiaRoot);
						for (float element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else if (methodParamType.getComponentType() == Short.TYPE) {
						short[] arr = (short[]) dbMethods[i].invoke(gaiaRoot);
						if (arr != null) {
							for (short element : arr) {
								fieldsString.append(element);
								fieldsString.append('|');
							}
						} else {
							fieldsString.append("null");
						}
					} else if (methodParamType.getComponentType() == Integer.TYPE) {
						int[] arr = (int[]) dbMethods[i].invoke(gaiaRoot);
						for (int element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else if (methodParamType.getComponentType() == Long.TYPE) {
						long[] arr = (long[]) dbMethods[i].invoke(gaiaRoot);
						for (long element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else if (methodParamType.getComponentType() == Byte.TYPE) {
						byte[] arr = (byte[]) dbMethods[i].invoke(gaiaRoot);
						for (byte element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else if (methodParamType.getComponentType() == String.class) {
						String[] arr = (String[]) dbMethods[i].invoke(gaiaRoot);
						for (String element : arr) {
							fieldsString.append(element);
							fieldsString.append('|');
						}
					} else {
						logger.error("array type unknown");
					}
					// Drops the separator after the last element, so an array {1.0, 2.0} gives
					// "[1.0|2.0]".
					if (fieldsString.toString().endsWith("|"))
						fieldsString = new StringBuilder(fieldsString.substring(0, fieldsString.length() - 1));
					fieldsString.append(']');

				} else {
					// Scalar values use String.valueOf, so getters returning 5, null and "a" give
					// "5|null|a".
					fieldsString.append(dbMethods[i].invoke(gaiaRoot));
					fieldsString.append('|');
				}
			} catch (Exception e) {
				// A failing getter is logged under its mapped column name and left out; the rest
				// of the string is still built.
				String gtName = GaiaProperties.INSTANCE.getProperty(classFieldInfo.getProperties[i]);
				logger.error(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}", gtName, methodParamType), e);
			}
		}
		// Removes only the last trailing separator.
		if (fieldsString.toString().endsWith("|"))
			fieldsString = new StringBuilder(fieldsString.substring(0, fieldsString.length() - 1));
		return fieldsString.toString();
	}

	/**
	 * This method returns the associate description of gaiaRoot object as a GaiaTableHeader instance.
	 * 
	 * @param gaiaRoot
	 * @return a GaiaTableHeader
	 */
	public static GaiaTableHeader getGTDescription(Object gaiaRoot) {

		GaiaTableHeader ret = new GaiaTableHeader();
		Method[] dbMethods = GaiaRootPersistanceManager.getDbGetMethodsMap(gaiaRoot.getClass());
		String[] dbPropValue = GaiaRootPersistanceManager.getColNames(gaiaRoot.getClass());

		String gtName = null;
		Class<?> methodParamType = null;
		for (int i = 0; i < dbMethods.length; i++) {
			try {
				gtName = dbPropValue[i];
				methodParamType = dbMethods[i].getReturnType();
				// Up to three array dimensions are recorded. The data type comes from the
				// innermost component reached, e.g. int[][] gives int with dimension 2.
				if (methodParamType.isArray()) {
					if (methodParamType.getComponentType().isArray()) {
						if (methodParamType.getComponentType().getComponentType().isArray()) {
							ret.addColumn(gtName, GaiaTableUtil.classToDataType(methodParamType.getComponentType()
									.getComponentType().getComponentType()), 3);
						} else {
							ret.addColumn(gtName, GaiaTableUtil.classToDataType(methodParamType.getComponentType()
									.getComponentType()), 2);
						}
					} else {
						ret.addColumn(gtName, GaiaTableUtil.classToDataType(methodParamType.getComponentType()), 1);
					}
				} else {
					ret.addColumn(gtName, GaiaTableUtil.classToDataType(methodParamType), 0);
				}
			} catch (Exception e) {
				logger.error(ErrorMessageFormat.format("Cannot get GaiaTable {0}: {1}", gtName, methodParamType), e);
			}
		}
		return ret;
	}

	/**
	 * Retrieves the value of the specified field of an object.
	 * 
	 * <p>The column name is mapped through the field map of the object's class in order to
	 * find the associated java getter method;
	 * 
	 * @param gaiaRoot
	 *            the GaiaRoot object where to extract the field value
	 * @param colName
	 *            the name of the field
	 * @return the value of the associate field
	 */
	public static Object getField(Object gaiaRoot, String colName) throws GaiaException {
		Method[] dbMethods = getDbGetMethodsMap(gaiaRoot.getClass());
		Map<String, String> fieldDBMap = getFieldDBMap(gaiaRoot.getClass());
		// Using the array length as the index means "not found".
		int index = dbMethods.length;
		// The name is first treated as a column and mapped to its property. If it is not mapped,
		// it is used as a property name directly.
		String gtName = fieldDBMap.get(colName);
		if (gtName == null) {
			gtName = colName;
		}
		for (int i = 0; i < dbMethods.length; i++) {
			// Compares the getter name without "get", ignoring case, so "transitWidth" matches
			// getTransitWidth.
			if (dbMethods[i].getName().substring(3).equalsIgnoreCase(gtName)) {
				index = i;
				break;
			}
		}
		if (index < dbMethods.length) {
			try {
				return dbMethods[index].invoke(gaiaRoot);
			} catch (Exception e) {
				throw new GaiaException(ErrorMessageFormat.format("Exception invoking {0} on class {1}", dbMethods[index],
						gaiaRoot.getClass().getCanonicalName()), e);
			}
		} else {
			throw new GaiaException(ErrorMessageFormat.format("Column {0} not mapped in the properties of class {1}",
					colName, gaiaRoot.getClass().getCanonicalName()));
		}
	}

	/**
	 * Retrieves the value of the specified field index of an object.
	 * 
	 * <p>The index selects the java getter method of the object's class;
	 * 
	 * @param gaiaRoot
	 *            the GaiaRoot object where to extract the field value
	 * @param index
	 *            the field index of the field
	 * @return the value of the associate field
	 */
	public static Object getField(Object gaiaRoot, int index) throws GaiaException {
		Method[] dbMethods = getDbGetMethodsMap(gaiaRoot.getClass());
		// Indexes follow getter order and must be at least 0.
		if (index < dbMethods.length) {
			try {
				return dbMethods[index].invoke(gaiaRoot);
			} catch (Exception e) {
				throw new GaiaException(ErrorMessageFormat.format("Exception invoking {0} on class {1}", dbMethods[index],
						gaiaRoot.getClass().getCanonicalName()), e);
			}
		} else {
			throw new GaiaException(ErrorMessageFormat.format("Column {0} not mapped in the properties of class {1}",
					index, gaiaRoot.getClass().getCanonicalName()));
		}
	}

	/**
	 * Sets the value of the specified field of an object.
	 * 
	 * <p>The column name is mapped through the field map of the object's class in order to
	 * find the associated java setter method;
	 * 
	 * @param gaiaRoot
	 *            the GaiaRoot object where to update the field value
	 * @param colName
	 *            the name of the field
	 * @param value
	 * 			  the value of the field
	 */

	public static void setField(Object gaiaRoot, String colName, Object value) throws GaiaException {
		Method[] dbMethods = getDbSetMethodsMap(gaiaRoot.getClass());
		String gtName = getFieldDBMap(gaiaRoot.getClass()).get(colName);

		if (gtName == null) {
			gtName = colName;
		}
		try {
			// If no setter matches, nothing is set and no error is raised.
			for (Method element : dbMethods) {
				if (element.getName().substring(3).equalsIgnoreCase(gtName)) {
					element.invoke(gaiaRoot, value);
					break;
				}
			}
		} catch (Exception e) {
			throw new GaiaException("Error setting " + colName + " to  " + value, e);
		}
	}

	/**
	 * Sets the value of the specified field of an object.
	 * 
	 *   The index selects the java setter method of the object's class;
	 * 
	 * @param gaiaRoot
	 *            the GaiaRoot object where to update the field value
	 * @param index
	 *            the field index of the field
	 * @param value	the value of the field
	 */
	public static void setField(Object gaiaRoot, int index, Object value) throws GaiaException {
		Method[] dbMethods = getDbSetMethodsMap(gaiaRoot.getClass());
		try {
			// An index outside the setter range is ignored silently.
			if (index >= 0 && index < dbMethods.length) {
				dbMethods[index].invoke(gaiaRoot, value);
			}
		} catch (Exception e) {
			throw new GaiaException("Error setting " + dbMethods[index] + " to  " + value, e);
		}
	}

	/**
	 * This method shall be used to retieve the dimension of array associated
	 * with the given column index or 0 if it is not an array.
	 * 
	 * @param gaiaRoot
	 *            an instance of an gaia object
	 * @param index
	 *            the column we need to retrieve
	 * @return int
	 */
	public static int getFieldDimension(Object gaiaRoot, int index) throws GaiaException {
		Method[] dbMethods = getDbGetMethodsMap(gaiaRoot.getClass());
		Class<?> methodParamType = null;
		// Indexes follow getter order; an index out of range throws
		// ArrayIndexOutOfBoundsException.
		methodParamType = dbMethods[index].getReturnType();
		if (methodParamType.isArray()) {
			return getDimension(methodParamType);
		} else {
			return 0;
		}
	}

	/**
	 * @param type
	 *            to test against
	 * @return giving dimension of array
	 */
	private static int getDimension(Class<?> type) {

		// Counts the array nesting, e.g. double[][] gives 2 and a non-array gives 0.
		int dimension = 0;

		Class<?> clazz = type;

		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
			dimension++;
		}

		return dimension;
	}

	@SuppressWarnings("unused")
	private static Class<?> getTypeArray(Class<?> type) {

		// Returns the innermost component type, e.g. double[][] gives double.
		Class<?> clazz = type;

		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		return clazz;
	}

	/**
	 * This method shall be used to retieve the class type associated with the given column index.
	 * 
	 * @param gaiaRoot
	 *            an instance of an gaiaRoot object
	 * @param index
	 *            the column we need to retrieve
	 * @return the Class associated with the method addressed
	 */
	public static Class<?> getFieldType(Object gaiaRoot, int index) throws GaiaException {
		// Only GaiaRoot instances are accepted; any other object raises a GaiaException.
		if (gaiaRoot instanceof GaiaRoot) {
			Class<? extends GaiaRoot> clz = ((GaiaRoot) gaiaRoot).getClass();
			return getFieldType(clz, index);
		} else {
			throw new GaiaException("Invalid argument; not a GaiaRoot instance: " + gaiaRoot.getClass().getName());
		}
	}
	
	/**
	 * This method shall be used to retrieve the class type associated with the given column index.
	 * 
	 * @param dmClass
	 *            GaiaRoot class
	 * @param index
	 *            the column we need to retrieve
	 * @return the Class associated with the method addressed
	 */
	public static Class<?> getFieldType(Class<? extends GaiaRoot> dmClass, int index) throws GaiaException {
		return getDbGetMethodsMap(dmClass)[index].getReturnType();
	}
	
	/**
	 * Cached reflection data for one class. The four get arrays share one index, and the four set
	 * arrays share another.
	 */
	@SuppressWarnings("javadoc")
	private static class ClassFieldInfo {
		
		/** the getter methods mapped to database columns */
		@SuppressWarnings("unused")
		private final Method[] dbGetMethods;
		/** the column names mapped to the getter methods */
		private final String[] getColNames;
		/**
		 * The property keys that matched, of the form <class name>.<property>; they are used in
		 * error messages.
		 */
		private final String[] getProperties;		
		@SuppressWarnings("unused")
		private final Types[] getTypes;		

		@SuppressWarnings("unused")
		private final Method[] dbSetMethods; 
		/** the column names mapped to the setter methods */
		private final String[] setColNames;
		private final String[] setProperties;
		@SuppressWarnings("unused")
		private final Types[] setTypes;
		
		private final Map<String, String> fieldDBMap;
	
		/**
		 * Maps a column name to its setter enum's constants, which getEnumConstants returns in
		 * ordinal order, so an ordinal indexes straight into the array.
		 */
		private final Map<String, Object[]> enumMap;
		
		public ClassFieldInfo(Method[] dbGetMethods, Method[] dbSetMethods, String[] getProperties
				, String[] setProperties, String[] getColNames, String[] setColNames
				, Types[] getTypes, Types[] setTypes, Map<String, String> fieldDBMap, Map<String, Object[]> enumMap) {

			this.dbGetMethods = dbGetMethods;
			this.dbSetMethods = dbSetMethods;
			this.getProperties = getProperties;
			this.setProperties = setProperties;
			this.getColNames = getColNames;
			this.setColNames = setColNames;
			this.getTypes = getTypes;
			this.setTypes = setTypes;
			this.fieldDBMap = fieldDBMap;
			this.enumMap = enumMap;
		}
	}	
}
