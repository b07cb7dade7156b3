package RalviVio;

/*
 * Holds the status information for a StatusSource object. 
 */
public class StatusInfo extends BaseCookie
{
	/***************************************************************************
	 * The StatusSource object that owns the status.
	 **************************************************************************/
	StatusSource owner = null;

	/***************************************************************************
	 * The title for the item.
	 **************************************************************************/
	String title = "";

	/***************************************************************************
	 * A textual description for the item.
	 **************************************************************************/
	String description = "";

	/***************************************************************************
	 * Number of items associated the item.
	 **************************************************************************/
	int count = 0;

	/***************************************************************************
	 * The current value for the item.
	 **************************************************************************/
	String value = "";

	/***************************************************************************
	 * Additional information about the item.
	 **************************************************************************/
	String detail = "";

	/***************************************************************************
	 * Status flags.
	 **************************************************************************/
	int flags = 0;

	/***************************************************************************
	 * The overall status for the item.
	 **************************************************************************/
	String status = "Available.";

	/***************************************************************************
	 * The event listener.
	 **************************************************************************/
	StatusListener listener = null;

	/*************************************************************************** 
	 * This constructor has a StatusListener object that will be notified
	 * whenever the value of this object has changed.
	 * @param listener a listener which is notified when the value is changed in
	 *            this object.
	 **************************************************************************/
	public StatusInfo(StatusListener listener)
	{
		// Field initialisers already set these; listener may be null.
		this.value = "";
		this.owner = null;
		this.description = "";
		this.title = "";
		this.count = 0;
		this.listener = listener;
	}

	/*************************************************************************** 
	 * This constructor has no listener, so nobody is
	 * notified when anything in this object is changed.
	 **************************************************************************/
	public StatusInfo()
	{
		// With a null listener, setValue notifies nobody.
		this(null);
	}

	/**
	 * Equality goes by owner only, and a StatusSource equal to the owner also matches. A null
	 * owner throws NullPointerException here.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof StatusInfo) return owner.equals(((StatusInfo) o).owner);
		if (o instanceof StatusSource) return owner.equals(o);
		return false;
	}

	@Override
	public int hashCode()
	{
		// Equal objects share their owner, so the owner's hash keeps the contract.
		return owner == null ? 0 : owner.hashCode();
	}

	public String getValue()
	{
		return value;
	}

	public String getName()
	{
		// Throws NullPointerException while owner is unset, which is the case after either
		// constructor.
		return owner.name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTitle()
	{
		return title;
	}

	public int getCount()
	{
		return count;
	}

	public void setValue(String value)
	{
		this.value = value;
		// Only setValue notifies, and the new value is already stored when the listener runs.
		// setDescription changes the object without notice.
		if (listener != null) listener.statusChanged(this);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
