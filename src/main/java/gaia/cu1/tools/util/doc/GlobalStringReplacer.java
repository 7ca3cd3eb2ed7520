package gaia.cu1.tools.util.doc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Replaces strings in a text file (UTF-8).
 */
public final class GlobalStringReplacer {

	private GlobalStringReplacer() {
	}

	/**
	 * Replaces each olds[i] by news[i], in turn, at most max times each. The file is written back
	 * only when its text changed.
	 * @param path the file
	 * @param olds the strings to find; an empty one is skipped
	 * @param news their replacements
	 * @param max the most replacements of each string
	 * @return the number of replacements made
	 * @throws IOException when the file cannot be read or written
	 */
	public static int processFile(String path, String[] olds, String[] news, int max) throws IOException {
		Path file = Paths.get(path);
		String original = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		String text = original;
		int count = 0;
		for (int i = 0; i < olds.length; i++) {
			if (olds[i].isEmpty()) {
				continue;
			}
			StringBuilder out = new StringBuilder();
			int from = 0;
			int at;
			int made = 0;
			while (made < max && (at = text.indexOf(olds[i], from)) >= 0) {
				out.append(text, from, at).append(news[i]);
				from = at + olds[i].length();
				made++;
			}
			text = out.append(text.substring(from)).toString();
			count += made;
		}
		if (!text.equals(original)) {
			Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		}
		return count;
	}
}
