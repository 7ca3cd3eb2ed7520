package gaia.cu1.tools.util;

import java.io.File;

/**
 * Additional assertion tools that may be used for unit tests.
 *
 */
public class AssertUtils {

    /**
     * Holds only static assertions and is never instantiated.
     */
    private AssertUtils() { }

    /**
     * Assert that the message of an exception contains the given fragment.
     *
     * @param ex the given exception.
     * @param expected expected fragment of message in the exception.
     * @throws AssertionError if exception is null, message is null or does not contain the expected fragment.
     */
    public static void assertMessageContains(final Throwable ex, final String expected) {
        // Passes a null assert message, so the failure text carries no prefix.
        assertMessageContains(null, ex, expected);
    }

    /**
     * Assert that the message of an exception contains the given fragment with a special assert message.
     *
     * @param message the assert message.
     * @param ex the given exception.
     * @param expected expected fragment of message in the exception.
     * @throws AssertionError if exception is null, message is null or does not contain the expected fragment.
     */
    public static void assertMessageContains(final String message, final Throwable ex, final String expected) {
        if (ex == null) {
            throw new AssertionError("Exception is null");
        }
        // This is checked before contains, which would throw NullPointerException on a null
        // message instead of an AssertionError.
        if (ex.getMessage() == null) {
            throw new AssertionError("Message is null");
        }
        if (!ex.getMessage().contains(expected)) {
            // A null assert message becomes empty, so the failure text then starts with " expected
            // to contain".
            String msg = message == null ? "" : message;
            msg += " expected to contain '" + expected + "'" + " but was: " + ex.getMessage();
            throw new AssertionError(msg);
        }
    }

    /**
     * Assert that a file exists.
     *
     * @param file the file.
     * @throws AssertionError if file is null or does not exist.
     */
    public static void assertFileExists(final File file) {
        assertFileExists(null, file);
    }

    /**
     * Assert that a file exists with a special assert message.
     *
     * @param message the assert message.
     * @param file the file.
     * @throws AssertionError if file is null or does not exist.
     */
    public static void assertFileExists(final String message, final File file) {
        // A null file fails with its own message before exists is called.
        if (file == null) {
            throw new AssertionError("file is null");
        }
        if (!file.exists()) {
            String msg = message == null ? "" : message;
            msg += "expected to exist: " + file.getAbsolutePath();
            throw new AssertionError(msg);
        }
    }
}
