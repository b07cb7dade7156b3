/*
 * Sink for formatted text output: headers, entries and details at an indent level, codes,
 * separators, byte blocks, nine-column records, null flags, flagged column entries, blob
 * descriptions and plain lines. Some overloads take the indent as a String rather than an int, and
 * each implementation decides how every call is rendered.
 */
package RalviVio;

public interface MessageWriter {
    public abstract void writeDetail(int indent, String textline);

    public abstract void writeEntry(int indent, String textline);

    public abstract void writeHeader(int indent, String textline);

    public abstract void writeCode(int code);

    public abstract void writeSeparator(int code);

    public abstract void writeText(String textline, String prefix);

    public abstract void writeBytes(int msgid, long len, int prefix, byte[] writestr);

    public abstract void writeEntry(int indent, String msg, String textline);

    public abstract void writeEntry(String textline, int msgid, String indent);

    public abstract void writeHeader(String textline, String indent);

    public abstract void writeHeader(String textline, int msgid, String indent);

    /**
     * Records take exactly nine column strings after the indent, so every row supplies nine
     * values.
     */
    public abstract void writeRecord(int indent, String col0,
            String col1, String col2, String col3, String col4, String col5,
            String col6, String col7, String col8);

    public abstract void writeFlags(String msg, boolean[] isnull);

    public abstract void writeFlagged(String msg, String textline,
            String dbname, String tablname, String colname, boolean isnull);

    public abstract void writeBlob(byte[] buffer, String typname,
            String typval, String maxlen, boolean[] blobinfo);

    public abstract void writeLine(String str);
}
