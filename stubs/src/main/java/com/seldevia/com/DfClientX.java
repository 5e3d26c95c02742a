// Stand-in for the content repository client (com.seldevia.com): entry point of the client.
package com.seldevia.com;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfQuery;

public class DfClientX implements IDfClientX
{
	public IDfQuery getQuery()
	{
		return new DfQuery();
	}
}
