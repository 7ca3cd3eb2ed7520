/*
 * Builds a LaTeX include list from work-package files found under the working directory, printing
 * `\include` lines to standard output. `main` reads the options into static fields, then
 * `processDir` walks the tree and fills two parallel lists with a numeric key and a relative path
 * per file. `sortList` orders both by key, and `assignLevels` gives each entry a depth level.
 * `buildTeX` emits only entries whose level is below 100, optionally writing a summary table
 * first. The steps must run in this order, because levels are stored by index into the sorted
 * lists.
 */
package gaia.cu1.tools.util.doc;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GVectorNi;
import gaia.cu1.tools.numeric.sort.HeapSort;
import gaia.cu1.tools.util.ArgumentParser;
import gaia.cu1.tools.util.ArgumentParserImpl;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocBuildTool {

	/**
	 * Read by the file and directory filters at call time, so it must be set before `processDir`
	 * runs.
	 */
	private static String prefix;
	private static int depth;
	private static boolean summary;
	
	/**
	 * Holds one level per entry, aligned with `wpsName` after `assignLevels`; 100 marks an entry
	 * deeper than `depth`.
	 */
	private static Vector<Integer> levels = new Vector<Integer>();
	/**
	 * Holds the sort keys, kept index-aligned with `wpsName`.
	 */
	private static Vector<Integer> wpsNumber = new Vector<Integer>();
	private static Vector<String> wpsName = new Vector<String>();
	
	private static Logger logger = LoggerFactory.getLogger(DocBuildTool.class);
	
	private DocBuildTool() {
	}
	
	/**
	 * Exits with 0 after printing help, or with 2 after logging parse errors; otherwise it runs
	 * the four processing steps.
	 */
	public static void main(String[] args) {

	String title="";
	DocBuildParser parser = null;
	
	// Parse command line arguments
	try {
		parser = new DocBuildParser();
	} catch (GaiaException e) {
		logger.error("Exception thrown when initialising the command line parser.");
		System.exit(-1);
	}
	
	if (parser.parse(args) && !parser.getBoolean("help")) {
		title = parser.getString("file");
		logger.debug("The title of the document is {}\n",title);
		prefix = parser.getString("prefix");
		depth = parser.getInt("depth");
		summary = parser.getBoolean("summary");
	} else {
		if(parser.getBoolean("help")){ 
			System.out.println(parser.getHelpString(DocBuildTool.class));

			System.exit(0);
		}
		else {
			int i = 0;
			Iterator<?> j = parser.getErrorMessageIterator();
			while (j.hasNext()) {
				// Prints a single blank line before the first error only.
				if (++i == 1)
					System.out.println(' ');
				logger.error("{}", j.next());
			}
			System.out.println(parser.getHelpString(DocBuildTool.class));
			System.exit(2);
		}
	}	
	
	// Matches names by prefix only, so the default prefix GWP accepts both `GWP...` files and
	// `GWP...` directories.
	FilenameFilter fileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return new File(dir, name).isFile() && 
					name.startsWith(prefix);
		}

	};
	FilenameFilter dirFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return new File(dir, name).isDirectory() &&
					name.startsWith(prefix);
		}
	};
	
	// Process all the package directories
	processDir(fileFilter, dirFilter);

	// Sort the list
	sortList();
	
	// Assign a level to each tex
	assignLevels();
	
	// Build TeX
	buildTeX();
	}

	private static void buildTeX() {
		
		StringBuilder summaryTable = new StringBuilder();
		if(summary) {
			summaryTable.append("The following list of GWP is included in this document:\n");
			summaryTable.append("\\newline\\newline \n");
			summaryTable.append("\\begin{longtable}{|l|} \n\\hline \n");
			for (int i = 0; i < wpsName.size() ; i++) {
				// Level 100 means no depth test matched, so the entry is left out.
				if(levels.get(i) < 100) {
					// Starts a new table block at each top-level entry, except at index 0, so the
					// table has no empty leading block.
					if(levels.get(i) == 0 && i != 0) summaryTable.append("\\hline \n");
					String[] wpsNameSplit = wpsName.get(i).split("/");
					summaryTable.append(wpsNameSplit[wpsNameSplit.length - 1].replace(".tex", ""));
					summaryTable.append(" \\\\ \n");
				}
			}
			summaryTable.append("\\hline \n\\end{longtable} \n");
			try{
				// Writes to the current working directory, which is the same file named by the
				// printed include.
				DataOutputStream dos = new DataOutputStream(new FileOutputStream("DocBuilderSummary.tex"));
				dos.writeBytes(summaryTable.toString());
				dos.close();
			}
			catch(Exception e) {
				logger.error("Exception thrown when saving the summary table.");
			}
			System.out.println("\\include{DocBuilderSummary}");
		}
		
		StringBuilder texToBeIncluded = new StringBuilder();
		for (int i = 0; i < wpsName.size() ; i++) {
			if(levels.get(i) < 100) {
				texToBeIncluded.append("\\include{");
				texToBeIncluded.append(wpsName.get(i).replace(".tex", ""));
				texToBeIncluded.append("} \n");
			}
		}
		
		System.out.println(texToBeIncluded.toString());
	}

	private static void assignLevels() {

		for (int i = 0; i < wpsName.size() ; i++) {
			levels.add(100);
			// Tries the coarsest divisor first and stops at the first match, so an entry gets the
			// smallest level that fits.
			for(int idepth = 0; (idepth < depth) && (levels.get(i) == 100); idepth++) {
				// The divisor is 100000 divided by 10 to the level. For example, 1200000 % 100000
				// is 0, giving level 0, while 1210000 fails at level 0 and gets level 1 from %
				// 10000 if `depth` is at least 2.
				if ((wpsNumber.get(i) % (100000 / Math.pow(10, idepth)))==0) {
					levels.set(i, idepth);
				}
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("\n Level Assignment : ");
			logger.debug(" WP Name   Level ");
			int idx = 0;
			for (@SuppressWarnings("unused")
			Object element : wpsName) {
				logger.debug("{}   {}",wpsName.get(idx),levels.get(idx));
				idx++;
			}
		}
	}

	private static void sortList() {
		
		GVectorNi num = new GVectorNi(wpsNumber.size());
		GVectorNi perm = new GVectorNi(wpsNumber.size(),0,1);
		
		int i = 0;
		for (@SuppressWarnings("unused")
		Object element : wpsNumber) {
			num.set(i, wpsNumber.get(i));
			i++;
		}
		
		HeapSort mySort = new HeapSort();
		// The names are reordered from `perm` and the keys are copied back from `num`, so the loop
		// below relies on both vectors being rearranged together.
		mySort.doSorting(num, perm);
		
		Vector<String> tmp = new Vector<String>();
		for(int j = 0; j < perm.dimensionality(); j++){
			tmp.add(wpsName.get(perm.get(j)));
			wpsNumber.set(j, num.get(j));
		}
		wpsName = tmp;
	}

	private static void processDir(
			FilenameFilter fileFilter,
			FilenameFilter dirFilter) {
		
		String d = GaiaProperties.INSTANCE.getProperty("user.dir");
		processDir(fileFilter, dirFilter, new File(d));

	}

	/**
	 * Recurses into matching subdirectories before handling the files here; the visiting order
	 * does not matter, because `sortList` reorders everything afterwards.
	 */
	private static void processDir(
			FilenameFilter fileFilter,
			FilenameFilter dirFilter,
			File dir
	) {
		if (logger.isDebugEnabled())
			logger.debug("Processing directory {}", dir.getAbsolutePath());

		File[] dirChildren = dir.listFiles(dirFilter);
		File[] fileChildren = dir.listFiles( fileFilter );

		for (File element : dirChildren)
			processDir(fileFilter, dirFilter, element);

		for (File element : fileChildren)
			processFile(element);
	}

	private static void processFile(File f){
		
		if (logger.isDebugEnabled()) {
			logger.debug("Processing file {}", f.getName());
		}

		// Builds the key from the two characters after the first one in the third dash-separated
		// field, times 100000, plus the number before the dot in the fourth field. For example,
		// `GWP-X-P12-34.tex` gives 1200034.
		int tmp = Integer.parseInt(f.getName().split("-")[2].substring(1,3));
		int l = tmp * 100000;
		tmp = Integer.parseInt(f.getName().split("-")[3].split("\\.")[0]);
		l = l + tmp;
		wpsNumber.add(l);
		
		// Removes the working-directory prefix so that `\include` receives a relative path.
		String d = GaiaProperties.INSTANCE.getProperty("user.dir") + "/";
		
		try {
			wpsName.add(f.getCanonicalPath().replace(d, ""));
		} catch (IOException e) {
			if (logger.isDebugEnabled())
				logger.debug("Exception thrown when retrieving path for file "
						+ f.getName(), e);
		}
	}
		
	private static class DocBuildParser extends ArgumentParserImpl {
		public DocBuildParser() throws GaiaException {
			addFlaggedOption("file", ArgumentParser.ArgumentType.STRING, "TitleNotSet", false, 'f', "file", "Input file name (this must follow the standard rules set by GAIA-CG-TN-ESA-MP-011). This is not required in the present version.");
			addFlaggedOption("prefix", ArgumentParser.ArgumentType.STRING, "GWP", false, 'p', "prefix", "Prefix for file and directories filtering : only files and directories starting with the input prefix will be processed.");
			// The default depth of 1 tests only level 0, so it keeps only keys divisible by
			// 100000.
			addFlaggedOption("depth", ArgumentParser.ArgumentType.INT, "1", false, 'd', "depth", "Depth to be reached when including sub-packages, i.e. the default value will output a document including only the first level of the WP structure.");
			addSwitch("summary", 's', "summary", "Creates a summary TeX table in the DocBuilderSummary.tex LaTeX file. This file will then be added to the list of \"\\includes\"");
			addSwitch("help", 'h', "help", "Print this message.");
		}		
	}
	
}
