package RalviVio;

import java.util.HashMap;

/**
 * The binary functions that queries run locally may call, by SQL name.
 */
public class BinaryFunctions extends HashMap<String, Function> {
}
