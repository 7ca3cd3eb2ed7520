/*
 * Runs DocBuildTool as a child process in a temporary folder of .tex files and checks the include
 * lines it prints, the summary table it writes and its exit codes. run() starts each child with
 * the test's own classpath and returns its merged output after asserting the exit code.
 */
package gaia.cu1.tools.util.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command in its own JVM, started in a temporary folder: it keeps its lists in static
 * fields, writes the summary to the working directory and ends with System.exit.
 */
public class DocBuildToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(int expectedExit, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DocBuildTool.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a child that fills the pipe cannot
		// block; stderr is merged in, so error messages appear here too.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output doubles as the message, so a wrong exit code shows what the tool printed.
		assertEquals(out, expectedExit, p.waitFor());
		return out;
	}

	@Test
	public void includesPrefixedFilesInNumberOrderUpToTheDepthWithSummary() throws Exception {
		for (String name : new String[] {"GWP-B-x13-00000.tex", "GWP-A-x12-00345.tex", "GWP-C-x12-10000.tex",
				"GWP-A-x12-00000.tex", "other-A-x10-00000.tex"}) {
			tmp.newFile(name);
		}
		tmp.newFolder("GWP-sub");
		tmp.newFile("GWP-sub/GWP-D-x11-00000.tex");

		// -p leaves out the other- file, -d 2 reaches one folder down, and -s writes the summary
		// and includes it first.
		String out = run(0, "-p", "GWP", "-d", "2", "-s");

		// Files are ordered by the number after x, then by the last number, not by the letter:
		// C-x12 comes before B-x13. GWP-A-x12-00345 is not among the expected includes.
		assertEquals("\\include{DocBuilderSummary}\n\\include{GWP-sub/GWP-D-x11-00000} \n"
				+ "\\include{GWP-A-x12-00000} \n\\include{GWP-C-x12-10000} \n\\include{GWP-B-x13-00000} \n\n", out);
		String summary = new String(Files.readAllBytes(new File(tmp.getRoot(), "DocBuilderSummary.tex").toPath()),
				StandardCharsets.US_ASCII);
		// Each new x number opens with an \hline, so both x12 files share one group.
		assertTrue(summary, summary.contains("\\hline \nGWP-D-x11-00000 \\\\ \n\\hline \nGWP-A-x12-00000 \\\\ \n"
				+ "GWP-C-x12-10000 \\\\ \n\\hline \nGWP-B-x13-00000 \\\\ \n\\hline \n\\end{longtable}"));
	}

	@Test
	public void helpPrintsUsageAndBadOptionsPrintErrorsAndUsage() throws Exception {
		String help = run(0, "-h");
		assertTrue(help, help.startsWith("Usage: java " + DocBuildTool.class.getName()));
		assertTrue(help, help.contains("(default: GWP)"));

		// Both faults are reported in one run, with exit code 2, before the usage text.
		String bad = run(2, "-d", "deep", "-z");
		assertTrue(bad, bad.contains("Unable to convert 'deep' to an Integer."));
		assertTrue(bad, bad.contains("Unknown flag 'z'."));
		assertTrue(bad, bad.contains("Usage: java " + DocBuildTool.class.getName()));
		assertFalse(new File(tmp.getRoot(), "DocBuilderSummary.tex").exists());
	}
}
