package gaia.cu1.tools.util;

import java.util.Iterator;

/**
 * Generic-based interface for an iterator which is AutoCloseable.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
}
