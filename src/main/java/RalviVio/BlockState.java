/*
 * Holds mutable state that one of three setters overwrites, each recording a bit length plus a
 * length and distance; reset changes only bitLength, so other fields keep their last values.
 */
package RalviVio;

final class BlockState
{
	final LookupTable lookup = new LookupTable();
	final int[] codeLengths = new int[4];

	int bitLength;
	int matchLength;
	int distance;
	boolean hasDistance;
	boolean isMatch;
	int matchStart;
	int matchEnd;

	BlockState()
	{
	}



	void reset()
	{
		this.bitLength = 1073741824;
	}



	void setLiteral(
			int bitLength, int byte_, int remaining)
	{
		this.bitLength = bitLength;
		this.matchLength = byte_;
		this.distance = remaining;
		// isMatch is not cleared here and keeps whatever an earlier call set.
		this.hasDistance = false;
	}



	void setDistance(
			int bitLength, int start, int distance)
	{
		this.bitLength = bitLength;
		this.matchLength = start + 1;
		this.distance = distance;
		this.hasDistance = true;
		this.isMatch = false;
	}



	void setMatch(
			int bitLength, int distCode, int lengthCode, int prevLength, int distance)
	{
		this.bitLength = bitLength;
		// For example, distCode 3 and prevLength 4 give matchLength 8.
		this.matchLength = distCode + prevLength + 1;
		this.distance = distance;
		this.hasDistance = true;
		this.isMatch = true;
		this.matchStart = distCode;
		this.matchEnd = lengthCode;
	}
}
