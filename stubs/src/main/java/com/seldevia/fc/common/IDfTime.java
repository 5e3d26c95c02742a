// Stand-in for the content repository client (com.seldevia.fc): a point in time.
package com.seldevia.fc.common;

import java.util.Date;

public interface IDfTime
{
	String asString(String pattern);

	Date getDate();
}
