/*
 * Writes data-model objects to gbin files and reads them back. It checks that writes of false
 * replace the file while a write of true appends, that each run of consecutive objects of one
 * class is recorded as one chunk, and that objects come back in write order with their own class.
 * Reading past the end, closing twice, and opening files that are missing or not gbin are also
 * checked.
 */
package gaia.cu1.tools.dal.gbin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import gaia.cu1.tools.dal.dmimpl.SampleImpl;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GbinTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A data-model object of another class than SampleImpl */
	static class OtherImpl extends SampleImpl {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Numbers the solution ids 1, 2 and so on in argument order, so that the objects read back can
	 * be traced to their write.
	 */
	private static List<GaiaRoot> objects(SampleImpl... objects) {
		long sid = 0;
		for (SampleImpl o : objects) {
			o.setSolutionId(++sid);
		}
		return new ArrayList<GaiaRoot>(Arrays.asList(objects));
	}

	@Test
	public void eachRunOfOneClassIsAChunkAndAppendAddsChunks() throws Exception {
		// The directory "new" does not yet exist under the temporary root, so the first write has
		// to create it.
		File file = new File(tmp.getRoot(), "new/data.gbin");
		GbinWriter writer = GbinFactory.getGbinWriter();
		writer.writeToFile(file, objects(new SampleImpl()), false);
		// The first write's single object does not appear in the chunks, so this write replaced
		// it.
		writer.writeToFile(file, objects(new SampleImpl(), new SampleImpl(), new OtherImpl()), false);
		writer.writeToFile(file, objects(new SampleImpl()), true);

		GbinReader<SampleImpl> reader = GbinFactory.getGbinReader(file);
		List<GbinMetaData.ChunkMetaData> chunks = reader.getGbinMetaData().getChunkList();
		// The two SampleImpl objects form one chunk, the OtherImpl forms its own, and the appended
		// object forms a third chunk.
		assertEquals(Arrays.asList(new GbinMetaData.ChunkMetaData(SampleImpl.class.getName(), 2),
				new GbinMetaData.ChunkMetaData(OtherImpl.class.getName(), 1),
				new GbinMetaData.ChunkMetaData(SampleImpl.class.getName(), 1)), chunks);
		long[] sids = new long[4];
		Class<?>[] classes = new Class<?>[4];
		for (int i = 0; i < 4; i++) {
			SampleImpl o = reader.next();
			sids[i] = o.getSolutionId();
			classes[i] = o.getClass();
		}
		// Ids 1 to 3 come from the second write and the final 1 comes from the appended write.
		assertEquals("[1, 2, 3, 1]", Arrays.toString(sids));
		assertEquals(OtherImpl.class, classes[2]);
		assertFalse(reader.hasNext());
		try {
			reader.next();
			fail();
		} catch (GaiaDataAccessException expected) {
		}
		// A second close is accepted, and hasNext stays false after closing.
		reader.close();
		reader.close();
		assertFalse(reader.hasNext());
	}

	@Test
	public void missingFilesAndOtherFilesAreNoGbin() throws Exception {
		// The text file has the gbin extension but not the gbin content, and the second file does
		// not exist at all. Opening either is expected to fail.
		File text = tmp.newFile("text.gbin");
		Files.write(text.toPath(), Arrays.asList("not a gbin"));
		for (File file : new File[] {text, new File(tmp.getRoot(), "none.gbin")}) {
			try {
				GbinFactory.getGbinReader(file);
				fail();
			} catch (GaiaDataAccessException expected) {
			}
		}
	}
}
