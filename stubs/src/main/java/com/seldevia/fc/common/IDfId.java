// Stand-in for the content repository client (com.seldevia.fc): an object id.
package com.seldevia.fc.common;

public interface IDfId
{
	String getId();

	boolean isNull();

	boolean isObjectId();
}
