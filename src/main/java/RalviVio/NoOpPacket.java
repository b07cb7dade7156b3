package RalviVio;

/**
 * The result of a command that is not answered.
 */
public class NoOpPacket {
}
