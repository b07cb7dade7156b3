/*
 * A stack of ints in an array that starts with 16 slots and doubles in size when it fills.
 */
package RalviVio;

class IntStack
{
	public IntStack()
	{
	}

	public void clear()
	{
		this.size = 0;
	}

	public void push(int value)
	{
		// Growth follows the push that fills the last slot, so the 16th push makes room for 32 and
		// the next push always finds a free slot; pop and peek on an empty stack throw
		// ArrayIndexOutOfBoundsException.
		this.values[this.size++] = value;

		if (this.size == this.capacity)
		{
			this.capacity *= 2;

			int[] grown = new int[this.capacity];
			System.arraycopy(this.values, 0, grown, 0, this.size);
			this.values = grown;
		}
	}

	public int pop()
	{
		return this.values[--this.size];
	}

	public int peek()
	{
		return this.values[this.size - 1];
	}

	public int depth()
	{
		return this.size;
	}

	private int[] values = new int[16];

	private int capacity = 16;
	private int size = 0;
}
