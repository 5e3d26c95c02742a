// Stand-in for the content repository client (com.seldevia.com): entry point of the client.
package com.seldevia.com;

import com.seldevia.fc.client.IDfQuery;

public interface IDfClientX
{
	IDfQuery getQuery();
}
