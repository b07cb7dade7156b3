package RalviVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * Encodes the server's packets: each returned array is one or more complete frames, numbered
 * from the given sequence.
 */
public final class PacketWriter {
  private static final int MORE_RESULTS = 0x0008;
  private static final int AUTOCOMMIT = 0x0002;

  private PacketWriter() {
  }

  /**
   * Frames a payload, splitting it into frames of 0xFFFFFF bytes when it is longer.
   */
  static byte[] frame(byte sequence, byte[] payload) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int at = 0;
    do {
      int n = Math.min(0xFFFFFF, payload.length - at);
      out.write(n);
      out.write(n >> 8);
      out.write(n >> 16);
      out.write(sequence++);
      out.write(payload, at, n);
      at += n;
      if (n == 0xFFFFFF && at == payload.length) {
        out.write(new byte[] { 0, 0, 0, sequence }, 0, 4);
      }
    } while (at < payload.length);
    return out.toByteArray();
  }

  static void writeInt(PacketBuffer out, long value, int bytes) throws IOException {
    for (int i = 0; i < bytes; i++) {
      out.write((int) (value >> (8 * i)));
    }
  }

  static void writeLength(PacketBuffer out, long n) throws IOException {
    if (n < 0xFB) {
      out.write((int) n);
    } else if (n < 0x10000) {
      out.write(0xFC);
      writeInt(out, n, 2);
    } else if (n < 0x1000000) {
      out.write(0xFD);
      writeInt(out, n, 3);
    } else {
      out.write(0xFE);
      writeInt(out, n, 8);
    }
  }

  static void writeText(PacketBuffer out, byte[] text) throws IOException {
    writeLength(out, text.length);
    out.write(text);
  }

  private static void writeText(PacketBuffer out, String text, Charset charset) throws IOException {
    writeText(out, (text == null ? "" : text).getBytes(charset));
  }

  /**
   * A value as the text a client reads: numbers in plain notation, dates as
   * yyyy-MM-dd HH:mm:ss, booleans as 1 or 0.
   */
  static String text(Object value) {
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? "1" : "0";
    }
    return ValueConverter.DEFAULT.format(value);
  }

  public static byte[] encode(byte sequence, ErrorPacket error, Charset charset) {
    try {
      PacketBuffer p = new PacketBuffer();
      p.write(0xFF);
      writeInt(p, error.getCode(), 2);
      p.write('#');
      p.write(error.getSqlState().getBytes("US-ASCII"));
      p.write((error.getMessage() == null ? "" : error.getMessage()).getBytes(charset));
      return frame(sequence, p.toByteArray());
    } catch (IOException e) {
      throw new ApiException(e);
    }
  }

  public static byte[] encode(byte sequence, long affectedRows, long insertId, int status,
      String message, boolean moreResults, Charset charset) {
    try {
      PacketBuffer p = new PacketBuffer();
      p.write(0);
      writeLength(p, affectedRows);
      writeLength(p, insertId);
      writeInt(p, status | AUTOCOMMIT | (moreResults ? MORE_RESULTS : 0), 2);
      writeInt(p, 0, 2);
      p.write((message == null ? "" : message).getBytes(charset));
      return frame(sequence, p.toByteArray());
    } catch (IOException e) {
      throw new ApiException(e);
    }
  }

  public static byte[] encode(byte sequence, int warnings, int status, boolean moreResults) {
    PacketBuffer p = new PacketBuffer();
    try {
      p.write(0xFE);
      writeInt(p, warnings, 2);
      writeInt(p, status | AUTOCOMMIT | (moreResults ? MORE_RESULTS : 0), 2);
    } catch (IOException e) {
      throw new ApiException(e);
    }
    return frame(sequence, p.toByteArray());
  }

  /**
   * The columns of a field list, each with its default, then an EOF.
   */
  public static byte[] encode(byte sequence, FieldsPacket fields, boolean moreResults,
      Charset charset) throws IOException {
    PacketBuffer out = new PacketBuffer();
    for (ColumnInfo c : fields.getColumns()) {
      out.write(writeColumn(sequence++, c, null, true, charset));
    }
    out.write(encode(sequence, 0, 0, moreResults));
    return out.toByteArray();
  }

  /**
   * The answer to a prepare, then its parameters and its columns, each list ended by an EOF.
   */
  public static byte[] encode(byte sequence, PreparedOkPacket prepared, boolean moreResults,
      Charset charset) throws IOException {
    PacketBuffer p = new PacketBuffer();
    p.write(0);
    writeInt(p, prepared.getStatementId(), 4);
    writeInt(p, prepared.getColumns().length, 2);
    writeInt(p, prepared.getParameters().length, 2);
    p.write(0);
    writeInt(p, 0, 2);
    PacketBuffer out = new PacketBuffer();
    out.write(frame(sequence++, p.toByteArray()));
    for (ColumnInfo[] list : new ColumnInfo[][] { prepared.getParameters(), prepared.getColumns() }) {
      if (list.length > 0) {
        for (ColumnInfo c : list) {
          out.write(writeColumn(sequence++, c, null, false, charset));
        }
        out.write(encode(sequence++, 0, 0, moreResults));
      }
    }
    return out.toByteArray();
  }

  public static byte[] writeColumnCount(byte sequence, int count, Charset charset) throws IOException {
    PacketBuffer p = new PacketBuffer();
    writeLength(p, count);
    return frame(sequence, p.toByteArray());
  }

  /**
   * A column definition; schema names the database when the column has none, and withDefault adds
   * the NULL default a field list carries.
   */
  public static byte[] writeColumn(byte sequence, ColumnInfo c, String schema, boolean withDefault,
      Charset charset) throws IOException {
    PacketBuffer p = new PacketBuffer();
    writeText(p, "def", charset);
    writeText(p, StringUtil.isEmpty(c.getSchema()) ? schema : c.getSchema(), charset);
    writeText(p, c.getTableName(), charset);
    writeText(p, c.getOrgTable(), charset);
    writeText(p, c.getName(), charset);
    writeText(p, c.getOrgName(), charset);
    p.write(0x0C);
    writeInt(p, c.getCharset() > 0 ? c.getCharset() : 33, 2);
    writeInt(p, c.getColumnSize(), 4);
    p.write(c.getType());
    writeInt(p, c.getFlags(), 2);
    p.write(c.getDecimals());
    writeInt(p, 0, 2);
    if (withDefault) {
      p.write(0xFB);
    }
    return frame(sequence, p.toByteArray());
  }

  /**
   * A row of a result set: the row at rowIndex of a list, or the current row of a stream when it
   * is -1; in text form, or in binary form for a prepared statement.
   */
  public static byte[] writeRow(byte sequence, ResultSetPacket rs, int rowIndex, Charset charset)
      throws Exception {
    int n = rs.getColumnCount();
    PacketBuffer p = new PacketBuffer();
    byte[] nulls = new byte[(n + 9) / 8];
    PacketBuffer values = new PacketBuffer();
    for (int i = 0; i < n; i++) {
      Object v = rs.getValue(rowIndex, i);
      if (rs.isBinary()) {
        if (v == null) {
          nulls[(i + 2) / 8] |= 1 << ((i + 2) % 8);
        } else {
          TypeMapper.writeValue(values, rs.getColumn(i).getType(), v, charset);
        }
      } else if (v == null) {
        values.write(0xFB);
      } else {
        writeText(values, v instanceof byte[] ? (byte[]) v : text(v).getBytes(charset));
      }
    }
    if (rs.isBinary()) {
      p.write(0);
      p.write(nulls);
    }
    p.write(values.toByteArray());
    return frame(sequence, p.toByteArray());
  }
}
