/*
 * Holds three mutable long values in public fields, with no behavior.
 */
package RalviVio;

class LongTriple {
    public long first;
    public long second;
    public long third;
}
