// Stand-in for the content repository client (com.seldevia.fc): a stored object with content, folder links and version labels.
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class DfSysObject extends DfPersistentObject implements IDfSysObject
{
	private final List<String> links = new ArrayList<String>();

	private final List<String> unlinks = new ArrayList<String>();

	public ByteArrayInputStream getContent()
	{
		return rec.content == null ? null : new ByteArrayInputStream(rec.content);
	}

	public boolean setContent(ByteArrayOutputStream content)
	{
		rec.content = content.toByteArray();
		return true;
	}

	public String getContentType()
	{
		return rec.format;
	}

	public void setContentType(String format)
	{
		rec.format = format;
	}

	public String getObjectName()
	{
		return getString("object_name");
	}

	public String getTitle()
	{
		return getString("title");
	}

	public void setTitle(String title)
	{
		setString("title", title);
	}

	/** The link is made by save(); until then the folder ids stay as they were. */
	public void link(String folderPath)
	{
		links.add(folderId(folderPath));
	}

	/** Takes a folder path or a folder id; the link is removed by save(). */
	public void unlink(String folderSpec)
	{
		unlinks.add(folderSpec.startsWith("/") ? folderId(folderSpec) : folderSpec);
	}

	private String folderId(String path)
	{
		String id = getRepository().folderId(path);
		if (id == null)
		{
			throw new DfException("No folder " + path);
		}
		return id;
	}

	public int getFolderIdCount()
	{
		return getValueCount("i_folder_id");
	}

	public IDfId getFolderId(int index)
	{
		return new DfId(getRepeatingString("i_folder_id", index));
	}

	public IDfVersionLabels getVersionLabels()
	{
		final List<Object> labels = new ArrayList<Object>(rec.values("r_version_label"));
		return new IDfVersionLabels()
		{
			public int getVersionLabelCount()
			{
				return labels.size();
			}

			public String getVersionLabel(int index)
			{
				return DfRepository.format(labels.get(index));
			}
		};
	}

	public void save()
	{
		getRepository().save(rec, links, unlinks);
		links.clear();
		unlinks.clear();
	}
}
