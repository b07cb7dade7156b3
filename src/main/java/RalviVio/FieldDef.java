package RalviVio;

// Descriptor with an owner, a name, a type code, bit flags and child entries
public class FieldDef
{
    public FieldOwner owner;
    public String    name;
    public short     typeCode;
    // Bit flags tested by the methods below.
    public short     flags;
    public SubField[] children;
    public boolean hasFlagOne()
    {
        return (1 & this.flags) > 0;
    }
    public boolean hasFlagTwo()
    {
        return (2 & this.flags) > 0;
    }
    public boolean hasFlagFour()
    {
        return (4 & this.flags) > 0;
    }
}
