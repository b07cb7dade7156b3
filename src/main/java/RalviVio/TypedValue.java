package RalviVio;

/**
 * Value subpacket whose type code selects the accessor: 1 string, 2 time, 3 key id, 4 bytes, 5
 * bool, 6 time in seconds. Every accessor checks the code first and throws ApiException 111 on a
 * mismatch.
 */
public class  TypedValue extends Subpacket
{
    private int valueType;
    private TextBuffer buffer;
    protected int indent;
    
    /**
     * Type 0 matches no accessor, so all of them throw until setHeader sets a type.
     */
    public TypedValue()
    {
        buffer = new TextBuffer();
        // the value type is none at first
        valueType = 0;
        indent = 1;
    }
    
    /**
     * Sets the length before the type; the type is not checked against the data.
     */
    public void setHeader(int len, int type)
    {
        setLength(len);
        // then sets the type accordingly
        valueType = type;
    }
    
    public void setHeader(int len, int type, boolean clear)
    {
        setLength(len, clear);
        // then sets the type accordingly
        valueType = type;
    }
    
    public String getString()
    {
        checkType(1); // check for 'string'
        // The shared buffer is cleared so that text from an earlier call does not carry over.
        buffer.clear(); // reset the buffer
        
        /// create the string in the buffer
        PgpUtil.decodeString(buffer,
            getData(), 0, getDataLength()); // get the buffer data
        
        return buffer.getText();
    }
    
    public void setString(String value)
    {
        TextBuffer newBuffer = new TextBuffer();
        
        checkType(1);
        PgpUtil.encodeString(newBuffer, value);
        
        // copy the data
        super.setData(newBuffer.getBytes(), newBuffer.length()); // copy the data to the member
        markChanged();
    }
    
    public long getTime()
    {
        checkType(2);
        
        parse();
        // Falls back to PgpUtil.defaultTime when parsing did not succeed.
        return isParsed() == true ?
            getParsedTime():
            PgpUtil.defaultTime();
    }
    
    public void setTime(long value)
    {
        TextBuffer newBuffer = new TextBuffer();
        
        checkType(2);
        
        writeTime(newBuffer,
            value); // set the time
        
        // copy the data
        super.setData(newBuffer.getBytes(), newBuffer.length()); // copy the data to the member
        markChanged();
    }
    
    public int getTimeSeconds()
    {
        checkType(6);
        
        parse();
        // Reads a 4-byte value; setTimeSeconds writes the same width.
        return readInt(4); // get the time in seconds
    }
    
    public void setTimeSeconds(int value)
    {
        TextBuffer newBuffer = new TextBuffer();
        
        checkType(6);
        
        writeInt(newBuffer,
            value, 4); // set the time
        
        // copy the data
        setData(newBuffer.getBytes(), newBuffer.length()); // copy the data to the member
        markChanged();
    }
    
    public byte[] getKeyId()
    {
        checkType(3);
        return getData();
    }
    
    public void setKeyId(byte[] keyId, int len)
    {
        checkType(3);
        setData(keyId, len);
        markChanged();
    }
    
    public byte[] getBytes()
    {
        checkType(4);
        return getData();
    }
    
    public int getBytesLength()
    {
        checkType(4);
        return getDataLength();
    }
    
    public void setBytes(byte[] value, int len)
    {
        checkType(4);
        setData(value, len);
        markChanged();
    }
    
    public boolean getBool()
    {
        checkType(5);
        // Empty data reads as false. Java bytes are signed, so a first byte of 0x80 or more also
        // reads as false.
        return getDataLength() >= 1 // the data length must be enough for the boolean value
            && getData()[0] > 0;
    }
    
    public void setBool(boolean b)
    {
        TextBuffer newBuffer = new TextBuffer();
        
        newBuffer.append(b ?
            (byte)1 : 
            (byte)0); // load the data into the buffer
        
        checkType(5);
        setData(newBuffer.getBytes(), 1); // copy the data to the member
        markChanged();
    }
    
    private void checkType(int type)
        throws ApiException
    {
        if(type != valueType)
            throw new ApiException(
                111, "The value type is not match.");
    }
    
    @Override
    public String toString()
    {
        super.toString();
        
        text.append("\r\n");
        // indent the next section
        int indentCount = indent;
        // Appends one tab per indent level; the default of 1 gives one tab, and 0 or less gives
        // none.
        do
            if(indentCount-- > 0)
                text.append('\t');
            else
                break;
        while(true);
        switch(valueType)
        {
            case 1:
                text.append("String: ");
                text.append(getString());
                break;

            case 2:
                text.append("Time: ");
                PgpUtil.formatTime(getTime(),
                    "dd-MMM-yyyy HH:mm:ss", text);
                break;

            case 3:
                text.append("KeyId: ");
                // Always prints 8 bytes of the key id.
                PgpUtil.appendHex(getKeyId(),
                    8, text);
                break;

            case 4:
                text.append("Bytes: ");
                PgpUtil.appendHex(getBytes(),
                    getBytesLength(), text);
                break;

            case 5:
                text.append("Bool: ");
                text.append(getBool() ?
                    "True" : "False");
                break;

            case 6:
                text.append("Time(seconds): ");
                text.append(getTimeSeconds());
                break;

            // Type 0 and unknown codes print a marker instead of throwing.
            case 0:
            default:
                text.append("Unknown value type!!!");
                break;
        }
        return text.getText();
    }
}
