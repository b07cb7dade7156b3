package RalviVio;

import java.util.HashMap;

/**
 * The math functions that queries run locally may call, by SQL name.
 */
public class MathFunctions extends HashMap<String, Function> {
}
