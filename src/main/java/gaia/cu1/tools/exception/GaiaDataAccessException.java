/*
 * Checked data-access exception holding a message and, through the second constructor, the
 * underlying cause; a catch of GaiaException also covers it.
 */
package gaia.cu1.tools.exception;

/**
 * Thrown when reading or writing data fails.
 */
public class GaiaDataAccessException extends GaiaException {

   private static final long serialVersionUID = 1L;

   public GaiaDataAccessException(String message) {
      super(message);
   }

   public GaiaDataAccessException(String message, Throwable cause) {
      super(message, cause);
   }
}
