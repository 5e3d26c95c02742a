// Stand-in for the content repository client (com.seldevia.fc): the version labels of an object.
package com.seldevia.fc.client;

public interface IDfVersionLabels
{
	int getVersionLabelCount();

	String getVersionLabel(int index);
}
