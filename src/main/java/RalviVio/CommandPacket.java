/*
 * Turns one client command frame into a packet whose fields parse fills by command code, which
 * sits at byte 4 after the 4-byte header. Text commands keep their bytes from 5 on, decoded in the
 * given charset. Statement commands keep a little-endian statement id, one of them also a
 * parameter index, and the bytes after their fixed header as data. Other codes keep only the code,
 * and getCommandName turns a code into a name through the table.
 */
package RalviVio;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A command from a client: its code and, by command, its text, statement id, parameter index and
 * data.
 */
public class CommandPacket {
  private static final String[] NAMES = { "COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY",
      "COM_FIELD_LIST", "COM_CREATE_DB", "COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN",
      "COM_STATISTICS", "COM_PROCESS_INFO", "COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG",
      "COM_PING", "COM_TIME", "COM_DELAYED_INSERT", "COM_CHANGE_USER", "COM_BINLOG_DUMP",
      "COM_TABLE_DUMP", "COM_CONNECT_OUT", "COM_REGISTER_SLAVE", "COM_STMT_PREPARE",
      "COM_STMT_EXECUTE", "COM_STMT_SEND_LONG_DATA", "COM_STMT_CLOSE", "COM_STMT_RESET",
      "COM_SET_OPTION", "COM_STMT_FETCH" };

  private final int command;
  private String text;
  private long statementId;
  /**
   * Stays -1 unless the packet is a COM_STMT_SEND_LONG_DATA command (code 24), which sets it.
   */
  private long parameterIndex = -1;
  private byte[] data;

  private CommandPacket(int command) {
    this.command = command;
  }

  /**
   * Reads a command from its whole frame (the command code follows the 4-byte header).
   */
  public static CommandPacket parse(byte[] frame, Charset charset) throws PacketFormatException {
    if (frame.length < 5) {
      throw new PacketFormatException("The command packet is empty.");
    }
    CommandPacket p = new CommandPacket(frame[4] & 0xFF);
    switch (p.command) {
      case 2: case 3: case 22:
        p.text = new String(frame, 5, frame.length - 5, charset);
        break;
      case 4:
        // The text of COM_FIELD_LIST ends at the first zero byte, or at the frame's end when there
        // is none.
        int end = 5;
        while (end < frame.length && frame[end] != 0) {
          end++;
        }
        p.text = new String(frame, 5, end - 5, charset);
        break;
      case 23: case 24: case 25: case 26:
        // Code 24 has a 2-byte parameter index after the 4-byte id, so its data starts at 11; a
        // 12-byte frame gives one data byte.
        int header = p.command == 24 ? 11 : 9;
        if (frame.length < header) {
          throw new PacketFormatException("The statement command is too short.");
        }
        p.statementId = (frame[5] & 0xFFL) | (frame[6] & 0xFFL) << 8 | (frame[7] & 0xFFL) << 16
            | (frame[8] & 0xFFL) << 24;
        if (p.command == 24) {
          p.parameterIndex = (frame[9] & 0xFF) | (frame[10] & 0xFF) << 8;
        }
        p.data = Arrays.copyOfRange(frame, header, frame.length);
        break;
      default:
    }
    return p;
  }

  public static String getCommandName(int command) {
    // A code past the table gets a built name: 40 gives COM_40.
    return command >= 0 && command < NAMES.length ? NAMES[command] : "COM_" + command;
  }

  public int getCommand() {
    return command;
  }

  public String getText() {
    return text;
  }

  public long getStatementId() {
    return statementId;
  }

  public long getParameterIndex() {
    return parameterIndex;
  }

  public byte[] getData() {
    return data;
  }
}
