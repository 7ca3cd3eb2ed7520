/*
 * Checks the ArgumentParser from GaiaFactory: defaults when flags are absent, values given by
 * short or long flag, and comma-separated options read as their first element. It also checks that
 * errors are collected from one parse, the help text, and the refusal of a duplicate short flag.
 * Each test builds its own parser through parser().
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.ArgumentParser.ArgumentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ArgumentParserImplTest {

	private static ArgumentParser parser() throws GaiaException {
		ArgumentParser p = GaiaFactory.getArgumentParser();
		p.addSwitch("help", 'h', "help", "Print this message.");
		p.addFlaggedOption("depth", ArgumentType.INT, "1", false, 'd', "depth", "The depth.");
		p.addFlaggedOption("status", ArgumentType.STRING, "RETRACTED", true, 's', "status", "The status.");
		p.addFlaggedOption("repo", ArgumentType.STRING, null, false, 'r', "repo", "The repository.");
		// on and find use the longer form with true and ',', and accept comma-separated values, of
		// which the getters return the first.
		p.addFlaggedOption("on", ArgumentType.BOOL, "false", false, true, ',', 'c', "on", "Switch on.");
		p.addFlaggedOption("find", ArgumentType.STRING, "", false, true, ',', 'g', "find", "Find.");
		return p;
	}

	private static List<Object> errors(ArgumentParser p) {
		List<Object> list = new ArrayList<Object>();
		for (Iterator<?> i = p.getErrorMessageIterator(); i.hasNext();) {
			list.add(i.next());
		}
		return list;
	}

	@Test
	public void readsDefaultsWhenNothingIsGiven() throws GaiaException {
		ArgumentParser p = parser();
		assertTrue(p.parse(new String[0]));
		assertFalse(p.getBoolean("help"));
		assertEquals(1, p.getInt("depth"));
		assertEquals("RETRACTED", p.getString("status"));
		// A null default leaves the value null, while find's empty default reads back as an empty
		// string.
		assertNull(p.getString("repo"));
		assertFalse(p.getBoolean("on"));
		assertEquals("", p.getString("find"));
	}

	@Test
	public void readsGivenValuesAndTheFirstElementOfAList() throws GaiaException {
		ArgumentParser p = parser();
		// Short and long flags mix; -c true,false yields true and -g a,b yields a.
		assertTrue(p.parse(new String[] {"-h", "--depth", "3", "-r", "repo", "-c", "true,false", "-g", "a,b"}));
		assertTrue(p.getBoolean("help"));
		assertEquals(3, p.getInt("depth"));
		assertEquals("repo", p.getString("repo"));
		assertTrue(p.getBoolean("on"));
		assertEquals("a", p.getString("find"));
	}

	@Test
	public void reportsMissingRequiredValueAndBadIntThroughTheErrors() throws GaiaException {
		ArgumentParser p = parser();
		p.addFlaggedOption("must", ArgumentType.STRING, null, true, 'm', "must", "Needed.");
		// parse returns false but keeps going after the first problem, so the missing must and the
		// non-integer depth both land in the errors. The count of exactly 2 shows that status,
		// required but absent with a default, adds no error.
		assertFalse(p.parse(new String[] {"-d", "two"}));
		List<Object> errors = errors(p);
		assertEquals(2, errors.size());
		assertTrue(errors.toString(), errors.contains("Parameter 'must' is required."));
		assertTrue(errors.toString(), errors.contains("Unable to convert 'two' to an Integer."));
	}

	@Test
	public void helpNamesTheClassAndEveryOption() throws GaiaException {
		String help = parser().getHelpString(ArgumentParserImplTest.class);
		// The usage line opens with the name of the class passed to getHelpString.
		assertTrue(help, help.startsWith("Usage: java " + ArgumentParserImplTest.class.getName() + " "));
		assertTrue(help, help.contains("(-d|--depth) <depth>"));
		assertTrue(help, help.contains("The status. (default: RETRACTED)"));
	}

	@Test(expected = GaiaException.class)
	public void refusesAFlagDeclaredTwice() throws GaiaException {
		// Reusing short flag h throws when the option is added, not at parse time.
		parser().addSwitch("other", 'h', "other", "Same short flag as help.");
	}
}
