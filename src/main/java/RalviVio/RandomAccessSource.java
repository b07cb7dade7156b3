package RalviVio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads from one of a file, a byte array or an InputStream, checked in that order by every method.
 * Stream positions are counted here.
 */
class RandomAccessSource
{
    /**
     * The actual file object, if any (may be null).
     */
    private RandomAccessFile file = null;

    /**
     * The byte array object, if any (may be null).
     */
    private byte[] bytes = null;

    /**
     * Our pointer used into bytes[], if any (this is NOT the file pointer!).
     */
    private int position = 0;
    
    /**
     * The actual InputStream, if any (may be null).
     */
    private InputStream stream = null;
    
    /**
     * Our pointer used into stream, if any (this is NOT the file pointer!).
     */
    private long streamPosition = 0;

    private long streamLength = -1;
    
    /**
     * Object constructor.
     *
     * @param filename the filename to open
     * @param mode the access mode
     */
    public RandomAccessSource(String filename, String mode) throws IOException
    {
        this.file = new RandomAccessFile(filename, mode);
    }

    /**
     * Object constructor.
     *
     * @param f the file to open
     * @param mode the access mode
     */
    public RandomAccessSource(File f, String mode) throws IOException
    {
        this.file = new RandomAccessFile(f, mode);
    }

    /**
     * Object constructor.  Wraps a copy of a simple byte array for you.
     */
    public RandomAccessSource(byte[] b) throws IOException
    {
        this.bytes = ArrayUtils.copy(b);
    }

    /**
     * Object constructor.
     */
    public RandomAccessSource(InputStream stream) throws IOException
    {
        this.stream = stream;
    }
    
    /**
     * Returns true if this object is a file, false otherwise.
     *
     * @return the boolean result
     */
    public boolean isFile()
    {
        return(this.file != null);
    }

    /**
     * Gets the file representation of this object (if any).
     *
     * @return The file value.
     */
    public RandomAccessFile getFile() throws IOException
    {
        if (this.file == null)
        {
            throw new IOException("Not a RandomAccessFile!");
        }

        return(this.file);
    }

    /**
     * Read a byte of data from our input/buffer/file.
     *
     * @return the available byte, presumably
     */
    public int readByteValue() throws IOException
    {
        // Returns 0 to 255, or -1 at the end of a file or stream. The byte array throws instead.
        if( this.file != null )
        {
            return(this.file.read());
        }
        else if( this.stream != null )
        {
            int i = this.stream.read();
            if( i > -1 )
                this.streamPosition++;
            return i;
        }
        else
        {
            if (this.position >= this.bytes.length)
            {
                throw new IOException("Byte array index out of bounds.");
            }

            return(this.bytes[this.position++] & 0xff);
        }
    }

    /**
     * Read bytes of data from our input/buffer/file into the given array.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if( this.file != null )
        {
            return this.file.read(b, off, len);
        }
        else if( this.stream != null )
        {
            int i = this.stream.read(b, off, len);
            if( i > 0 )
                this.streamPosition += i;
            return i;
        }
        else
        {
            // Returns -1 at the end of the array, even when len is 0.
            if( this.position >= this.bytes.length )
            {
                return -1;
            }

            if( len > (this.bytes.length - this.position) )
                len = this.bytes.length - this.position;
            
            System.arraycopy( this.bytes, this.position, b, off, len );
            this.position += len;
            return len;
        }
    }

    /**
     * Read bytes of data from our input/buffer/file into the given array.
     */
    public int read(byte[] b) throws IOException
    {
        return this.read(b, 0, b.length);
    }

    /**
     * skips a number of bytes
     * @param n the number of bytes to skip
     * @return the number of bytes skipped, or -1 at the end of a byte array
     */
    public int skip(int n) throws IOException
    {
        if (this.file != null)
        {
            return this.file.skipBytes(n);
        }
        else if( this.stream != null )
        {
            // Advances by the count skip returns, which may be less than n.
            long skipped = this.stream.skip(n);
            this.streamPosition += skipped;
            return (int) skipped;
        }
        else
        {
            // Returns -1 at the end of the array; otherwise n is cut to what remains.
            if (this.position >= this.bytes.length)
            {
                return -1;
            }

            if( n > (this.bytes.length - this.position) )
                n = this.bytes.length - this.position;

            this.position += n;
            return(n);
        }
    }

    /**
     * Write bytes of data into our file.  Only files can be
     * written to.
     */
    public void write( byte[] b ) throws IOException
    {
        if( this.file != null )
        {
            this.file.write( b );
        }
        else
        {
            // Byte array and stream sources cannot be written.
            throw new IOException();
        }
    }

    /**
     * Write bytes of data into our file.  Only files can be
     * written to.
     */
    public void write( byte[] b, int off, int len) throws IOException
    {
        if( this.file != null )
        {
            this.file.write( b, off, len );
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Gets the position if we are a file, else we return the position
     * in the stream or byte array.
     *
     * @return The position value.
     */
    public long getPosition() throws IOException
    {
        if (this.file != null)
        {
            return(this.file.getFilePointer());
        }
        else if( this.stream != null )
        {
            return(this.streamPosition);
        }
        else
        {
            return(this.position);
        }
    }

    /**
     * Seek to the specified offset, if possible.
     *
     * @param offset This must be in the range 0-buf.length.
     */
    public void seek(long offset) throws IOException
    {
        if (this.file != null)
        {
            this.file.seek(offset);
        }
        else if( this.stream != null )
        {
            // Seeks by rewinding then skipping forward. ByteArrayInputStream uses reset(); other
            // streams need a negative skip that moves back exactly streamPosition bytes, or code
            // 130 is thrown.
            if( this.stream instanceof java.io.ByteArrayInputStream )
                this.stream.reset();
            else if( this.stream.skip( -this.streamPosition ) != -this.streamPosition )
                throw new CodedIOException( 130, "The specified stream does not support seeking." );

            // streamPosition becomes the count the forward skip moved.
            this.streamPosition = this.stream.skip(offset);
        }
        else
        {
            // An offset equal to the length is allowed and leaves nothing to read.
            if ((offset < 0) || (offset > this.bytes.length))
            {
                throw new IOException("Array index out of bounds.");
            }

            this.position = (int)offset;
        }
    }

    /**
     * Get the length if we are a file, else we return the length of the
     * stream or byte array.
     *
     * @return The length value.
     */
    public long length() throws IOException
    {
        if( this.file != null )
        {
            return(this.file.length());
        }
        else if( this.stream != null )
        {
            // Fixed once cacheStreamLength has stored a positive length. Before that it relies on
            // available(), which can be lower than the true remainder.
            if( this.streamLength > 0 )
                return this.streamLength;

            return this.streamPosition + this.stream.available();
        }
        else
        {
            return(this.bytes.length);
        }
    }

    /**
     * Skips to the end to measure the stream, then returns to streamPosition. It stops early if
     * available() reports 0 before the end.
     */
    public void cacheStreamLength() throws IOException
    {
        if( this.stream == null )
            return;

        long offset = this.streamPosition;
        while( this.stream.available() > 0 )
        {
            long len = this.stream.available();
            long skipped = this.stream.skip(len);
            if( skipped <= 0 )
                break;
            
            offset += skipped;
        }

        this.streamLength = offset;

        // Returns to streamPosition via reset() and a skip for ByteArrayInputStream, otherwise by
        // a negative skip of offset - streamPosition bytes.
        if( this.stream instanceof java.io.ByteArrayInputStream )
        {
            this.stream.reset();
            this.stream.skip(this.streamPosition);
        }
        else
            this.stream.skip(this.streamPosition - offset);
    }

    /**
     * Sets the length of the file, if appropriate.
     *
     * @param length Either growing or shrinking the file's length as
     *               appropriate to the specified value.
     */
    public void setLength( long length ) throws IOException
    {
        if( this.file != null )
        {
            this.file.setLength( length );
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Close us.  If we are not a file, do nothing.
     */
    public void close() throws IOException
    {
        // InputStream sources are left open.
        if( this.file != null )
        {
            this.file.close();
        }
    }

    /**
     * Get the next byte.
     *
     * @return next byte.
     */
    public byte readByte() throws IOException
    {
        // At the end, a file throws EOFException and the array throws IOException. A stream
        // returns (byte) -1, the same as a 0xFF byte.
        if( this.file != null )
        {
            return this.file.readByte();
        }
        else if( this.stream != null )
        {
            int i = this.stream.read();
            if( i > -1 )
                this.streamPosition++;
            return (byte) i;
        }
        else
        {
            // position never exceeds bytes.length, since seek and the reads keep it in bounds, so
            // == marks the end.
            if( this.position == this.bytes.length )
            {
                throw new IOException("End of input reached.");
            }
            
            return(this.bytes[this.position++]);
        }
    }
}
