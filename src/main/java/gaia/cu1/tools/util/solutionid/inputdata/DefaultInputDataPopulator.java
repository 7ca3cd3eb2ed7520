package gaia.cu1.tools.util.solutionid.inputdata;

import gaia.cu1.mdb.cu1.solutionid.dm.Dpc;
import gaia.cu1.mdb.cu1.solutionid.dm.InputDataUsed;
import gaia.cu1.mdb.cu1.solutionid.dm.SolutionIdsPresentInStore;
import gaia.cu1.mdb.cu1.solutionid.dmimpl.InputDataUsedImpl;
import gaia.cu1.tools.dal.AbstractStore;
import gaia.cu1.tools.dal.DataModel;
import gaia.cu1.tools.dal.DataModelFactory;
import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.dal.Store;
import gaia.cu1.tools.dal.jdbc.JdbcStore;
import gaia.cu1.tools.dal.jdbc.JdbcUtils;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.time.TimeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the InputDataPopulator interface
 *
 */
public class DefaultInputDataPopulator implements InputDataPopulator {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultInputDataPopulator.class);
	
	/**
	 * Scan the whole input store for data that can be handled
	 */	
	public void updateInputData(DatabaseStore inputStore) throws GaiaException {
		// The input store also serves as the auxiliary store.
		updateInputData(inputStore,inputStore);
	}
	/**
	 * Retrieve the recorded input data
	 */	
	@Override
	public ArrayList<InputDataUsed> getInputDataForSolutionId(long solutionId, Store auxStore) throws GaiaException {
		// Callers must pass a DatabaseStore. Any other Store fails with ClassCastException.
		return getInputDataForSolutionId(solutionId, (DatabaseStore) auxStore);
	}
	
	/**
	 * Scan the whole input store for data that can be handled
	 */	
	@Override
	public void updateInputData(Store inputStore, Store auxStore) throws GaiaException {
		updateInputData((DatabaseStore) inputStore,(DatabaseStore) auxStore);		
	}

	/**
	 * Scan the whole input store for data that can be handled
	 */	
	@Override
	public void updateInputData(Store inputStore) throws GaiaException {
		updateInputData((DatabaseStore) inputStore);
	}
	
	/**
	 * Scan the whole input store for data that can be handled
	 */	
	@Override
	public void updateInputData(Store inputStore, Store auxStore,
			Class<?>[] inputDmClasses) throws GaiaException {
		updateInputData((DatabaseStore) inputStore,(DatabaseStore) auxStore,inputDmClasses);		
	}
	/**
	 * Scan the whole input store for data that can be handled
	 */	
	public void updateInputData(DatabaseStore inputStore,
			DatabaseStore auxStore) throws GaiaException {
		// The input store must be a JdbcStore, because table names are read from its JDBC
		// connection.
		ArrayList<String> tableList = JdbcUtils.getTableNames(((JdbcStore)inputStore).getConnection());
		ArrayList<Class<?>> dmClasses = new ArrayList<Class<?>>();		
		DataModel dataModel = DataModelFactory.instance().getDefaultDataModel();
		Class<?> dmClass = null;
		for (String table : tableList) {	
			try {
				// Table names are lowercased before mapping. A null result means no DM class maps
				// to that table, and an exception skips only that table.
				dmClass = dataModel.getClassFromTableName(table.toLowerCase());
				if (dmClass != null) {
					dmClasses.add(dmClass);
					if (logger.isDebugEnabled()) {
						logger.debug("Inspecting "
								+ dmClass.getName());
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Skipping table "
								+ table.toLowerCase());
					}					
				}			
			} catch (Exception e) {
				logger.warn("Failed to process table " + table);
			}
		}		
		Class<?>[] dmClassArr = new Class<?>[dmClasses.size()];
		dmClasses.toArray(dmClassArr);
		updateInputData(inputStore, auxStore, dmClassArr);
	}

	/**
	 * Update list of input data used by an ingestor by scanning its input store
	 * 
	 * @param inputStore the store containing the data used by the ingestor
	 * @param auxStore store where this information is stored
	 * @param inputDmClasses classes used as input
	 * @throws GaiaException
	 */
	public void updateInputData(DatabaseStore inputStore,
			DatabaseStore auxStore, ArrayList<Class<?>> inputDmClasses)
			throws GaiaException {
		Class<?>[] inputDClassesArr = new Class<?>[inputDmClasses.size()];
		inputDmClasses.toArray(inputDClassesArr);
		updateInputData(inputStore, auxStore, inputDClassesArr);
	}
	
	/**
	 * Update list of input data used by an ingestor by scanning its input store
	 * 
	 * @param inputStore the store containing the data used by the ingestor.
	 * @param auxStore store where this information is stored
	 * @param inputDmClasses classes used as input
	 * @throws GaiaException
	 */

	public void updateInputData(DatabaseStore inputStore,
			DatabaseStore auxStore, Class<?>[] inputDmClasses)
			throws GaiaException {
		// Only the first SolutionIdsPresentInStore record in the whole key range is used. When
		// there is none, a new one is built with an empty map and solution ID 0.
		ObjectFactory<SolutionIdsPresentInStore> currSolFact = new ObjectFactory<SolutionIdsPresentInStore>(
				SolutionIdsPresentInStore.class);
		auxStore.createTableIfMissing(SolutionIdsPresentInStore.class);
		SolutionIdsPresentInStore[] solutionIdsPresentInStore = currSolFact
				.lookupRange(auxStore, Long.MIN_VALUE, Long.MAX_VALUE);
		SolutionIdsPresentInStore currSolId;
		if (solutionIdsPresentInStore.length == 0) {
			currSolId = currSolFact.getObject();
			currSolId.setCurrentSolutions(new HashMap<Class, ArrayList<Long>>());
			currSolId.setSolutionId(0L);
		} else {
			currSolId = solutionIdsPresentInStore[0];
		}

		// A failing class is skipped, logged only at debug level, and the remaining classes are
		// still scanned.
		for (Class<?> dmClass : inputDmClasses) {
			try {
				updateInputData(currSolId, inputStore, dmClass);
			}
			catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error extracting solutionIds for class {} {}",
											dmClass.getName(), e.getMessage());
				}
			}
		}
		// A new record is stored and an existing one is updated. Only the update path commits
		// here.
		if (solutionIdsPresentInStore.length == 0) {
			auxStore.storeObject(currSolId);
		} else {
			auxStore.updateObject(currSolId);
			auxStore.commit();
		}
	}
	
	/**
	 * Update list of input data used by an ingestor by scanning its input store
	 * 
	 * @param solIdsInStore objects holding the latest recorded solution IDs
	 * @param inputStore the store containing the data to investigate.
	 * @param dmClass class whose table is checked in the data-store
	 * @throws GaiaDataAccessException
	 */

	private void updateInputData(SolutionIdsPresentInStore solIdsInStore,
			DatabaseStore inputStore, Class<?> dmClass)
			throws GaiaDataAccessException {

		String tableName = AbstractStore.getMappedTable(dmClass);
		
		logger.debug("Inspecting "+dmClass.getName());
		// The mapped table must have a solutionId column. DISTINCT keeps the first list for a
		// class free of duplicates.
		String sqlQuery = "select distinct solutionId as solid from " + tableName;
		GaiaTable tab = inputStore.executeQueryGT(sqlQuery);
		ArrayList<Long> currentSolutionIds = new ArrayList<Long>();

		while (tab.next()){ 
			currentSolutionIds.add(tab.getLong("solid"));
		}
		// The first scan of a class stores the list as is. Later scans merge into the existing
		// list, e.g. a stored [3, 5] plus a scan of [5, 7] gives [3, 5, 7].
		if (solIdsInStore.getCurrentSolutions().get(dmClass) == null) {
			//if nothing recorded for this class, store it
		    solIdsInStore.getCurrentSolutions().put(dmClass,
					currentSolutionIds);		
		} else {
			/* otherwise only add solution Ids that have not been recorded
			 * yet, which avoids storing duplicates.
			 */
			for (Long solId : currentSolutionIds) {
				if (!solIdsInStore.getCurrentSolutions().get(dmClass)
						.contains(solId)) {
					solIdsInStore.getCurrentSolutions().get(dmClass).add(solId);
				}
			}
		}
	}

	/**
	 * Lists all input data recorded in the auxiliary store
	 * 
	 * @param solutionId not used for the search
	 * @throws GaiaException
	 */
	public ArrayList<InputDataUsed> getInputDataForSolutionId(
			long solutionId, DatabaseStore auxStore) throws GaiaException {
		ObjectFactory<SolutionIdsPresentInStore> currSolFact = new ObjectFactory<SolutionIdsPresentInStore>(
				SolutionIdsPresentInStore.class);
		auxStore.createTableIfMissing(SolutionIdsPresentInStore.class);
		SolutionIdsPresentInStore[] solutionIdsPresentInStore = currSolFact
				.lookupRange(auxStore, Long.MIN_VALUE, Long.MAX_VALUE);
		ArrayList<InputDataUsed> inputData = new ArrayList<InputDataUsed>();
		// Every class in every stored record is listed, regardless of the solutionId argument.
		for (SolutionIdsPresentInStore solIdInStore : solutionIdsPresentInStore) {
			for (Class<? extends GaiaRoot> dmClass : solIdInStore
					.getCurrentSolutions().keySet()) {
				Map<Class, ArrayList<Long>> solIdMap = solIdInStore
						.getCurrentSolutions();
				ArrayList<Long> solIds = solIdMap.get(dmClass);
				for (long solId : solIds) {
					InputDataUsed d = new InputDataUsedImpl();
					d.setInputDmType(dmClass.getName());
					d.setInputSolutionId(solId);
					// The generation time is taken when this list is built, not when the IDs were
					// recorded, so it can differ slightly between items.
					d.setGenerationTime(TimeFactory.newEarthTime("now")
							.getElapsedNanoSecs());
					inputData.add(d);
				}
			}
		}
		return inputData;
	}

	/**
	 * Update list of input data used by an ingestor by giving small solution
	 * ids for data structures
	 * 
	 * @param outDmClass Output data class of the ingestor making the call
	 * @param solutionId Solution id of the data to be stored
	 * @param newInputDmClasses input data classes
	 * @param newInputSolutionIds input solution ids
	 * @param dpc dpc running the ingestor
	 * @throws GaiaException
	 */
	public void updateInputData(DatabaseStore auxStore,
			Class<? extends GaiaRoot> outDmClass, long solutionId,
			Class<? extends GaiaRoot>[] newInputDmClasses, long[] newInputSolutionIds,
			Dpc dpc) throws GaiaException {

		// One object is reused; its type and input solution ID are overwritten before each
		// addObject call.
		auxStore.createTableIfMissing(InputDataUsed.class);
		ObjectFactory<InputDataUsed> sf = new ObjectFactory<InputDataUsed>(
				InputDataUsed.class);
		InputDataUsed inputData = sf.getObject();
		inputData.setSolutionId(solutionId);
		inputData.setGenerationTime(TimeFactory.newEarthTime("now")
				.getElapsedNanoSecs());
		inputData.setSolutionId(solutionId);
		// Both arrays are indexed together. A shorter newInputSolutionIds throws
		// ArrayIndexOutOfBoundsException, and extra entries in it are ignored.
		for (int i = 0; i < newInputDmClasses.length; i++) {
			inputData.setInputDmType(newInputDmClasses[i].getName());
			inputData.setInputSolutionId(newInputSolutionIds[i]);
			auxStore.addObject(inputData);
		}
		// All rows are committed together once the loop completes.
		auxStore.commit();
	}

}
