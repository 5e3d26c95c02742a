// Stand-in for the content repository client (com.seldevia.fc): a list of values.
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.List;

public class DfList implements IDfList
{
	private final List<Object> values = new ArrayList<Object>();

	public int getCount()
	{
		return values.size();
	}

	public Object get(int index)
	{
		return values.get(index);
	}

	public void append(Object value)
	{
		values.add(value);
	}

	public void appendId(IDfId id)
	{
		values.add(id);
	}
}
