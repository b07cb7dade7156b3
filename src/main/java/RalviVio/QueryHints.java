/*
 * Carries six optional integer hints in a tagged message. encode writes a tag and an int for each
 * field not set to UNSET, in tag order, and decode reads tag and value pairs back into the
 * matching fields. The presence bit lives in the inherited message flags, not in flagsValue.
 */
package RalviVio;

/**
 * Information about query hints.
 */
class QueryHints extends ProtoMessage {

    public final static int MIN_VALUE_TAG = 1;
    public final static int MAX_VALUE_TAG = 2;
    public final static int COUNT_VALUE_TAG = 3;
    public final static int OFFSET_VALUE_TAG = 4;
    public final static int LENGTH_VALUE_TAG = 5;
    public final static int FLAGS_VALUE_TAG = 6;
    
    public final static int PRESENT_BIT = 1;
    
    /**
     * -1 marks a field as absent, so setting a field to -1 drops it from the encoding, and a
     * decoded -1 reads back as unset.
     */
    public final static int UNSET = -1;

    private int minValue = UNSET,
                maxValue = UNSET,
                countValue = UNSET,
                offsetValue = UNSET,
                lengthValue = UNSET,
                flagsValue = UNSET;

    public int getMinValue() {
        return minValue;
    }
    public int getMaxValue() {
        return maxValue;
    }
    public int getCountValue() {
        return countValue;
    }
    public int getOffsetValue() {
        return offsetValue;
    }
    public int getLengthValue() {
        return lengthValue;
    }
    public int getFlagsValue() {
        return flagsValue;
    }
    
    public void setMinValue(int val) {
        this.minValue = val;
    }
    public void setMaxValue(int val) {
        this.maxValue = val;
    }
    public void setCountValue(int val) {
        this.countValue = val;
    }
    public void setOffsetValue(int val) {
        this.offsetValue = val;
    }
    public void setLengthValue(int val) {
        this.lengthValue = val;
    }
    public void setFlagsValue(int val) {
        this.flagsValue = val;
    }

    /**
     * This tests the inherited flags from getFlags, not the flagsValue field carried in the
     * payload.
     */
    public boolean isPresent() {
        return (getFlags() & PRESENT_BIT) == PRESENT_BIT;
    }
    
    public void setPresent() {
        setFlags(getFlags() | PRESENT_BIT);
    }

    /**
     * Encoding changes this object: it sets format 4 and replaces the payload before the base
     * class encodes the whole message.
     */
    @Override
    public byte[] encode() {
        ProtoWriter agent = new ProtoWriter();
        if (minValue != UNSET) {
            agent.writeTag(MIN_VALUE_TAG);
            agent.writeInt(minValue);
        }
        if (maxValue != UNSET) {
            agent.writeTag(MAX_VALUE_TAG);
            agent.writeInt(maxValue);
        }
        if (countValue != UNSET) {
            agent.writeTag(COUNT_VALUE_TAG);
            agent.writeInt(countValue);
        }
        if (offsetValue != UNSET) {
            agent.writeTag(OFFSET_VALUE_TAG);
            agent.writeInt(offsetValue);
        }
        if (lengthValue != UNSET) {
            agent.writeTag(LENGTH_VALUE_TAG);
            agent.writeInt(lengthValue);
        }
        if (flagsValue != UNSET) {
            agent.writeTag(FLAGS_VALUE_TAG);
            agent.writeInt(flagsValue);
        }

        setFormat(4);
        setPayload(agent.toByteArray());

        return super.encode();
    }

    @Override
    public void decode(byte[] bytes) {
        // The base class has to decode first so that getPayload holds this message's bytes. Fields
        // whose tags are missing keep their earlier values rather than going back to UNSET.
        super.decode(bytes);

        ProtoWriter agent = new ProtoWriter(getPayload());
        while (agent.available() > 0) {
            switch (agent.readTag()) {
                case MIN_VALUE_TAG:
                    minValue = agent.readInt();
                    break;
                case MAX_VALUE_TAG:
                    maxValue = agent.readInt();
                    break;
                case COUNT_VALUE_TAG:
                    countValue = agent.readInt();
                    break;
                case OFFSET_VALUE_TAG:
                    offsetValue = agent.readInt();
                    break;
                case LENGTH_VALUE_TAG:
                    lengthValue = agent.readInt();
                    break;
                case FLAGS_VALUE_TAG:
                    flagsValue = agent.readInt();
                    break;
                // Every unknown tag is taken to be followed by one int, which is read and dropped
                // so parsing stays in step.
                default:
                    // skip the value of an unknown tag
                    agent.readInt();
            }
        }
    }
}
