package RalviVio;

/**
 * The base of the streams that pass buffered input through the underlying
 * bit stream codec.
 */
abstract class AbstractDeflateStream {

	//--- instance data members ----------------------------------------------
	/**
	 * The work buffer.
	 */
	byte[] workBuffer = null;

	/**
	 * The readPhase.
	 */
	int readPhase;

	/**
	 * The writePhase.
	 */
	int writePhase;

	/**
	 * The input buffer.
	 */
	byte[] inputBuffer = null;

	/**
	 * The input position.
	 */
	int inputPos = 0;

	/**
	 * The input end.
	 */
	int inputEnd = 0;

	/**
	 * The number of bytes read.
	 */
	long bytesRead = 0L;

	/**
	 * The underlying codec.
	 */
	BitOutputBuffer output;

	/**
	 * The stream state: 0 initial, 1 active, 2 finished, 3 closing.
	 */
	int state;


	/**
	 * Resets the stream.
	 */
	public void reset() {

		// back to the initial state
		state = 0;

		// reset the number of bytes read.
		bytesRead = 0;

		// reset the codec
		output.reset();

		// both phases restart
		writePhase = 1;
		readPhase = 1;

	}

	/**
	 * Returns the number of bytes read.
	 *
	 * @return the number of bytes read.
	 */
	public long getBytesRead() { return bytesRead; }

	/**
	 * Returns true when the input buffer and the codec are exhausted.
	 *
	 * @return true if the buffer is consumed.
	 */
	public boolean isBufferConsumed() {
		// Both conditions must hold: input positions meeting is not enough while the codec still
		// holds output.
		return (inputPos == inputEnd) && output.isDone();
	}

	/**
	 * Returns true when the stream is finished and the codec is exhausted.
	 *
	 * @return true if finished.
	 */
	public boolean isFinished() {
		return (state == 2) && output.isDone();
	}

	/**
	 * Returns true when the stream is still in its initial state and the
	 * codec is exhausted.
	 *
	 * @return true if initial.
	 */
	public boolean isInitial() {
		return (state == 0) && output.isDone();
	}

	/**
	 * Reads bytes from the codec.
	 *
	 * @param b the output buffer.
	 * @param off the offset in the buffer.
	 * @param len the maximum number of bytes.
	 * @return the number of bytes read.
	 */
	public int readInto(byte[] b,int off,int len) {

		// bytesRead counts bytes taken out of the codec, not bytes of input.
		int read = output.transfer(b,off,len);
		bytesRead += read;

		return read;

	}

	/**
	 * Reads bytes from the codec after closing off any pending bits.
	 *
	 * @param b the output buffer.
	 * @param off the buffer offset.
	 * @param len the maximum number of bytes.
	 * @return the number of bytes read out.
	 */
	public int writeChunk(byte[] b,int off,int len) {

		// close off the pending bits with an empty block
		if (output.pendingBits > 0) {
			// This runs only when bits are pending: three zero bits, byte alignment, then two
			// 16-bit values, 0 and its bitwise complement 65535. Bytes taken out here are not
			// added to bytesRead.
			output.putBits(0,3);
			output.alignToByte();
			output.putBits(0,16);
			output.putBits(65535,16);
		}

		return output.transfer(b,off,len);

	}

	/**
	 * Transforms the data of the stream.
	 *
	 * @param iob the buffer.
	 * @param iooffset the buffer offset.
	 * @param ioSize the size.
	 * @return the number of bytes.
	 * @exception ProtocolException the transform failed.
	 */
	public abstract int transform(byte[] iob,int iooffset,int ioSize) throws ProtocolException;

	/**
	 * This method sets the input source.
	 *
	 * @param b the input buffer to read.
	 * @param off the offset of the bytes to read.
	 * @param len the length of the bytes to read.
	 */
	public void setInput(byte[] b,int off,int len) {
		inputBuffer = b;
		inputPos = off;
		// inputEnd is exclusive, so off 4 and len 10 cover positions 4 to 13.
		inputEnd = off + len;
	}

	/**
	 * Sets the stream in the active state.
	 */
	public void markActive() {
		state = 1;
	}

	/**
	 * Sets the stream in the closing state.
	 */
	public void markClosing() {
		state = 3;
	}

	/**
	 * reads and returns the next byte of data from the input buffer.
	 *
	 * @return the next byte of data, or -1 if the input is consumed.
	 */
	int readByte() {

		if (inputPos < inputEnd) {
			// Masking keeps the byte in 0..255, so -1 marks only the end of the input.
			return (inputBuffer[inputPos++] & 0xff);
		}

		return -1;

	}

}
