// Stand-in for the content repository client (com.seldevia.fc): an object type.
package com.seldevia.fc.client;

public interface IDfType
{
	String getName();

	boolean isSubTypeOf(String typeName);
}
