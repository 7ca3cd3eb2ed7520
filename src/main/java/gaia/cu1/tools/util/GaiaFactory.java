package gaia.cu1.tools.util;

/**
 * Hands out the library's service objects.
 */
public final class GaiaFactory {

	private GaiaFactory() {
	}

	/**
	 * @return a new command-line parser with nothing declared
	 */
	public static ArgumentParser getArgumentParser() {
		return new ArgumentParserImpl();
	}
}
