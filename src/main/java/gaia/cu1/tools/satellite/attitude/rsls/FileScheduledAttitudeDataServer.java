/*
 * Builds a time-ordered schedule of attitude servers from a configuration file named by a
 * property, each line giving an activation time and an RSLS XML file. Each XML file becomes its
 * own scheduled server, stored in a map keyed by activation time and sorted newest first. An
 * attitude request goes to the latest server whose activation time is strictly earlier than the
 * requested time. The map is filled by initialization, which a request triggers lazily if it has
 * not yet run.
 */
package gaia.cu1.tools.satellite.attitude.rsls;

import gaia.cu1.gaiatools.scanlaw.dm.RSLSParameterization;
import gaia.cu1.gaiatools.scanlaw.dm.ScanLawModel;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.attitude.Attitude;
import gaia.cu1.tools.satellite.attitude.AttitudeDataServer;
import gaia.cu1.tools.satellite.attitude.rsls.utils.RslsXmlIOHandler;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.PhysicalTime;
import gaia.cu1.tools.time.TimeFactory;
import gaia.cu1.tools.time.trafos.AdditionalTimeTransformations;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attitude data server reading the configuration from a file.
 * Configuration file is in CSV format with lines containing exactly two items:
 * time of activation and path to RSLS xml file.
 * The activation time is either in TCB or in UTC (if a suffix Z is present).
 * 
 */
public class FileScheduledAttitudeDataServer extends ScheduledAttitudeDataServer {

	/**
	 * Property for the name of the file with a list of parameterization files.
	 */
	public static final String CONFIG_PROP = AttitudeDataServer.class.getName() + ".location";

	/** Logging */
	private static final Logger logger = LoggerFactory.getLogger(FileScheduledAttitudeDataServer.class);

	/**
	 * The servers with the activation time as key
	 */
	private Map<GaiaTime, AttitudeDataServer<Attitude>> servers = new TreeMap<>(Collections.reverseOrder());


	/**
	 * The file is read on every call; the initialized flag only changes the log message. Missing
	 * files become configuration errors, read failures become failures, and parse or build errors
	 * become configuration errors.
	 */
	@Override
	synchronized public void initialize() throws GaiaConfigurationException {
		if (this.isInitialized()) {
			logger.debug("Already initialized");
		} else {
			logger.info("Initializing server");
		}
		String fileName = GaiaProperties.INSTANCE.getProperty(CONFIG_PROP);
		try {
			// Do the initialization of the delegates
			logger.warn("Reading config file: {}", fileName);
			initializeFromFile(new File(fileName));
		} catch (FileNotFoundException e) {
			throw new GaiaConfigurationException("Configuration file not found: " + fileName, e);
		} catch (IOException e) {
			throw new GaiaFailure("Failed to read file: " + fileName, e);
		} catch (GaiaException e) {
			throw new GaiaConfigurationException("Failed to initialize servers from configuration file", e);
		}
		setInitialized(true);
	}

	private void initializeFromFile(File f) throws IOException, GaiaException {
		// The canonical file gives a real parent directory, so relative XML paths resolve
		// correctly.
		try (BufferedReader reader = new BufferedReader(new FileReader(f.getCanonicalFile()))) {
			String line = reader.readLine();
			while (line != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					logger.info("Config: {}", line);
				}
				// Skip empty lines and comment lines
				if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("//")) {
					// Each line needs at least two comma-separated fields; any fields after the
					// second are ignored.
					String[] parts = line.split(",");
					String dateStr = parts[0].trim();
					String xmlFileName = parts[1].trim();
					GaiaTime time ;
					// Everything from the first Z onward is dropped, and the rest is read as UTC
					// and converted to TCB. For example, "2014-07-25T10:30:00Z" is converted from
					// "2014-07-25T10:30:00".
					if (dateStr.contains("Z")) {
						time = utcToTcb(dateStr.substring(0, dateStr.indexOf('Z')));
					} else {
						time = TimeFactory.newGaiaTime(dateStr);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Time read {} -> used: {}", dateStr, time.asIsoDate());
					}
					File xmlFile = new File(xmlFileName);
					// A relative XML path is resolved against the configuration file's directory,
					// not the working directory.
					if (xmlFile.isAbsolute() == false) {
						xmlFile = new File (f.getParentFile(), xmlFileName);
					}
					if (xmlFile.exists() == false) {
						throw new FileNotFoundException("XML file for attitude data server does not exist: " + xmlFile.getAbsolutePath());
					}
					AttitudeDataServer<Attitude> server = buildServerFromXml(xmlFile);
					// A repeated activation time replaces the server stored earlier under that
					// time.
					servers.put(time, server);
				}
				line = reader.readLine();
			}
		}
	}

	/**
	 * Parses the string as a GaiaTime, treats its elapsed nanoseconds as UTC, converts them to TCB
	 * at Gaia relative to the reference epoch, and wraps the result again.
	 */
	public GaiaTime utcToTcb(String utcString) throws GaiaInvalidDataException {
		GaiaTime g = TimeFactory.newGaiaTime(utcString.replace("Z", ""));
		long nsUTC = g.getElapsedNanoSecs();
		long nsTCB = AdditionalTimeTransformations.UTC2TCBAtGaia(nsUTC, PhysicalTime.JD_REF_EPOCH);
		return TimeFactory.newGaiaTimeFromNsTcb(nsTCB);
	}

	/**
	 * Each model of the parameterization becomes a segment of a nested scheduled server.
	 */
	public AttitudeDataServer<Attitude> buildServerFromXml(File xmlFile) throws GaiaException {
		RslsXmlIOHandler handler = new RslsXmlIOHandler(xmlFile.getAbsolutePath());
		RSLSParameterization rsls = handler.build();
		List<ScanLawModel> models = Arrays.asList(rsls.getModels());
		ScheduledAttitudeDataServer server = new ScheduledAttitudeDataServer();
		server.addSegments(models);
		return server;
	}

	@Override
	public Attitude getAttitudeNative(long t, short gate) throws GaiaException {
		if (!this.isInitialized()) {
			initialize();
		}
		GaiaTime time = TimeFactory.newGaiaTime(t);
		Iterator<Map.Entry<GaiaTime, AttitudeDataServer<Attitude>>> iter = servers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<GaiaTime, AttitudeDataServer<Attitude>> entry = iter.next();
			// Keys run newest first, so the first match is the latest activation before t. For
			// activation times T1 < T2 and T1 < t < T2, T2 fails and T1's server answers. Because
			// the comparison is strict, a request exactly at T2 still uses T1.
			if (entry.getKey().isEarlierThan(time)) {
				AttitudeDataServer<Attitude> server = entry.getValue();
				return server.getAttitude(t, gate);
			}
		}
		// Reached when no servers are configured or every activation time is at or after t.
		throw new GaiaConfigurationException("Empty configuration -- no attitude data servers configured");
	}

	@Override
	public int numberOfSegments() {
		return servers.size();
	}

	@Override
	public GaiaTime startTimeOfSegment(int i) {
		// Index 0 is the latest activation time; an index outside the map's size throws.
		GaiaTime[] keyArr = servers.keySet().toArray(new GaiaTime[0]);
		return keyArr[i];
	}
}
