// Stand-in for the content repository client (com.seldevia.fc): the rows of a query result, read with a cursor.
package com.seldevia.fc.client;

import java.util.Date;
import java.util.List;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

class DfCollection implements IDfCollection
{
	private final List<String> columns;

	private final List<Object[]> rows;

	private int index = -1;

	DfCollection(List<String> columns, List<Object[]> rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	public boolean next()
	{
		return ++index < rows.size();
	}

	public void close()
	{
		index = rows.size();
	}

	private Object value(String column)
	{
		int i = columns.indexOf(column.toLowerCase());
		if (i < 0)
		{
			throw new DfException("No column " + column);
		}
		if (index < 0 || index >= rows.size())
		{
			throw new DfException("No current row");
		}
		return rows.get(index)[i];
	}

	public String getString(String column)
	{
		return DfRepository.format(value(column));
	}

	public int getInt(String column)
	{
		return DfRepository.toInt(value(column));
	}

	public IDfId getId(String column)
	{
		return new DfId(getString(column));
	}

	public IDfTime getTime(String column)
	{
		return new DfTime(DfRepository.toDate(value(column)));
	}

	public int getAttrCount()
	{
		return columns.size();
	}

	public IDfAttr getAttr(final int index)
	{
		return new IDfAttr()
		{
			public String getName()
			{
				return columns.get(index);
			}

			public int getDataType()
			{
				return dataType(index);
			}
		};
	}

	public int getAttrDataType(String column)
	{
		return dataType(columns.indexOf(column.toLowerCase()));
	}

	/** Taken from the column's first value that is set. */
	private int dataType(int column)
	{
		// The type is guessed from the column's first non-null value, and an empty or unknown
		// column reports DM_STRING. The real client reports each attribute's declared type.
		for (Object[] row : rows)
		{
			Object value = column < 0 ? null : row[column];
			if (value != null)
			{
				return value instanceof Boolean ? IDfAttr.DM_BOOLEAN : value instanceof Integer ? IDfAttr.DM_INTEGER
					: value instanceof Double ? IDfAttr.DM_DOUBLE : value instanceof Date ? IDfAttr.DM_TIME : IDfAttr.DM_STRING;
			}
		}
		return IDfAttr.DM_STRING;
	}
}
