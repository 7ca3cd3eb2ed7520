package gaia.cu1.tools.dal;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassMapImpl is an utility class for getting implementation given interface and vice versa.
 * 
 * This class is responsible to make direct mapping for the interfaces
 * specified in the file from Gaia properties. 
 * 
 * Otherwise, this class deduce the mapping from naming, and make
 * additional validation from reflection
 * 
 * Note: Here we use the class definition and not the object definition.
 * The rational for that is that the same object may pertain to more than
 * one class definition. And in order to clarify this behaviour to the
 * user we use in the code classes and not objects.
 * 
 * Implementation note: in this class, we are frequently use of both
 * canonical class name (string) and class object (Class&lt;?&gt;). String
 * is for properties, while Class is for access lookup (while we need to
 * make sure this is candidated for garbage collection)
 *
 */
public class ClassMapImpl implements ClassMap {
   
   private static final Logger logger = LoggerFactory
         .getLogger(ClassMapImpl.class);
   
   /**
    * Table to store known mapping of interfaces to implementations.
    * Implementation: <code>Class</code> instances, to allow correct class unloading.
    */
   private final Map<Class<?>, Class<?>> classMap = Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());

   /**
    * Table to store known mapping of implementations to interfaces.
    *
    * To avoid multiple involving calling reflection and expensive java properties calling,
    * we use table here to store all mappings
    *
    * Implementation: <code>Class</code> instances, to allow correct class unloading.
    */
   private final Map<Class<?>, Class<?>> reverseMap = Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());

   /**
    * Static, so the flag is shared by all instances. Only the first constructed instance loads the
    * data model properties.
    */
   protected static boolean loadedDmProps = false;

   /**
    * Construct and load properties
    */
   public ClassMapImpl() {
      if (!loadedDmProps) {
         new DataModel().loadDmProperties();
      }
      loadedDmProps = true;
   }


   /**
    * Given an implementation class, find its interface
    *
    * We fail to find interface if:
    * 1. The given implementation class does not implement (or extend) that interface is run-time
    * 2. The interface itself is not an interface, nor an abstract class
    *
    * @param implClass implementation class that we want to find its interface
    * @param <T> an interface type which interface instance of implClass extends (or implements)
    * @return an interface instance
    * @throws ClassNotFoundException in the case of failure
    */
   @SuppressWarnings("unchecked")
   private <T> Class<? super T> findDefinition(Class<T> implClass) throws ClassNotFoundException {

      // tries find in properties first, deduce from naming next
      Class<? super T> foundDefinition = findDefinitionInProperties(implClass);
      // Explicit property mappings take precedence over the name-based deduction.
      if (foundDefinition == null) {
         foundDefinition = findDefinitionFromClassName(implClass);
      }

      if (logger.isTraceEnabled()) {
         if (foundDefinition == null) {
            logger.trace("No an interface found for {}", implClass.getName());
         } else {
            logger.trace("Found interface {}", foundDefinition.getName());
         }
      }

      return foundDefinition;
   }

   /**
    * Look for provided implClass in the properties, and find its corresponding interface
    *
    * If not found, returns null. Caller will have to deduce from
    * naming next.
    *
    * @param implClass implementation class that we want to find its interface
    * @param <T> an interface type which interface instance of implClass extends (or implements)
    * @return an interface instance
    * @throws ClassNotFoundException
    */
   @SuppressWarnings("unchecked")
   private <T> Class<? super T> findDefinitionInProperties(Class<T> implClass)
         throws ClassNotFoundException {

      Class<? super T> foundDefinition = null;
      // This searches the JVM system properties, while findImplementation() reads GaiaProperties.
      Properties props = System.getProperties();
      // need to synchronize, grab the essential key/value pairs from the properties we care about.
      Set<Object> keys = Collections.synchronizedSet(props.keySet());
      // Properties methods lock on the Properties object itself, so holding this lock keeps other
      // threads from changing the keys during the loop.
      synchronized (props) {
         for (Object rawKey : keys) {
            // Assumes every system property key is a String; any other key type throws
            // ClassCastException.
            String intfStr = (String) rawKey;

            // not gaia related
            if (!intfStr.startsWith("gaia.")) {
               continue;
            }

            String clsStr = props.getProperty(intfStr);

            // Matches on the canonical name. The loop does not stop at a match, so if several keys
            // map to the same class, the last valid one in iteration order wins.
            if (clsStr.equals(implClass.getCanonicalName())) {
               // look up interface definition immediately
               Class<?> intf = null;
               try {
                  intf = Class.forName(intfStr);
               } catch (ClassNotFoundException ex) {
                  continue; // skip keys that do not name a loadable class
               }

               if (!isInterfaceOrAbstract(intf)) {
                  // make sure that what we're looking up against actually is an interface or an abstract class
                  logger
                        .warn(
                              "Properties map {} to {} but {} is not an interface or abstract class. Ignoring mapping.",
                              intfStr, clsStr, intfStr);
               } else if (!intf.isAssignableFrom(implClass)) {
                  // the mapped class must actually implement or extend the definition
                  logger
                        .warn(
                              "Properties map {} to {} but {} does not implement or extend {} - Ignoring mapping.",
                              intfStr, clsStr, implClass.getCanonicalName(), intfStr);
               } else {
                  // finally adopt
                  foundDefinition = (Class<? super T>) intf;
               }
            }
         }
      }

      return foundDefinition;
   }


   /**
    * Deduces the interface name from the implementation class name by removing
    * all "Impl" substrings and replacing an "impl." package part with ".".
    *
    * If a class could not find its interface by naming, we do not fail right away here as we'd rather
    * want to have all findDefinition(...) methods to return null, letting caller decide what to do next.
    *
    * @param implClass implementation class that we want to find its interface
    * @param <T> an interface type which interface instance of implClass extends (or implements)
    * @return an interface instance, or null, if no such interface instance
    * @throws ClassNotFoundException possible if deduced class name does not exist
    */
   @SuppressWarnings("unchecked")
   private <T> Class<? super T> findDefinitionFromClassName(Class<T> implClass)
         throws ClassNotFoundException {

      String className = implClass.getName();
      // Every "Impl" is removed, package parts included. Example: "a.impl.FooImpl" becomes
      // "a.impl.Foo" and then "a.Foo". A name without "Impl" resolves to the class itself.
      className = className.replace("Impl", ""); // remove Impl
      className = className.replaceAll("\\.?impl\\.", ".");

      // Throws ClassNotFoundException if the deduced name does not exist, so this path fails
      // instead of returning null.
      Class<?> deducedIntf = Class.forName(className);
      if (!deducedIntf.isAssignableFrom(implClass)) {
         if (logger.isDebugEnabled()) {
            logger.debug(
                  "Deduced that {} might be the interface for {}... But it's not.",
                  deducedIntf, implClass.getCanonicalName());
         }
         return null; // not fail here, let upper scopes decide what to do next
      }

      return (Class<? super T>) deducedIntf;
   }

   /**
    * Stores the mapping in both directions. The maps are synchronized, as
    * another thread may be doing the same lookup.
    */
   private void cacheMapping(Class<?> intf, Class<?> implClass) {
      // Both directions are written on every cache store. A later mapping for the same key
      // replaces the earlier one.
      classMap.put(intf, implClass);
      reverseMap.put(implClass, intf);
   }

   /**
    * short circuit. utility method to validate if the given Class refers to an interface
    * or an abstract class.
    *
    * Java implements <code>isInterface()</code> method but not a checking of abstract class. This method
    * is a short circuit and should be used instead.
    *
    * @param clz any java Class
    * @return true if it's an interface or an abstract class
    */
   private boolean isInterfaceOrAbstract(Class<?> clz) {
      return clz.isInterface() || Modifier.isAbstract(clz.getModifiers());
   }


   /**
    * Given an interface class, find out its implementation.
    * <p> We fail to find implementation if:
    * <br>1. The given interface class is not found from properties
    * <br>2. The mapping (implementation to interface, which come from properties) does not implement that interface
    * </p>
    * 
    * @param intf
    *           interface
    * @param   <T>   an implementation class type which implements (or extends) the interface
    * @return an implementation instance
    * @throws ClassNotFoundException 
    *            if the implementation class is not found or if the given class is
    *            not an interface or abstract class.
    */
   @SuppressWarnings("unchecked")
   private <T> Class<? extends T> findImplementation(Class<T> intf)
         throws ClassNotFoundException {
      
      // Resolves to the runtime class of this instance, so a subclass maps ClassMap to itself.
      if (intf.equals(ClassMap.class)) {
         // ClassMap itself maps to this implementation
         return (Class<? extends T>) getClass();
      }
      
      Class<? extends T> cls = null;
      String clsStr = null;
      String intfStr = intf.getCanonicalName();

      // Only interfaces and abstract classes are resolved. A concrete class ends in the
      // ClassNotFoundException below.
      if (isInterfaceOrAbstract(intf)) {
         clsStr = GaiaProperties.INSTANCE.getProperty(intfStr);
         if (clsStr == null) {
            // If no direct mapping available from property file,
            // build implementation name from the implementation package
            // and ending properties defined for the package.
            final String pkgName = intf.getPackage().getName();
            // Example: interface a.b.Foo with implementation.a.b = a.b.impl and ending.a.b = Impl
            // gives a.b.impl.FooImpl.
            final String pkgProp = "gaia.cu1.tools.objfactory.implementation."+pkgName;
            final String implPkg = GaiaProperties.INSTANCE.getProperty(pkgProp);
            final String endProp = "gaia.cu1.tools.objfactory.ending."+pkgName;
            final String ending = GaiaProperties.INSTANCE.getProperty(endProp);
            if (implPkg != null && ending != null) {
               clsStr = implPkg+"."+intf.getSimpleName()+ending;
            } else {
               // This is a runtime exception, not ClassNotFoundException, so it passes through
               // callers that only catch ClassNotFoundException.
               throw new GaiaRuntimeException("No mapping for interface/abstract class "+intfStr);
            }
         }

         try {
            Class<?> classFromProp = Class.forName(clsStr);
            if (intf.isAssignableFrom(classFromProp)) {
               cls = (Class<? extends T>)classFromProp;
            } else {
               final String msg = "Deduced definition-implementation " +
                                  "mapping from " + intfStr + " to " + clsStr + ", " +
                                  "but the implementation does not implement/extend the definition.";
               // The catch below only handles ClassNotFoundException, so this exception propagates
               // unchanged.
               throw new GaiaRuntimeException(msg);
            }
         } catch (ClassNotFoundException e) {
           throw new ClassNotFoundException(ErrorMessageFormat.format(
                                           "Cannot get implementation class for {0}",intfStr),e);
         }
         
         if (cls == null) {
            logger.error("findImplementation returned null");
         } else if (logger.isTraceEnabled()) {
            logger.trace("findImplementation returned {}", cls.getName());
         }
         
         return cls;
      }
      throw new ClassNotFoundException(ErrorMessageFormat.format(
                                       "Class {0} is not an interface",intfStr));
   }


   /**
    * Tries to retrieve the definition of the given class. This method is cached by containing a map of implementation to its definition that was
    * ever requested.
    * 
    * @param implementation
    *           an implementation to get intface
    * @return  the Class&lt;? super T&gt; 
    * @throws ClassNotFoundException in the case of failure.

    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> Class<? super T> getDefinition(Class<T> implementation)
         throws ClassNotFoundException {


      // Data model interfaces are returned directly, without touching the cache.
      if (implementation.isInterface() && GaiaRoot.class.isAssignableFrom(implementation)) {
         // A data model interface is its own definition.

         return implementation; // return as it is
      }

      // Only successful lookups are cached, so a class with no definition repeats the full search
      // on every call.
      Class<? super T> classRef = (Class<? super T>) reverseMap.get(implementation); // lookup to cache first
      if (classRef == null) {
         classRef = findDefinition(implementation);

         // found it; only the reverse direction is cached, as the definition may have another
         // configured implementation
         if (classRef != null) {
            reverseMap.put(implementation, classRef);
         }

      }

      return classRef;

   }

   /**
    * Gets the <code>implementation</code> class of <code>definition</code> This method is cached by containing a map of interface to its
    * implementation that was ever requested.
    * 
    * @param definition interface to get implementation
    * @return the Class&lt;? extends T&gt;
    * @throws ClassNotFoundException
    *            in the case of failure: if implementation class cannot be found either by the classloader or the interface mapping.
    * @see ClassMap#getImplementation(Class)
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> Class<? extends T> getImplementation(Class<T> definition)
         throws ClassNotFoundException {

      if (definition == null) {
         throw new IllegalArgumentException("Null interface class");
      }
 
      Class<? extends T> classRef = (Class<? extends T>) classMap.get(definition); // lookup to cache first
      if (classRef == null) {
         classRef = findImplementation(definition);
         if (classRef == null) {
            throw new ClassNotFoundException(ErrorMessageFormat.format(
                  "Cannot get implementation class for {0}", definition.getName()));
         }    
         // Caching here also fills the reverse map, so a later getDefinition() on the
         // implementation hits the cache.
         cacheMapping(definition, classRef);
      }
      return classRef;
   }

}
