// Stand-in for the content repository client (com.seldevia.fc): a query.
package com.seldevia.fc.client;

public interface IDfQuery
{
	int DF_READ_QUERY = 0;

	void setDQL(String text);

	IDfCollection execute(IDfSession session, int queryType);
}
