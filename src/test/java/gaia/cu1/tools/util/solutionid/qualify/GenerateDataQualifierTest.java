/*
 * Drives GenerateDataQualifier end to end: each test builds arguments, runs process on a worker
 * thread through run(), reads back the single DataQualifier written to out/dq.gbin and compares
 * its data sets as sorted "SimpleName/solutionId" strings. Repositories come from repo(), which
 * writes gbin files of DataQualifiers with chosen solution ids into a sub folder, so the command
 * must search below the folder it is given. Failing runs must raise an exception and leave no
 * output file.
 */
package gaia.cu1.tools.util.solutionid.qualify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gaia.cu1.mdb.cu1.solutionid.dm.DataQualifier;
import gaia.cu1.mdb.cu1.solutionid.dm.DataSet;
import gaia.cu1.mdb.cu1.solutionid.dm.DataStatus;
import gaia.cu1.mdb.cu1.solutionid.dm.Dpc;
import gaia.cu1.mdb.cu1.solutionid.dmimpl.DataQualifierImpl;
import gaia.cu1.tools.dal.dmimpl.SampleImpl;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.GaiaProperties;
import gaia.cu1.tools.util.solutionid.SolutionIdFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateDataQualifierTest {

	/**
	 * A package wildcard; the expected lists show it yields the DataQualifier and DataSet classes.
	 */
	private static final String DM = "gaia.cu1.mdb.cu1.solutionid.dm.*";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out() {
		return new File(tmp.getRoot(), "out/dq.gbin");
	}

	/**
	 * Runs the command in its own thread, waking its ten-second poll whenever it sleeps, and reads
	 * back the one qualifier written.
	 */
	private DataQualifier run(GenerateDataQualifier command, String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// The output path is always added here, so tests never pass -d themselves.
		all.addAll(Arrays.asList("-d", out().getPath()));
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// process may throw checked exceptions, which a Runnable cannot, so the lambda parks them
		// for the test thread to rethrow.
		Thread t = new Thread(() -> {
			try {
				command.process(all.toArray(new String[0]));
			} catch (Exception e) {
				failure.set(e);
			}
		});
		t.start();
		while (t.isAlive()) {
			// A thread in TIMED_WAITING is in a timed sleep or wait; the interrupt cuts it short,
			// and the 20 ms join lets it move on before the next check.
			if (t.getState() == Thread.State.TIMED_WAITING) {
				t.interrupt();
			}
			t.join(20);
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		GbinReader<DataQualifier> reader = GbinFactory.getGbinReader(out());
		DataQualifier dq = reader.next();
		assertFalse(reader.hasNext());
		reader.close();
		return dq;
	}

	/** @return the qualifier's data sets as sorted "SimpleName/solutionId" */
	private static List<String> dataSets(DataQualifier dq) {
		List<String> names = new ArrayList<String>();
		for (DataSet ds : dq.getQualifiedData()) {
			// The greedy pattern removes everything up to the last dot, leaving the simple class
			// name.
			names.add(ds.getMdbDataType().replaceAll(".*\\.", "") + "/" + ds.getSolutionId());
		}
		Collections.sort(names);
		return names;
	}

	/** Writes one gbin file of DataQualifiers per array, with those solution ids, under repo/sub. */
	private File repo(long[]... files) throws Exception {
		File repo = tmp.newFolder("repo");
		for (long[] sids : files) {
			List<GaiaRoot> data = new ArrayList<GaiaRoot>();
			for (long sid : sids) {
				DataQualifier dq = new DataQualifierImpl();
				dq.setSolutionId(sid);
				data.add(dq);
			}
			// Each file is named after its array's first id, so arrays in one call must start with
			// different ids; newFolder also allows only one repo() call per test.
			GbinFactory.getGbinWriter().writeToFile(new File(repo, "sub/dq" + sids[0] + ".gbin"), data, false);
		}
		return repo;
	}

	@Test
	public void writesOneDataSetPerClassAndId() throws Exception {
		long before = System.currentTimeMillis();
		DataQualifier dq = run(new GenerateDataQualifier(new SolutionIdFactory() {
			@Override
			public long getNextSolutionId() {
				// A fixed id lets the test check the qualifier's own solution id.
				return 42;
			}
		}), "-a", DM, "-i", "5,6", "-s", "SUPERSEEDED", "-p", "DPCG", "-c", "bad run");

		assertEquals(DataStatus.SUPERSEEDED, dq.getStatus());
		assertEquals(Dpc.DPCG, dq.getQualifierDpc());
		assertEquals("bad run", dq.getComment());
		assertEquals(42, dq.getSolutionId());
		assertTrue(dq.getGenerationTimeMillis() >= before && dq.getGenerationTimeMillis() <= System.currentTimeMillis());
		// Two classes times two ids give four data sets; with no repository none is dropped.
		assertEquals(Arrays.asList("DataQualifier/5", "DataQualifier/6", "DataSet/5", "DataSet/6"), dataSets(dq));
	}

	@Test
	public void aRepositoryKeepsOnlyTheDataSetsWithData() throws Exception {
		File repo = repo(new long[] {5, 7});
		// Ids may be separated by a space. Only id 5 of the requested 5 and 6 has data, and only
		// DataQualifier has files, so one data set remains.
		DataQualifier dq = run(new GenerateDataQualifier(), "-a", DM, "-i", "5 6", "-r", repo.getPath());
		assertEquals(Arrays.asList("DataQualifier/5"), dataSets(dq));
		// The default factory's id must be at least the current time in milliseconds less one
		// minute.
		assertTrue(dq.getSolutionId() >= System.currentTimeMillis() - 60000);
	}

	@Test
	public void allTakesTheIdsOfTheRepositoryFromClassesWithTheirOwnSolutionId() throws Exception {
		File repo = repo(new long[] {5, 7}, new long[] {7, 8});
		SampleImpl sample = new SampleImpl();
		sample.setSolutionId(9);
		// Sample's getSolutionId is GaiaRoot's only, so its file gives no id and keeps no data set
		GbinFactory.getGbinWriter().writeToFile(new File(repo, "sample.gbin"), Arrays.asList((GaiaRoot) sample),
				false);

		// ALL gathers ids from the repository files of the classes given, comma-separated.
		DataQualifier dq = run(new GenerateDataQualifier(), "-a",
				DataQualifier.class.getName() + ",gaia.cu1.tools.dal.dm.Sample", "-i", "ALL", "-r", repo.getPath());
		// Ids 5, 7 and 7, 8 merge into 5, 7, 8, with 7 once.
		assertEquals(Arrays.asList("DataQualifier/5", "DataQualifier/7", "DataQualifier/8"), dataSets(dq));
	}

	@Test
	public void idsFromAFileExcludedClassesAndRunProperties() throws Exception {
		File ids = tmp.newFile("ids.txt");
		Files.write(ids.toPath(), Arrays.asList("5", "9"));
		File props = tmp.newFile("run.properties");
		Files.write(props.toPath(), Arrays.asList("gaia.test.runProperty=set"));

		// The id file holds one id per line; -e drops DataSet, and -f loads properties into the
		// shared GaiaProperties instance, checked after the run.
		DataQualifier dq = run(new GenerateDataQualifier(), "-a", DM, "-e", DataSet.class.getName(), "-i",
				ids.getPath(), "-f", props.getPath());
		assertEquals(Arrays.asList("DataQualifier/5", "DataQualifier/9"), dataSets(dq));
		assertEquals("set", GaiaProperties.INSTANCE.getProperty("gaia.test.runProperty"));
	}

	/**
	 * The timeout turns a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void aCorruptRepositoryFileFailsTheRunInsteadOfHanging() throws Exception {
		File repo = repo(new long[] {5});
		// One chunk of one DataQualifier whose byte length is negative
		try (DataOutputStream corrupt = new DataOutputStream(new FileOutputStream(new File(repo, "corrupt.gbin")))) {
			corrupt.writeUTF("GBIN 1");
			corrupt.writeUTF(DataQualifierImpl.class.getName());
			corrupt.writeInt(1);
			corrupt.writeInt(-1);
		}
		try {
			run(new GenerateDataQualifier(), "-a", DM, "-i", "5", "-r", repo.getPath());
			fail();
		} catch (GaiaException expected) {
		}
		assertFalse(out().exists());
	}

	@Test
	public void unknownStatusAndMissingRepositoryFailWithoutWriting() throws Exception {
		try {
			run(new GenerateDataQualifier(), "-a", DM, "-i", "5", "-s", "WITHDRAWN");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A repository folder that does not exist, and ALL with no repository at all, must both
		// fail.
		String[][] noRepository = {{"-i", "5", "-r", new File(tmp.getRoot(), "none").getPath()}, {"-i", "ALL"}};
		for (String[] args : noRepository) {
			List<String> all = new ArrayList<String>(Arrays.asList("-a", DM));
			all.addAll(Arrays.asList(args));
			try {
				run(new GenerateDataQualifier(), all.toArray(new String[0]));
				fail();
			} catch (GaiaException expected) {
			}
		}
		assertFalse(out().exists());
	}
}
