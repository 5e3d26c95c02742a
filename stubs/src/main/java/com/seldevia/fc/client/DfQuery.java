// Stand-in for the content repository client (com.seldevia.fc): a query run by the session's repository.
package com.seldevia.fc.client;

public class DfQuery implements IDfQuery
{
	private String text;

	public void setDQL(String text)
	{
		this.text = text;
	}

	public IDfCollection execute(IDfSession session, int queryType)
	{
		return ((DfSession) session).getRepository().query(text);
	}
}
