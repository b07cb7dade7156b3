/*
 * Writer that also takes indexed, named and record-style log values, plus a static factory
 * returning a FileLog for a path.
 */
package RalviVio;

public interface LogSink extends Writer {
    void setStringAt(final int n, final String p0);
    void setNamedIndexed(final String p0, final int p1, final String p2);
    void setNamedAt(final int p0, final String p1);
    void setNamed(final String p0, final String p1);
    void setBooleanArray(final String p0, final boolean[] p1);
    void setRecord(final String p0, final String p1, final String p2, final String p3, final String p4, final boolean p5);
    void setNamedIndex(final String p0, final int p1, final String p2);
    void setTriple(final int p0, final String p1, final String p2);
    void setInt(final int p0);
    void setBlob(final int p0, final long p1, final int p2, final byte[] p3);
    void clearAt(final int p0);
    void setLabel(final int p0, final String p1);

    /** A log that appends its messages to the file. */
    static FileLog forFile(String file) {
        // Each call builds a new FileLog, so two calls for the same path give two separate
        // objects.
        return new FileLog(file);
    }
}
