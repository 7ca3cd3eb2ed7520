package gaia.cu1.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Deep or shallow copy of an object.
 */
public class Copier {

   /** Private constructor to avoid creation of this class */
   private Copier() {

   }

   /**
    * Do a deep copy of an object, either using Java serialization, or using the
    * {@link gaia.cu1.tools.util.Copyable} deepCopy() method when implemented.
    * <p>
    * NOTE: Unless it is Copyable, the parameter <code>obj</code> must implement {@link java.io.Serializable}
    * in order for a deep copy to be completed. A deep copy uses Java serialization to duplicate the object, and
    * so should only be used in cases where the object or any sub-objects implement
    * {@link java.io.Serializable}.
    * <p>
    * If the parameter <code>obj</code> implements {@link gaia.cu1.tools.util.Copyable}, then
    * deepCopy() is called.
    *
    * @param obj Generic object to be duplicated.
    * @return Deep copy of this object.
    * @throws IOException
    * @throws ClassNotFoundException
    */
   public static <T> T deepCopy(T obj) throws IOException, ClassNotFoundException {

      if (obj instanceof Copyable) {
         return ((Copyable) obj).deepCopy();
      }

      // Deep copy using serialization
      return deepCopyBySerialization(obj);
   }

   /**
    * Do a deep copy of the provided object, in other words it creates a copy of
    * the passed object instance but also of all sub references.
    * <p>
    * It does it by serializing the object and then deserializing it.
    *
    * @param obj The object to copy
    * @return A deep copy of the passed object
    * @throws IOException
    * @throws ClassNotFoundException
    */
   public static <T> T deepCopyBySerialization(T obj) throws IOException, ClassNotFoundException {
      // Every object reachable from obj must be Serializable or NotSerializableException is
      // thrown. Transient fields come back with default values.
      byte[] asBytes = serializeToBytes(obj);
      return deserializeFromBytes(asBytes);
   }

   /**
    * Serializes a Serializable object to bytes.
    * Keep in mind that any fields marked as transient will not be serialized.
    *
    * @param obj
    * @throws IOException
    */
   public static <T> byte[] serializeToBytes(T obj) throws IOException {
      byte[] result;
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
           ObjectOutputStream oos = new ObjectOutputStream(bos)) {

         oos.writeObject(obj);
         // Flushes buffered block data into bos before the bytes are taken. The streams close only
         // after toByteArray.
         oos.flush();
         result = bos.toByteArray();
      }
      return result;
   }

   /**
    * Deserializes a Serializable object from bytes.
    *
    * @param bytes The bytes used to deserialize obj
    */
   @SuppressWarnings (value={"unchecked"})
   public static <T> T deserializeFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
      T result;
      try(ByteArrayInputStream bin = new ByteArrayInputStream(bytes); ObjectInputStream ois = new ObjectInputStream(bin)) {
         // The unchecked cast is not checked here. A wrong T shows up as ClassCastException where
         // the caller uses the result.
         result = (T) ois.readObject();
      }
      return result;
   }

   /**
    * Do a shallow copy of an object - essentially do a field-by-field
    * copy of the object via Java Reflection. A new instance is created
    * through the no-argument constructor of the object's class, then all
    * non-final fields of the class and its superclasses are copied.
    *
    * Since final fields cannot be set via Java reflection, final fields will not be set in the returned object.
    *
    * One advantage of shallow copy is that unlike deep copy, the object copied
    * does not need to implement Serializable.
    *
    * @param <T> Type of object.
    *
    * @param obj Object to be copied.
    *
    * @return Copy of the object made via Java Reflection.
    *
    * @throws InvocationTargetException See above.
    * @throws NoSuchMethodException See above.
    * @throws SecurityException See above.
    * @throws InstantiationException See above.
    * @throws IllegalAccessException See above.
    * @throws IllegalArgumentException See above.
    */
   @SuppressWarnings ("unchecked")
   public static <T> T shallowCopy(T obj) throws InstantiationException, IllegalAccessException,
   IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {

      // Needs a no-argument constructor that reflection can reach. Its side effects run on the
      // copy, and final fields keep the values it sets.
      Object copyObj = obj.getClass().getDeclaredConstructor().newInstance();

      Class<?> currClass = obj.getClass();

      do {
         Field[] fieldList = currClass.getDeclaredFields();

         for (Field f : fieldList) {
            if (! Modifier.isFinal(f.getModifiers())) {
               f.setAccessible(true);
               // Copies references only, so the copy shares mutable sub-objects with obj. Static
               // non-final fields are set to their own value.
               f.set(copyObj, f.get(obj));
            }
         }
         // Walks up to Object, so inherited non-final fields are copied too.
         currClass = currClass.getSuperclass();
      } while (currClass != null);

      return (T) copyObj;
   }
}
