package RalviVio;

import java.util.HashMap;

/**
 * The conversion functions that queries run locally may call, by SQL name.
 */
public class ConversionFunctions extends HashMap<String, Function> {
}
