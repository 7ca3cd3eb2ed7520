/*
 * Checks that the migrator replaces a string in .java files under the source folder and in files
 * matching the filter under the property folder, leaving other files alone, and that
 * GlobalStringReplacer counts replacements per pair, stops at the cap and rewrites only files
 * whose content changed.
 */
package gaia.cu1.tools.util.doc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GaiaToolsReleaseMigratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void replacesInJavaFilesUnderSrcAndFilteredFilesUnderPropDir() throws Exception {
		File java = write("src/a/b/A.java", "package old.pkg.a;\nimport old.pkg.b.C;\n");
		File txt = write("src/a/notes.txt", "old.pkg.x\n");
		// Placed one folder down, so the property folder is searched below its top level.
		File props = write("conf/x/p.properties", "k=old.pkg.Foo\n");
		File xml = write("conf/q.xml", "k=old.pkg.Foo\n");

		GaiaToolsReleaseMigrator.main(new String[] {"-s", new File(tmp.getRoot(), "src").getPath(),
				"-p", new File(tmp.getRoot(), "conf").getPath(), "-f", ".properties", "-c", "true",
				"-g", "old.pkg.", "-r", "new.pkg."});

		assertEquals("package new.pkg.a;\nimport new.pkg.b.C;\n", read(java));
		assertEquals("k=new.pkg.Foo\n", read(props));
		assertEquals("old.pkg.x\n", read(txt));
		assertEquals("k=old.pkg.Foo\n", read(xml));
	}

	@Test
	public void replacerCountsEachPairUpToMaxAndRewritesOnlyChangedFiles() throws Exception {
		File f = write("f.txt", "a a a b");
		// With a cap of 2, a stops at 2 of its 3, b adds 1, and the empty string adds nothing: 2 +
		// 1 + 0 = 3.
		assertEquals(3, GlobalStringReplacer.processFile(f.getPath(), new String[] {"a", "b", ""},
				new String[] {"x", "y", "z"}, 2));
		assertEquals("x x a y", read(f));

		File same = write("same.txt", "x y");
		same.setLastModified(1000000000L);
		// Replacing x with x still counts 1, yet the content is the same, so the file is not
		// written and its timestamp stays.
		assertEquals(1, GlobalStringReplacer.processFile(same.getPath(), new String[] {"x"},
				new String[] {"x"}, Integer.MAX_VALUE));
		assertEquals(1000000000L, same.lastModified());
	}
}
