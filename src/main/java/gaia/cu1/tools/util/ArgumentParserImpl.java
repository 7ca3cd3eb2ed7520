/*
 * Wraps one JSAP instance. Each declaration passes through register, which turns a refused JSAP
 * declaration into a GaiaException. parse keeps the JSAPResult, and every getter and the error
 * iterator read it, so those calls need parse to have run first. Each later parse replaces the
 * earlier result.
 */
package gaia.cu1.tools.util;

import gaia.cu1.tools.exception.GaiaException;

import java.util.Iterator;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.StringParser;
import com.martiansoftware.jsap.Switch;

/**
 * The {@link ArgumentParser} built on JSAP. Subclasses may declare their options in their
 * constructor.
 */
public class ArgumentParserImpl implements ArgumentParser {

	/**
	 * Holds every declared switch and option; getHelpString reads its usage and help text.
	 */
	private final JSAP jsap = new JSAP();

	/**
	 * Set by parse only; it stays null until the first parse.
	 */
	private JSAPResult result;

	public ArgumentParserImpl() {
	}

	@Override
	public void addSwitch(String id, char shortFlag, String longFlag, String help) throws GaiaException {
		register(new Switch(id, shortFlag, longFlag, help));
	}

	@Override
	public void addFlaggedOption(String id, ArgumentType type, String defaultValue, boolean required, char shortFlag,
			String longFlag, String help) throws GaiaException {
		register(new FlaggedOption(id, stringParser(type), defaultValue, required, shortFlag, longFlag, help));
	}

	@Override
	public void addFlaggedOption(String id, ArgumentType type, String defaultValue, boolean required,
			boolean allowMultiple, char delimiter, char shortFlag, String longFlag, String help)
			throws GaiaException {
		FlaggedOption option = new FlaggedOption(id, stringParser(type), defaultValue, required, shortFlag,
				longFlag, help);
		option.setAllowMultipleDeclarations(allowMultiple);
		// List mode makes JSAP split the value at the delimiter, so the single-value getters read
		// the first element.
		option.setList(true);
		option.setListSeparator(delimiter);
		register(option);
	}

	@Override
	public boolean parse(String[] args) {
		result = jsap.parse(args);
		return result.success();
	}

	@Override
	public boolean getBoolean(String id) {
		// The fallback false covers a switch that was not given and an option that has no value.
		return result.getBoolean(id, false);
	}

	@Override
	public String getString(String id) {
		// JSAP splits an empty list value (such as a default of "") into no elements at all.
		return result.contains(id) ? result.getString(id, "") : null;
	}

	@Override
	public int getInt(String id) {
		// Unlike getBoolean and getString, this passes no fallback value to JSAP.
		return result.getInt(id);
	}

	@Override
	public String getHelpString(Class<?> mainClass) {
		return "Usage: java " + mainClass.getName() + " " + jsap.getUsage() + "\n\n" + jsap.getHelp();
	}

	@Override
	public Iterator<?> getErrorMessageIterator() {
		return result.getErrorMessageIterator();
	}

	private void register(Parameter parameter) throws GaiaException {
		try {
			jsap.registerParameter(parameter);
		} catch (JSAPException e) {
			// The JSAPException is kept as the cause, so the parameter id and JSAP's reason both
			// reach the caller.
			throw new GaiaException("Cannot declare the argument " + parameter.getID(), e);
		}
	}

	/**
	 * Maps INT and BOOL to JSAP's converters; STRING and every other type fall to the plain string
	 * parser.
	 */
	private static StringParser stringParser(ArgumentType type) {
		switch (type) {
		case INT:
			return JSAP.INTEGER_PARSER;
		case BOOL:
			return JSAP.BOOLEAN_PARSER;
		default:
			return JSAP.STRING_PARSER;
		}
	}
}
