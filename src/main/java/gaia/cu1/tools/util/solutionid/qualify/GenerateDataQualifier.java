package gaia.cu1.tools.util.solutionid.qualify;

import gaia.cu1.mdb.cu1.solutionid.dm.DataQualifier;
import gaia.cu1.mdb.cu1.solutionid.dm.DataSet;
import gaia.cu1.mdb.cu1.solutionid.dm.DataStatus;
import gaia.cu1.mdb.cu1.solutionid.dm.Dpc;
import gaia.cu1.mdb.cu1.solutionid.dmimpl.DataQualifierImpl;
import gaia.cu1.mdb.cu1.solutionid.dmimpl.DataSetImpl;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinMetaData;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.dal.gbin.GbinWriter;
import gaia.cu1.tools.data.GbinFileFinder;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.ArgumentParser;
import gaia.cu1.tools.util.ArgumentParserImpl;
import gaia.cu1.tools.util.ClassPath;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu1.tools.util.solutionid.SolutionIdFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has all methods to construct a new data qualifier.
 */

public class GenerateDataQualifier {

	private static final Logger logger = LoggerFactory.getLogger(GenerateDataQualifier.class);

	private SolutionIdFactory factory;

	public GenerateDataQualifier() throws GaiaException {

	}

	public GenerateDataQualifier(SolutionIdFactory factory) {
		this.factory = factory;
	}

	public static void main(String[] args) throws Exception {

		GenerateDataQualifier qualifier = new GenerateDataQualifier();
		qualifier.process(args);

	}

	public void process(String[] args) throws GaiaException, IOException, ClassNotFoundException {

		PropertyLoader.load();

		ArgumentParserImpl parser = new ArgumentParserImpl();
		addOptions(parser);
		CommandLineProperties.addOption(parser);
		parser.parse(args);

		// Process the help option
		if (parser.getBoolean("help")) {
			logger.info(parser.getHelpString(GenerateDataQualifier.class));
			// Help exits before the run properties are processed or a factory is obtained.
			System.exit(0);
		}

		CommandLineProperties.processRunPropertiesArgument(parser);

		// A factory passed to the constructor takes precedence over the one from GaiaFactory.
		if (factory == null) {
			factory = GaiaFactory.getSolutionIdFactory();
		}

		DataStatus status = DataStatus.valueOf(parser.getString("status"));
		Dpc dpc = Dpc.valueOf(parser.getString("dpc"));
		String comment = parser.getString("comment");

		// generate does not use the factory, so an instance built without one serves here.
		GenerateDataQualifier qualifier = new GenerateDataQualifier();

		String sols = parser.getString("solutionIds");
		long[] solutionIds = null;
		// ALL collects the ids from every file of the selected classes in the repository, each id
		// kept once in the order first seen.
		if ("ALL".equalsIgnoreCase(sols)) {
			// go over all the data to get the solutionIds
			Map<Class<?>, ArrayList<Long>> currentMap = new HashMap<Class<?>, ArrayList<Long>>();
			fillMap(currentMap, parser.getString("ckeckDataRepository"),
					getDmClasses(parser.getString("dmClasses"), parser.getString("excludeDmClasses")), false);
			ArrayList<Long> solIds = new ArrayList<Long>();
			for (ArrayList<Long> solArr : currentMap.values()) {
				for (Long sid : solArr) {
					if (!solIds.contains(sid)) {
						solIds.add(sid);

					}
				}

			}
			solutionIds = new long[solIds.size()];
			for (int i = 0; i < solutionIds.length; i++) {
				solutionIds[i] = solIds.get(i);
			}
			logger.info("Seen {} solutionIds", solutionIds.length);
		} else if (new File(sols).exists()) {
			solutionIds = readSolutionIdsFromFile(sols);
		} else if (sols.contains(",")) {
			String[] sn = sols.split(",");
			solutionIds = new long[sn.length];
			for (int i = 0; i < sn.length; i++) {
				solutionIds[i] = Long.parseLong(sn[i].trim());
			}
		} else {
			String[] sn = sols.split(" ");
			solutionIds = new long[sn.length];
			for (int i = 0; i < sn.length; i++) {
				solutionIds[i] = Long.parseLong(sn[i]);
			}
		}

		DataQualifier dq = qualifier.generate(parser.getString("dmClasses"), parser.getString("excludeDmClasses"),
				solutionIds, status, dpc, comment);
		// The qualifier's own solution id comes from the factory and is separate from the ids it
		// qualifies.
		dq.setSolutionId(factory.getNextSolutionId());

		// When a repository is given, DataSets with no matching data there are dropped before the
		// file is written.
		if (parser.getString("ckeckDataRepository") != null) {
			Map<Class<?>, ArrayList<Long>> currentData = loadMdbData(parser.getString("ckeckDataRepository"), dq);
			for (int i = 0; i < dq.getQualifiedData().size(); i++) {
				// get the class
				Class<?> clazz = Class.forName(dq.getQualifiedData().get(i).getMdbDataType());
				if (currentData.get(clazz) == null
						|| !currentData.get(clazz).contains(dq.getQualifiedData().get(i).getSolutionId())) {
					// Removing shifts the following DataSet into slot i, so i is stepped back to
					// check that slot again; only DataSets whose class and solution id were
					// actually seen in the repository stay in the qualifier.
					dq.getQualifiedData().remove(i);
					i--;
				}

			}
		}

		logger.info("Data qualifier generated: \n\n{}", DataQualifierToString.toString(dq));
		String outFile = parser.getString("dataQualifierFile");
		GbinWriter writer = GbinFactory.getGbinWriter();
		ArrayList<GaiaRoot> list = new ArrayList<GaiaRoot>();
		list.add(dq);
		writer.writeToFile(new File(outFile), list, false);
	}

	private long[] readSolutionIdsFromFile(String sols) throws IOException {
		File f = new File(sols);
		// Every line must hold one long; a blank or non-numeric line makes parseLong throw
		// NumberFormatException.
		List<String> solIds = FileUtils.readLines(f, Charset.defaultCharset());

		long[] solutionIds = new long[solIds.size()];
		for (int i = 0; i < solutionIds.length; i++) {
			solutionIds[i] = Long.parseLong(solIds.get(i));
		}
		return solutionIds;
	}

	private Map<Class<?>, ArrayList<Long>> loadMdbData(String mdbDataLocation, DataQualifier dq)
			throws GaiaException {
		HashMap<Class<?>, ArrayList<Long>> currentMap = new HashMap<Class<?>, ArrayList<Long>>();
		// get the list of files we need. We get all the classes:
		ArrayList<Class<?>> dmClasses = new ArrayList<Class<?>>();
		for (DataSet ds : dq.getQualifiedData()) {
			Class<?> classRef;
			try {
				classRef = Class.forName(ds.getMdbDataType());
			} catch (ClassNotFoundException e) {
				throw new GaiaException("Unknown class in given in data qualifier: " + ds.getMdbDataType(), e);
			}
			// Each class is added only once even when several DataSets name it, and its map entry
			// starts empty so that only these classes are read.
			if (currentMap.get(classRef) == null) {
				dmClasses.add(classRef);
				currentMap.put(classRef, new ArrayList<Long>());
			}
		}
		fillMap(currentMap, mdbDataLocation, dmClasses, true);
		return currentMap;
	}

	public void fillMap(final Map<Class<?>, ArrayList<Long>> currentMap, String mdbDataLocation,
			ArrayList<Class<?>> dmClasses, final boolean checkClasses) throws GaiaException {
		// start 10 threads to go over all the data read solution ids
		final Stack<File> queue = new Stack<File>();

		// first collect all files:
		logger.info("Looking at gbin files in " + mdbDataLocation);

		// Loop over all
		// the
		// data types
		for (Class<?> c : dmClasses) {

			// get the list of files
			for (File gbinFile : GbinFileFinder.getDataFiles(c, mdbDataLocation)) {
				queue.add(gbinFile);
			}
		}

		logger.info("Found " + queue.size() + " files, inspecting data");

		// The pool size is fixed at 10 worker threads.
		int numberOfProcessingThreads = 10;

		final Stack<File> processingQueue = new Stack<File>();
		// Failures reading a file, thrown once all files are done
		final Stack<Exception> failures = new Stack<Exception>();

		for (int i = 0; i < numberOfProcessingThreads; i++) {
			Thread t = new Thread() {
				public void run() {
					while (queue.size() > 0) {
						File f = null;
						synchronized (queue) {
							// Another worker may have taken the last file since the size check.
							if (queue.isEmpty()) {
								break;
							}
							f = queue.pop();
							// The pop and this push happen under the queue's monitor, which
							// Stack's own size() also takes, so the waiting loop below never sees
							// a file that is in neither stack.
							processingQueue.push(f);
						}
						try {
							processFile(f, currentMap, checkClasses);
						} catch (GaiaException | RuntimeException e) {
							e.printStackTrace();
							failures.push(e);
						} finally {
							// The second stack only counts files in flight: this removes whichever
							// entry is on top, not necessarily f.
							processingQueue.pop();
						}
					}
				};
			};
			t.start();
		}

		// The caller's map is complete only after both stacks are empty, so this loop polls every
		// ten seconds until no file is queued or being read.
		while (queue.size() > 0 || processingQueue.size() > 0) {
			logger.info("Files pending: " + queue.size());
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				
			}
		}
		if (!failures.isEmpty()) {
			throw new GaiaException("Failed to read " + failures.size() + " gbin file(s) in " + mdbDataLocation,
					failures.firstElement());
		}

	}

	private void processFile(final File f, final Map<Class<?>, ArrayList<Long>> currentMap, boolean checkClasses)
			throws GaiaException  {
		@SuppressWarnings("unchecked")
		GbinReader<GaiaRoot> gr = GbinFactory.getGbinReader(f);
		try {
			logger.info("Processing File " + f.getName());
			Class<?> dmClass = getGbinDmDataClassName(f);
			// With checkClasses set, only files whose DM class already has a key in the map are read;
			// otherwise every file is read and its key is created below.
			if (currentMap.get(dmClass) != null || !checkClasses) {
				// Check if there is a solutionId method
				boolean hasSolutionId = true; 
				try {
					Method m = dmClass.getMethod("getSolutionId");
					// the declaring class is GaiaRoot if the method is not defined in the MDB object:
					if (m == null || m.getDeclaringClass() == GaiaRoot.class) {
						hasSolutionId = false;
					}
				} catch (Exception e) {
					hasSolutionId = false;
					e.printStackTrace();
				}

				if (hasSolutionId) {
					while (gr.hasNext()) {
						ArrayList<Long> solIdList;
						long sid;
						// make sure we are not in a reentrance problem
						synchronized (currentMap) {
							// The map is shared by all worker threads, so the entry is created under
							// the map's lock.
							solIdList = currentMap.computeIfAbsent(dmClass, v -> new ArrayList<Long>());
						}
						// we are always accessing the list, thus we can syncronize on it (it wont be a static value)
						synchronized (solIdList) {
							sid = gr.next().getSolutionId();
							if (!solIdList.contains(sid)) {
								solIdList.add(sid);
							}

						}
					}
				}
			}
		} finally {
			gr.close();
		}
	}

	/**
	 * Returns the definition class in the DM of the data inside the given gbin file. If the gbin is empty then null
	 * is returned.
	 * 
	 * @param gbinFile
	 *            the gbin file to evaluate
	 * @return Class The Class in the DM of the data inside the given gbin file.
	 * @throws GaiaDataAccessException
	 *             if a class defined in the gbin is not found in the classpath.
	 */
	public Class<?> getGbinDmDataClassName(File gbinFile) throws GaiaDataAccessException {

		String className;
		try {
			className = getGbinDataClassName(gbinFile);
		} catch (GaiaException e1) {
			throw new GaiaDataAccessException(
					"Failed to read the gbin file " + gbinFile.getAbsolutePath() + " to identify the class data inside.", e1);
		}
		// A blank class name means the file yields no data class, and null is returned.
		if (StringUtils.isBlank(className)) {
			return null;
		}

		return getDefinitionClass(className);
	}

	/**
	 * @param className one of the names returned by in the chunks in a gbin file.
	 * @return the corresponding DM interface class
	 * @throws GaiaDataAccessException
	 *             if the class defined in the gbin is not found in the classpath.
	 */
	public Class<?> getDefinitionClass(String className) throws GaiaDataAccessException {
		Class<?> dataClass;
		try {
			dataClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new GaiaDataAccessException(
					"The class found in the gbin file '" + className + "' was not found.  Do you have all the right DM jars in the class path?", e);
		}
		try {
			// Maps the concrete class stored in the gbin to its DM definition class.
			return GaiaFactory.getClassMap().getDefinition(dataClass);
		} catch (ClassNotFoundException e) {
			throw new GaiaDataAccessException(
					"The class found in the gbin file '" + className + "' was not found.  Do you have all the right DM jars in the class path?", e);

		} catch (GaiaException e) {
			throw new GaiaDataAccessException("Failed to get the ClassMap from the GaiaFactory", e);
		}
	}

	/**
	 * Returns the name of the class of the data from the gbin file.
	 * 
	 * @param gbinFile
	 *            the file to evaluate
	 * @return String the class name
	 * @throws GaiaException
	 *             if the meta-data cannot be accessed
	 */
	public String getGbinDataClassName(File gbinFile) throws GaiaException {

		// first try the chunk list of the meta data
		String className = null;
		GbinReader<GaiaRoot> reader = GbinFactory.getGbinReader(gbinFile);
		try {
			GbinMetaData bm = reader.getGbinMetaData();
			if (logger.isDebugEnabled()) {
				logger.debug(bm.toString());
			}
			className = getClassFromChunkList(bm.getChunkList());
		} finally {
			try {
				reader.close();
			} catch (GaiaDataAccessException e) {
				logger.warn("Exception closing gbin reader for " + gbinFile.getAbsolutePath(), e);
			}
		}

		// otherwise fall back to the class of the first object in the file
		if (className == null) {
			reader = GbinFactory.getGbinReader(gbinFile);
			try {
				if (reader.hasNext()) {
					GaiaRoot nextObject = reader.next();
					if (nextObject != null) {
						className = nextObject.getClass().getName();
					}
				}
			} finally {
				try {
					reader.close();
				} catch (GaiaDataAccessException e) {
					logger.warn("Exception closing gbin reader for " + gbinFile.getAbsolutePath(), e);
				}
			}
		}

		return className;
	}

	/**
	 * Returns the name of the class of the data by looking at the list of chunks. Returns null is chunkList is empty
	 * or null.
	 * 
	 * @param ch
	 *            list of chunks form the meta data
	 * @return the class name
	 */
	public String getClassFromChunkList(List<GbinMetaData.ChunkMetaData> ch) {
		String className = null;

		if (ch != null && !ch.isEmpty()) {
			// take the class key of the first chunk that has one
			for (GbinMetaData.ChunkMetaData chi : ch) {
				// Null chunks and chunks without a class key are skipped.
				if (chi != null && chi.classKey() != null) {
					className = chi.classKey();
					break;
				}
			}
		}

		return className;
	}

	public DataQualifier generate(String dmClasses, long[] solutionIds, DataStatus status, Dpc dpc, String comment)
			throws GaiaException {
		return generate(dmClasses, "", solutionIds, status, dpc, comment);
	}

	public DataQualifier generate(String dmClasses, String excludeClasses, long[] solutionIds, DataStatus status, Dpc dpc,
			String comment) throws GaiaException {
		return generate(getDmClasses(dmClasses, excludeClasses), solutionIds, status, dpc, comment);
	}

	private static ArrayList<Class<?>> getDmClasses(String dmClasses, String excludeClasses) throws GaiaException {
		ArrayList<Class<?>> dmTypes = getDmClasses(dmClasses);

		ArrayList<Class<?>> skipTypes = getDmClasses(excludeClasses);
		for (Class<?> c : skipTypes) {
			// Exclusion is applied after the include list has been resolved, so an excluded
			// interface is removed however it was matched.
			dmTypes.remove(c);
		}

		return dmTypes;
	}

	/**
	 * The separator is a comma if one appears anywhere, otherwise a space. Each token is resolved
	 * by ClassPath, and only interfaces are kept, each once.
	 */
	private static ArrayList<Class<?>> getDmClasses(String dmClasses) throws GaiaException {
		ArrayList<Class<?>> dmTypes = new ArrayList<Class<?>>();

		String sep;
		if (dmClasses.contains(",")) {
			sep = ",";
		} else {
			sep = " ";
		}
		for (String s : dmClasses.split(sep)) {
			try {
				List<Class<?>> classes = new ClassPath().getClasses(s.trim());
				for (Class<?> c : classes) {
					if (!dmTypes.contains(c) && c.isInterface()) {
						dmTypes.add(c);
					}
				}
			} catch (ClassNotFoundException e) {
				throw new GaiaException(e);
			}
		}
		return dmTypes;
	}

	public DataQualifier generate(List<Class<?>> dmClasses, long[] solutionIds, DataStatus status, Dpc dpc,
			String comment) {
		DataQualifier qualifier = new DataQualifierImpl();
		qualifier.setStatus(status);
		qualifier.setQualifiedData(new ArrayList<DataSet>());
		qualifier.setQualifierDpc(dpc);
		qualifier.setGenerationTimeMillis(System.currentTimeMillis());
		qualifier.setComment(comment);

		// Builds one DataSet per class and id pair, classes outer: 2 classes and 3 ids give 6
		// DataSets.
		for (Class<?> dm : dmClasses) {
			for (long sid : solutionIds) {
				DataSet ds = new DataSetImpl();
				ds.setMdbDataType(dm.getName());
				ds.setSolutionId(sid);
				qualifier.getQualifiedData().add(ds);
			}
		}

		return qualifier;

	}

	private void addOptions(ArgumentParserImpl parser) throws GaiaException {
		parser.addSwitch("help", Character.valueOf('h'), "help", "Print this message.");
		parser.addFlaggedOption("dataQualifierFile", ArgumentParser.ArgumentType.STRING, "DataQualifier_0001.gbin",
				Boolean.TRUE, Character.valueOf('d'), "dataQualifierFile",
				"Gbin file containing one or more DataQualifier objects to be applied");
		parser.addFlaggedOption("dmClasses", ArgumentParser.ArgumentType.STRING, "", Boolean.TRUE,
				Character.valueOf('a'), "dmClasses",
				"DM interfaces to be retracted, can be a comma separated list or a regexp like gaia.cu1.mdb.cu3.idt.*");
		parser.addFlaggedOption("excludeDmClasses", ArgumentParser.ArgumentType.STRING, "", Boolean.TRUE,
				Character.valueOf('e'), "excludeDmClasses",
				"DM interfaces to be excluded, can be a comma separated list or a regexp like gaia.cu1.mdb.cu3.idt.*");
		parser.addFlaggedOption("solutionIds", ArgumentParser.ArgumentType.STRING, "", Boolean.TRUE,
				Character.valueOf('i'), "solutionIds",
				"SolutionIds being retracted as an array, an ASCII file containing a list of solutionIds or ALL for all the solutionIds");
		parser.addFlaggedOption("status", ArgumentParser.ArgumentType.STRING, "RETRACTED", Boolean.TRUE,
				Character.valueOf('s'), "status", "The status one of: RETRACTED:SUPERSEEDED");
		parser.addFlaggedOption("dpc", ArgumentParser.ArgumentType.STRING, "DPCE", Boolean.TRUE, Character.valueOf('p'),
				"dpc", "The DPC one of: DPCB:DPCC:DPCE:DPCG:DPCI:DPCT");

		parser.addFlaggedOption("comment", ArgumentParser.ArgumentType.STRING, "RETRACTED", Boolean.TRUE,
				Character.valueOf('c'), "comment", "Comment on the retraction");

		// This is the only option not marked required, and its default is null; process uses it
		// only when it is set.
		parser.addFlaggedOption("ckeckDataRepository", ArgumentParser.ArgumentType.STRING, null, Boolean.FALSE,
				Character.valueOf('r'), "ckeckDataRepository",
				"Read the gbins in the given repository and generate consistent DataQualifies (only when there is data for them.)");

	}

}
