package gaia.cu1.tools.util;

/**
 * An object that knows how to make a deep copy of itself; {@link Copier#deepCopy(Object)} calls it.
 */
public interface Copyable {

   /**
    * @return a deep copy of this object
    */
   <T> T deepCopy();
}
