package RalviVio;

import java.util.HashMap;

/**
 * The cursor functions that queries run locally may call, by SQL name.
 */
public class CursorFunctions extends HashMap<String, Function> {
}
