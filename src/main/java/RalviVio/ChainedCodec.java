/*
 * Encodes and decodes a composite of a header, a body and a trailer codec, in that fixed order,
 * under tag 48. Encoding writes all three stages into a temporary buffer, wraps it with the tag
 * and appends the bytes to the target. Decoding runs the stages over one source array.
 */
package RalviVio;

class ChainedCodec extends AbstractCodec
{
    HeaderCodec firstStage;
    BodyCodec secondStage;
    TrailerCodec thirdStage;
    
    public ChainedCodec() {
        this.firstStage = new HeaderCodec();
        this.secondStage = new BodyCodec();
        this.thirdStage = new TrailerCodec();
        super.tag = 48;
    }
    
    @Override
    public void encodeTo(final CodecBuffer target) throws ApiException {
        final CodecBuffer tempBuffer = new CodecBuffer();
        this.firstStage.encodeTo(tempBuffer);
        this.secondStage.encodeTo(tempBuffer);
        this.thirdStage.encodeTo(tempBuffer);
        // Wrapping after all three stages places the whole concatenation inside one tagged
        // element.
        tempBuffer.wrap(super.tag);
        target.write(tempBuffer.toByteArray());
    }
    
    // Each stage continues where the previous one stopped; decoding ends at the first stage that fails.
    @Override
    protected int decodeChain(final byte[] source, final int offset) {
        int end = this.firstStage.decode(source, offset);
        if (!this.firstStage.decoded) {
            return end;
        }
        end = this.secondStage.decode(source, end);
        if (!this.secondStage.decoded) {
            return end;
        }
        end = this.thirdStage.decode(source, end);
        if (!this.thirdStage.decoded) {
            return end;
        }
        // Only when all three stages decode does decodeRemaining continue, from the offset the
        // trailer reached.
        return this.decodeRemaining(source, end);
    }
}
