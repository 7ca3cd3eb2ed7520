package gaia.cu1.tools.util.solutionid.qualify;

import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.ArgumentParser;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The run-properties option of a command: an optional properties file whose entries are set in
 * {@link GaiaProperties} for the run.
 */
public final class CommandLineProperties {

	/** The id of the option */
	public static final String RUN_PROPERTIES = "runProperties";

	private CommandLineProperties() {
	}

	/**
	 * Declares the option -f / --runProperties.
	 * @param parser the command's parser
	 * @throws GaiaException if the parser refuses the option
	 */
	public static void addOption(ArgumentParser parser) throws GaiaException {
		parser.addFlaggedOption(RUN_PROPERTIES, ArgumentParser.ArgumentType.STRING, null, false, 'f',
				RUN_PROPERTIES, "Properties file of this run, set in the Gaia properties");
	}

	/**
	 * Sets the entries of the run-properties file, when one was given, in GaiaProperties.
	 * @param parser the parser, after parsing
	 * @throws GaiaConfigurationException if the file cannot be read
	 */
	public static void processRunPropertiesArgument(ArgumentParser parser) throws GaiaConfigurationException {
		String fileName = parser.getString(RUN_PROPERTIES);
		if (fileName == null) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			throw new GaiaConfigurationException("Cannot read the run properties file " + fileName, e);
		}
		for (String key : props.stringPropertyNames()) {
			GaiaProperties.INSTANCE.setProperty(key, props.getProperty(key));
		}
	}
}
