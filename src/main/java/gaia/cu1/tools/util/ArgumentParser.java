package gaia.cu1.tools.util;

import gaia.cu1.tools.exception.GaiaException;

import java.util.Iterator;

/**
 * A command-line parser: switches and flagged options are declared by id, the arguments are
 * parsed, and the values are then read back by id.
 */
public interface ArgumentParser {

	/**
	 * The types an option's value can take.
	 */
	public enum ArgumentType {
		STRING, INT, BOOL
	}

	/**
	 * Declares a switch: true when its flag is given, false otherwise.
	 * @param id the id the value is read by
	 * @param shortFlag the flag after "-"
	 * @param longFlag the flag after "--"
	 * @param help the help text
	 * @throws GaiaException when the parser refuses the declaration (an id or flag used twice)
	 */
	void addSwitch(String id, char shortFlag, String longFlag, String help) throws GaiaException;

	/**
	 * Declares an option that takes a value after its flag.
	 * @param id the id the value is read by
	 * @param type the type of the value
	 * @param defaultValue the value when the option is not given; null for none
	 * @param required whether the option must have a value (a default counts)
	 * @param shortFlag the flag after "-"
	 * @param longFlag the flag after "--"
	 * @param help the help text
	 * @throws GaiaException when the parser refuses the declaration
	 */
	void addFlaggedOption(String id, ArgumentType type, String defaultValue, boolean required, char shortFlag,
			String longFlag, String help) throws GaiaException;

	/**
	 * Declares an option whose value is a list of elements separated by the delimiter; the first
	 * element is the one read by the getters.
	 * @param allowMultiple whether the flag may be given more than once
	 * @param delimiter the separator of the list elements
	 * @see #addFlaggedOption(String, ArgumentType, String, boolean, char, String, String)
	 */
	void addFlaggedOption(String id, ArgumentType type, String defaultValue, boolean required, boolean allowMultiple,
			char delimiter, char shortFlag, String longFlag, String help) throws GaiaException;

	/**
	 * Parses the arguments against the declared switches and options.
	 * @return true when they parsed without error; otherwise see {@link #getErrorMessageIterator()}
	 */
	boolean parse(String[] args);

	/**
	 * @return the value of a switch or BOOL option; false when it has none
	 */
	boolean getBoolean(String id);

	/**
	 * @return the value of an option; null when it has none
	 */
	String getString(String id);

	/**
	 * @return the value of an INT option
	 */
	int getInt(String id);

	/**
	 * @param mainClass the class whose main reads these arguments
	 * @return the usage line and the help text of every switch and option
	 */
	String getHelpString(Class<?> mainClass);

	/**
	 * @return the messages of the errors of the last parse
	 */
	Iterator<?> getErrorMessageIterator();
}
