// Stand-in for the content repository client (com.seldevia.fc): a session on one repository's store.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

class DfSession implements IDfSession
{
	private final DfRepository repository;

	DfSession(DfRepository repository)
	{
		this.repository = repository;
	}

	DfRepository getRepository()
	{
		return repository;
	}

	public IDfPersistentObject getObject(IDfId id)
	{
		if (id == null)
		{
			throw new DfException("No object id given");
		}
		return repository.getObject(this, id.getId());
	}

	/** A new object of the type, stored by its first save(). */
	public IDfPersistentObject newObject(String typeName)
	{
		return repository.newObject(this, typeName);
	}

	/** The first object the qualification finds, or null. */
	public IDfPersistentObject getObjectByQualification(String qualification)
	{
		IDfId id = getIdByQualification(qualification);
		return id.isNull() ? null : getObject(id);
	}

	/** The id of the first object the qualification finds, or the null id. */
	public IDfId getIdByQualification(String qualification)
	{
		IDfCollection collection = repository.query("select r_object_id from " + qualification);
		return collection.next() ? collection.getId("r_object_id") : new DfId(null);
	}

	public IDfFolder getFolderByPath(String path)
	{
		String id = repository.folderId(path);
		return id == null ? null : (IDfFolder) getObject(new DfId(id));
	}

	public IDfType getType(String typeName)
	{
		return repository.getType(typeName);
	}

	public String getDocbaseName()
	{
		return repository.getName();
	}
}
