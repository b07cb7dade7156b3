/*
 * Shared base for hash algorithms: forName picks a concrete subclass by name, and the digest
 * methods feed bytes through the subclass's processBlock and store finishDigest's result in
 * buffer. digest, digestRange and digestStream each call reset first, so they hash only the input
 * they are given. updateAndCopy and updateAndDigest do not reset and add to whatever was fed
 * before. getDigest returns the stored array itself, while the digest methods return a clone.
 */
package RalviVio;

import java.io.IOException;
import java.io.InputStream;

abstract class HashBase implements HashFunction
{
    /**
     *  Number of bytes processed so far.  Overflow not unlikely.
     */
    protected int count = 0;
    /**
     *  The most recently computed digest.
     */
    protected byte[] buffer = new byte[0];
    /**
     *  Number of bytes of buffered input.
     */
    protected int bufferLength = 0;
    /**
     * Names are upper-cased before matching, so "sha-256" and "SHA256" both select Sha256Digest.
     * "SHA-1" is not accepted.
     */
    public static HashBase forName(String algoName) throws CryptoException
    {
        HashBase olg = null;

        if(!ByteUtil.isEmpty(algoName))
        {
            algoName = algoName.toUpperCase();
            // A name that ByteUtil.isEmpty accepts skips matching and also reaches the
            // unsupported-algorithm error.
            if(algoName.equals("SHA1"))
                olg = new Sha1Hash();
            else if(algoName.equals("MD5"))
                olg = new Md5Hash();
            else if(algoName.equals("SHA-256") || algoName.equals("SHA256"))
                olg = new Sha256Digest();
            else if(algoName.equals("SHA-384") || algoName.equals("SHA384"))
                olg =  new Sha384Hash();
            else if(algoName.equals("SHA-512") || algoName.equals("SHA512"))
                olg = new Sha512Hash();
        }

        if(olg == null)
            throw new CryptoException("Hash algorithm " + algoName + " is not supported.");

        return olg;
    }

    public int getBlockSize()
    {
        return 0;
    }


    public int getCount()
    {
        return count;
    }

    public byte[] getDigest()
    {
        return buffer;
    }

    /**
     * Feeds the range to the hash and copies the same bytes unchanged into outBuf, returning len;
     * the digest is not finished.
     */
    public int updateAndCopy(byte[] buf, int buffOffset, int len, byte[] outBuf, int bufOffset)
            throws CryptoException
    {
        processBlock(buf, buffOffset, len);
        System.arraycopy(buf, buffOffset, outBuf, bufOffset, len);

        return len;
    }

    /**
     * Finishes the digest into buffer but returns a copy of the input range, not the digest; the
     * digest is read with getDigest.
     */
    public byte[] updateAndDigest(byte[] buf, int buffOffset, int len) throws CryptoException
    {
        processBlock(buf, buffOffset, len);
        buffer = finishDigest();

        byte[] block = new byte[len];
        System.arraycopy(buf, buffOffset, block, 0, len);
        return block;
    }

    public abstract void reset() throws CryptoException;

    public byte[] digest(byte[] data) throws CryptoException
    {
        return digestRange(data, 0, data.length);
    }

    public byte[] digestRange(byte[] buf, int offset, int len)
            throws CryptoException
    {
        reset();
        processBlock(buf, offset, len);
        buffer = finishDigest();
        return buffer.clone();
    }

    /**
     * Reads 32768-byte chunks until read returns 0 or -1, hashing each chunk; the stream is not
     * closed here.
     */
    public byte[] digestStream(InputStream is)
            throws CryptoException, IOException
    {
        reset();

        final int arrayLen = 32768;
        byte[] buffArray = new byte[arrayLen];
        int amount = 0;
        while((amount = is.read(buffArray, 0, arrayLen)) > 0)
        {
            processBlock(buffArray, 0, amount);
        }
        buffer = finishDigest();

        return buffer.clone();
    }

    protected abstract void processBlock(byte[] buf, int offset, int len)
            throws CryptoException;

    protected abstract byte[] finishDigest() throws CryptoException;

}
