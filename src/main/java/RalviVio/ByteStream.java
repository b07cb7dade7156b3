/*
 * Thin holder around a ByteQueue that adds a caller-managed position, a reset flag and a running
 * counter; writes, reads and byte export go straight to the queue, which setStream must create
 * first.
 */
package RalviVio;

 class ByteStream {
    public ByteQueue stream;
    
    private int position;
    private boolean resetFlag = false;
    private long counter = 0;
    
    public void setStream(int size)throws Exception{
        stream = ByteQueue.allocate(size);
    }
    
    public void setStream(ByteQueue duplicate) throws Exception {
        stream = duplicate.copy();
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setPosition(int pos) {
        position = pos;
    }
    
    public void setResetFlag() {
        // Setting the flag also restarts the counter; nothing here clears the flag.
        resetFlag = true;
        counter = 0;
    }
    
    public boolean isResetFlag() {
        return resetFlag;
    }
    
    public void write(byte[] inputBuffer)throws BufferException{
        stream.write(inputBuffer);
    }

    public void write(byte[] inputBuffer, byte[] adorn) throws BufferException {
        stream.write(inputBuffer, adorn);
    }
    
    public void read(byte[] destBuffer) {
        stream.read(destBuffer);
    }

    public byte[] bytes() {
        return stream.toByteArray();        
    }

    public long nextCounter() {
        // Post-increment, so the first call after setResetFlag returns 0.
        return counter++;
    }
}
