// Stand-in for the content repository client (com.seldevia.fc): a stored object as fetched through a session; changes stay here until save().
package com.seldevia.fc.client;

import java.util.Collections;
import java.util.List;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class DfPersistentObject implements IDfPersistentObject
{
	DfSession session;

	DfRepository.Rec rec = new DfRepository.Rec();

	void bind(DfSession session, DfRepository.Rec rec)
	{
		this.session = session;
		this.rec = rec;
	}

	DfRepository getRepository()
	{
		if (session == null)
		{
			throw new DfException("The object was not fetched through a session");
		}
		return session.getRepository();
	}

	public IDfId getObjectId()
	{
		return new DfId(rec.id);
	}

	public IDfSession getSession()
	{
		return session;
	}

	public IDfType getType()
	{
		return getRepository().getType(rec.type);
	}

	public int getVStamp()
	{
		return getInt("i_vstamp");
	}

	public void save()
	{
		getRepository().save(rec, Collections.<String>emptyList(), Collections.<String>emptyList());
	}

	public IDfCollection getParentRelatives(String relationName)
	{
		return getRepository().relatives("child_id", rec.id, relationName);
	}

	public IDfCollection getChildRelatives(String relationName)
	{
		return getRepository().relatives("parent_id", rec.id, relationName);
	}

	public String getString(String attr)
	{
		return DfRepository.format(rec.first(attr));
	}

	public int getInt(String attr)
	{
		return DfRepository.toInt(rec.first(attr));
	}

	public boolean getBoolean(String attr)
	{
		return DfRepository.toBoolean(rec.first(attr));
	}

	public void setString(String attr, String value)
	{
		set(attr, value);
	}

	public void setBoolean(String attr, boolean value)
	{
		set(attr, Boolean.valueOf(value));
	}

	public void setInt(String attr, int value)
	{
		set(attr, Integer.valueOf(value));
	}

	private void set(String attr, Object value)
	{
		List<Object> values = rec.list(attr);
		values.clear();
		values.add(value);
	}

	public int getValueCount(String attr)
	{
		return rec.values(attr).size();
	}

	public String getRepeatingString(String attr, int index)
	{
		return DfRepository.format(rec.values(attr).get(index));
	}

	public boolean getRepeatingBoolean(String attr, int index)
	{
		return DfRepository.toBoolean(rec.values(attr).get(index));
	}

	public void appendString(String attr, String value)
	{
		rec.list(attr).add(value);
	}

	public void appendBoolean(String attr, boolean value)
	{
		rec.list(attr).add(Boolean.valueOf(value));
	}

	public void removeAll(String attr)
	{
		rec.list(attr).clear();
	}

	public int findString(String attr, String value)
	{
		List<Object> values = rec.values(attr);
		for (int i = 0; i < values.size(); i++)
		{
			if (DfRepository.format(values.get(i)).equals(value))
			{
				return i;
			}
		}
		return -1;
	}
}
