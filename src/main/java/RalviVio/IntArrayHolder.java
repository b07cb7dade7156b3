package RalviVio;

// Tagged value holding an int array.
public final class IntArrayHolder extends TaggedValue
{
    public final int[] values;

    public IntArrayHolder(int[] values)
    {
        super((byte) 0xA9);
        this.values = values;
    }
}
