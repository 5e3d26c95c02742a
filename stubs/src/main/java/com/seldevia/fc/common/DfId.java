// Stand-in for the content repository client (com.seldevia.fc): an object id of 16 hex digits.
package com.seldevia.fc.common;

public class DfId implements IDfId
{
	public static final String NULL_ID = "0000000000000000";

	private final String id;

	public DfId(String id)
	{
		this.id = (id == null || id.length() == 0) ? NULL_ID : id;
	}

	public String getId()
	{
		return id;
	}

	public boolean isNull()
	{
		return NULL_ID.equals(id);
	}

	public boolean isObjectId()
	{
		return !isNull() && id.matches("[0-9a-fA-F]{16}");
	}

	public boolean equals(Object o)
	{
		return o instanceof IDfId && id.equals(((IDfId) o).getId());
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return id;
	}
}
