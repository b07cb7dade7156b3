package RalviVio;

import java.util.HashMap;

/**
 * The logical functions that queries run locally may call, by SQL name.
 */
public class LogicalFunctions extends HashMap<String, Function> {
}
