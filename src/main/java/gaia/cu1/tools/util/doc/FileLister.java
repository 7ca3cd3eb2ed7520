package gaia.cu1.tools.util.doc;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of a directory that pass a filter, optionally in all its subdirectories too.
 */
public final class FileLister {

	private FileLister() {
	}

	/**
	 * @param dir the directory to list
	 * @param filter selects the files; it does not stop the descent into subdirectories
	 * @param recurse whether to descend into every subdirectory
	 * @return the files that pass the filter; none when dir is no directory
	 */
	public static File[] listFilesAsArray(File dir, FileFilter filter, boolean recurse) {
		List<File> files = new ArrayList<File>();
		listFiles(dir, filter, recurse, files);
		return files.toArray(new File[0]);
	}

	private static void listFiles(File dir, FileFilter filter, boolean recurse, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (recurse) {
					listFiles(child, filter, recurse, files);
				}
			} else if (filter.accept(child)) {
				files.add(child);
			}
		}
	}
}
