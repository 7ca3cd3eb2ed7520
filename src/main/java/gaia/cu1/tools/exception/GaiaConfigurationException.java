package gaia.cu1.tools.exception;

/**
 * Thrown when a configuration or a required input is missing or wrong.
 */
public class GaiaConfigurationException extends GaiaException {

   private static final long serialVersionUID = 1L;

   public GaiaConfigurationException(String message) {
      super(message);
   }

   public GaiaConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
}
