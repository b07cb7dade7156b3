/*
 * Holds three int constants, 0 to 2: input, output and in-out.
 */
package RalviVio;

public class TransferMode
{
	public static final int MODE_INPUT = 0;
	public static final int MODE_OUTPUT = 1;
	public static final int MODE_INOUT = 2;
}
