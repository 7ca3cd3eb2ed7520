/*
 * Checked exception signalling invalid data; as a GaiaException subclass it must be declared or
 * caught, and may wrap a cause.
 */
package gaia.cu1.tools.exception;

/**
 * Thrown when data are invalid.
 */
public class GaiaInvalidDataException extends GaiaException {

   private static final long serialVersionUID = 1L;

   public GaiaInvalidDataException(String message) {
      super(message);
   }

   public GaiaInvalidDataException(String message, Throwable cause) {
      super(message, cause);
   }
}
