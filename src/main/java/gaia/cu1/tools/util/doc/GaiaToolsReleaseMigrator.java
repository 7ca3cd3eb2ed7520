package gaia.cu1.tools.util.doc;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.ArgumentParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;

import java.io.File;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces strings in the .java files under srcDir and in the files under propDir whose names end
 * with propFilter.
 */
public class GaiaToolsReleaseMigrator {
	
	private static final Logger logger = LoggerFactory.getLogger(GaiaToolsReleaseMigrator.class);

	/** Old strings */
	private static String[] oldStrings = {"gaia.cu1.gaiatools.wb.dm."};
	/** New strings */
	private static String[] newStrings = {"gaia.cu1.gaiatools.wb.dm."};

	
	public static void main(String[] args) {
		try {
			PropertyLoader.load();
			
			ArgumentParser parser = GaiaFactory.getArgumentParser();
			addOptions(parser);
			// The result of parse is not checked; the options are read as parsed.
			parser.parse(args);
			
			if (parser.getBoolean("help")) {
				System.out.println(parser.getHelpString(GaiaToolsReleaseMigrator.class));
				System.exit(0);
			}
			
			if (parser.getBoolean("findAndReplace")) {
				// These one-element arrays replace the defaults; oldStrings[i] pairs with
				// newStrings[i].
				oldStrings = new String[]{parser.getString("findString")};
				newStrings = new String[]{parser.getString("replaceString")};
			}
			
			new GaiaToolsReleaseMigrator().processFiles(parser
					.getString("srcDir"), parser.getString("propDir"), parser
					.getString("propFilter"));
		} catch (Exception e) {
			// Any failure, including a bad option or a file error, is only logged and ends the
			// run.
			logger.error("Exception fixing imports", e);
		}
	}
	
	private void processFiles(String srcDir, String propDir, String propFilter) throws Exception {
		File[] javaFiles = FileLister.listFilesAsArray(new File(srcDir), new SuffixFileFilter(".java"), true);
		File[] propertyFiles = FileLister.listFilesAsArray(new File(propDir), new SuffixFileFilter(propFilter), true);
		
		// Read once here so that each loop does not query the logger for every file.
		boolean debugEnabled = logger.isDebugEnabled();
		
		for (File element : javaFiles) {
			int nRepl = GlobalStringReplacer.processFile(element.getAbsolutePath(), 
					oldStrings,
					newStrings,
					Integer.MAX_VALUE);
			if (debugEnabled) {
				logger.debug("Made {} in file: {}", nRepl, element.getAbsolutePath());
			}
		}
		
		for (File element : propertyFiles) {
			int nRepl = GlobalStringReplacer.processFile(element.getAbsolutePath(), 
					oldStrings,
					newStrings,
					Integer.MAX_VALUE);
			if (debugEnabled) {
				logger.debug("Made {} in file: {}", nRepl, element.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Set-up the command line options.
	 * @param parser The argument parser instance to which the options are added.
	 * @throws GaiaException In case the parser encounters an error processing the options.
	 */  
	private static void addOptions(ArgumentParser parser) throws GaiaException {

		parser.addSwitch("tostdout", 'o', "tostdout", "Print output to stdout?");
		parser.addSwitch("help", 'h', "help", "Print this message.");

		parser.addFlaggedOption("srcDir", ArgumentParser.ArgumentType.STRING, "src", 
				false, // required option 
				true, // allow multiple occurrences  
				',',  // delimiter of list elements
				's', "srcDir", "Directory containing the src java files");

		parser.addFlaggedOption("propDir", ArgumentParser.ArgumentType.STRING, ".", 
				false, // required option 
				true, // allow multiple occurrences 
				',', // delimiter of list elements
				'p', "propDir", "Directory containing the property files");

		parser.addFlaggedOption("propFilter", ArgumentParser.ArgumentType.STRING, ".properties", 
				false, // required option 
				true, // allow multiple occurrences 
				',', // delimiter of list elements
				'f', "propFilter", "Filter used to identify property files");
		
		// Declared as BOOL so main can read it with getBoolean.
		parser.addFlaggedOption("findAndReplace", ArgumentParser.ArgumentType.BOOL, "false", 
				false, // required option 
				true, // allow multiple occurrences 
				',', // delimiter of list elements
				'c', "findAndReplace", "Find And Replace command line Strings");
		
		parser.addFlaggedOption("findString", ArgumentParser.ArgumentType.STRING, "", 
				false, // required option 
				true, // allow multiple occurrences 
				',', // delimiter of list elements
				'g', "findString", "Find command line String");
		
		parser.addFlaggedOption("replaceString", ArgumentParser.ArgumentType.STRING, "", 
				false, // required option 
				true, // allow multiple occurrences 
				',', // delimiter of list elements
				'r', "replaceString", "Replace command line String");
		
	}
}
