package RalviVio;

import java.util.HashMap;

/**
 * The date functions that queries run locally may call, by SQL name.
 */
public class DateFunctions extends HashMap<String, Function> {
}
