// Stand-in for the content repository client (com.seldevia.fc): a stored object with content and folder links.
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.seldevia.fc.common.IDfId;

public interface IDfSysObject extends IDfPersistentObject
{
	ByteArrayInputStream getContent();

	boolean setContent(ByteArrayOutputStream content);

	String getContentType();

	void setContentType(String format);

	String getObjectName();

	String getTitle();

	void setTitle(String title);

	void link(String folderPath);

	void unlink(String folderSpec);

	int getFolderIdCount();

	IDfId getFolderId(int index);

	IDfVersionLabels getVersionLabels();
}
