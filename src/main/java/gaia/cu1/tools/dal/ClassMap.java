package gaia.cu1.tools.dal;

/**
 * Interface to resolve classes of DataModel definitions and implementations.
 * <p>
 * Derived classes may have specific implementation(s) of this interface with
 * proprietary rules or configuration mechanisms to resolve the classes.
 * </p>
 * 
 * @see gaia.cu1.tools.util.factory.InstantiatorLookup
 */
public interface ClassMap {
   /**
    * Gets the <code>definition</code> class of <code>implementation</code>, or
    * returns <code>implementation</code> as resolution. Implementation is
    * supposed to support both interface as well as class, so resolution may
    * very well be the identity.
    * 
    * @param implementation
    *           the implementation to use
    * @param <T>
    *           the type of the class that will be returned.
    * @return Class&lt;? super T&gt; whose instances can be safely cast into T.
    * @throws ClassNotFoundException
    *           in the case of failure: if the class cannot be found
    *           either by the classloader or the interface mapping.
    *           
    */
   public <T> Class<? super T> getDefinition(Class<T> implementation)
         throws ClassNotFoundException;

   /**
    * Gets the <code>implementation</code> class of <code>definition</code>, or
    * returns <code>definition</code> as resolution. Implementation is supposed
    * to support both interface as well as class, so resolution may very well be
    * the identity.
    * 
    * @param definition
    *           the definition class to use
    * @param <T>
    *           the type of the class that will be returned.
    * @return Class&lt;? extends T&gt;, the Class of the implementation.
    * @throws ClassNotFoundException
    *            in the case of failure.
    */
   public <T> Class<? extends T> getImplementation(Class<T> definition)
         throws ClassNotFoundException;
}
