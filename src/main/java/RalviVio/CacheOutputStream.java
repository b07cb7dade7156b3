/*
 * Duplicates each write to a primary stream and a cache stream, and skips either one once it is
 * null. With enabled true, a failed cache write is logged through the context's logger and dropped
 * so the primary output continues; with it false, the failure reaches the caller. close shuts both
 * streams, while closeCache ends only the cache, so later writes reach the primary alone.
 */
package RalviVio;

import java.io.IOException;
import java.io.OutputStream;

class CacheOutputStream extends OutputStream
{
    private CacheContext context;
    public boolean enabled;
    private OutputStream stream;
    private OutputStream cache;
    
    public CacheOutputStream(final OutputStream out, final OutputStream cache, final CacheContext context) throws IOException {
        this.context = null;
        this.enabled = true;
        this.stream = null;
        this.cache = null;
        this.stream = out;
        this.cache = cache;
        this.context = context;
    }
    
    @Override
    public void close() throws IOException {
        // The finally block closes the cache even when closing the primary throws, and nulling
        // each field makes a repeated close do nothing.
        try {
            if (this.stream != null) {
                this.stream.close();
                this.stream = null;
            }
        } finally {
            if (this.cache != null) {
                this.cache.close();
                this.cache = null;
            }
        }
    }
    
    public void closeCache() throws IOException {
        if (this.cache != null) {
            this.cache.close();
            this.cache = null;
        }
    }
    
    /**
     * Returns null after closeCache or close.
     */
    public OutputStream getCache() {
        return this.cache;
    }
    
    @Override
    public void flush() throws IOException {
        if (this.stream != null) {
            this.stream.flush();
        }
        if (this.cache != null) {
            this.cache.flush();
        }
    }
    
    @Override
    public void write(final byte[] bytes) throws IOException {
        // The primary is written first, so if it throws, the cache does not receive those bytes.
        if (this.stream != null) {
            this.stream.write(bytes);
        }
        if (this.cache != null) {
            if (!this.enabled) {
                this.cache.write(bytes);
                return;
            }
            try {
                this.cache.write(bytes);
            }
            catch (Exception e) {
                this.context.logger.warn("Could not write to cache stream.", e);
            }
        }
    }
    
    /**
     * The three-argument write inherited from OutputStream goes byte by byte through this method.
     */
    @Override
    public void write(final int b) throws IOException {
        if (this.stream != null) {
            this.stream.write(b);
        }
        if (this.cache != null) {
            if (!this.enabled) {
                this.cache.write(b);
                return;
            }
            try {
                this.cache.write(b);
            }
            catch (Exception e) {
                this.context.logger.warn("Could not write to cache stream.", e);
            }
        }
    }
}
