package gaia.cu1.tools.exception;

/**
 * Thrown when a numerical operation cannot be done.
 */
public class GaiaNumericException extends GaiaException {

   private static final long serialVersionUID = 1L;

   public GaiaNumericException(String message) {
      super(message);
   }

   public GaiaNumericException(String message, Throwable cause) {
      super(message, cause);
   }
}
