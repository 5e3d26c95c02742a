package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import org.w3c.dom.Document;

/**
 * Post processing adaptor to place document in a particular place in the docbase.
 */
public class DocumentPostProcessor implements IDocbaseDocumentProcessor 
{

	public void init(IAdaptorConfiguration conf) throws AdaptorException {
	    // A missing or empty "moveToLocation" leaves execute with nothing to do.
	    moveToLocation = conf.getInitParams().getProperty("moveToLocation");        
	}

	public void destroy() throws AdaptorException {
	}

	public Document execute(Document doc, DocbaseXFormsContext context) throws AdaptorException
	{
		IDfSession session = null;
        try {
            // With no location configured, the document is returned without opening a session.
            if ((moveToLocation != null) && (moveToLocation.length() > 0)) 
            {
                // link the document to the configured location
                session = context.getSessionManager().getSession(context.getDocbaseName());
                IDfSysObject sysobject = (IDfSysObject)session.getObject(context.getInstanceId());
                IDfFolder folder = session.getFolderByPath(moveToLocation);
                if (sysobject != null && (folder == null || sysobject.findString("i_folder_id", folder.getObjectId().getId()) < 0))
                {
                    // This adds a folder link and keeps any existing ones, so the object can end
                    // up in several folders; the instance is only saved when it was found and not
                    // yet in that folder.
                    sysobject.link(moveToLocation);
                    sysobject.save();
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including a failed cast or save, is surfaced as an AdaptorException.
            throw new AdaptorException(e);
        }
        finally
        {
            if (session != null)
            {
                context.getSessionManager().release(session);
            }
        }
		return doc;
	}

	private String moveToLocation = null;
}
