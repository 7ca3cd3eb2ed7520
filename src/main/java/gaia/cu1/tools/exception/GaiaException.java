package gaia.cu1.tools.exception;

/**
 * The checked exception at the root of the library's exceptions.
 */
public class GaiaException extends Exception {

   private static final long serialVersionUID = 1L;

   public GaiaException(String message) {
      super(message);
   }

   public GaiaException(String message, Throwable cause) {
      super(message, cause);
   }

   public GaiaException(Throwable cause) {
      super(cause);
   }
}
