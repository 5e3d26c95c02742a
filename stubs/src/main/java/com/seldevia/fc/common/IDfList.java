// Stand-in for the content repository client (com.seldevia.fc): a list of values.
package com.seldevia.fc.common;

public interface IDfList
{
	int getCount();

	Object get(int index);

	void append(Object value);

	void appendId(IDfId id);
}
