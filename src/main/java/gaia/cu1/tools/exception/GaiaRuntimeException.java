/*
 * Unchecked library exception, thrown without a throws clause; it carries a message, a cause or
 * both.
 */
package gaia.cu1.tools.exception;

/**
 * The unchecked exception of the library.
 */
public class GaiaRuntimeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public GaiaRuntimeException(String message) {
      super(message);
   }

   public GaiaRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * The message becomes the cause's toString, or null when the cause is null.
    */
   public GaiaRuntimeException(Throwable cause) {
      super(cause);
   }
}
