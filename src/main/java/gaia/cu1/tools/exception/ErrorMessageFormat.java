package gaia.cu1.tools.exception;

import java.text.MessageFormat;

/**
 * Builds error messages from a pattern with {0}-style placeholders, as {@link MessageFormat}.
 */
public final class ErrorMessageFormat {

   private ErrorMessageFormat() {
   }

   /**
    * @param pattern the message, with {0}, {1}... standing for the arguments
    * @param args the values put in the placeholders
    * @return the message
    */
   public static String format(String pattern, Object... args) {
      return MessageFormat.format(pattern, args);
   }
}
