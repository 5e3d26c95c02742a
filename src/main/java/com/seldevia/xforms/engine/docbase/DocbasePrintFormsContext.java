/*
 * Extends the repository-backed XForms context for print forms by also finding the layout object
 * installed for the form template and keeping that object's content as an in-memory stream. The
 * parent constructor calls init, which this class overrides, so the layout lookup runs during
 * super construction. The override sets the shared fields itself and does not call the parent's
 * init. getLayOutId and getOdfLayoutStream expose the results, and getPaperFormService creates the
 * print form service from the same session manager.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.xforms.IPrintFormService;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;

import java.io.ByteArrayInputStream;
import java.util.Locale;

public class DocbasePrintFormsContext extends DocbaseXFormsContext {
	
	/**
	 * This field and odfLayoutStream are set from init while the parent constructor runs. Neither
	 * may get an initializer, because an initializer would run after super() returns and wipe the
	 * value.
	 */
	protected IDfId layOutId;
	
	protected ByteArrayInputStream odfLayoutStream;

	public DocbasePrintFormsContext(IDfId instanceId, IDfId templateId,
			IDfSessionManager sessionManager, String docbaseName,
			AdaptorContext adaptorContext, boolean readOnly, boolean bNew,
			Locale locale, boolean isFallbackToEnglishLocale,
			String submissionHandlerClassName,
			String retrievalHandlerClassName) {
		super(instanceId, templateId, sessionManager, docbaseName,
				adaptorContext, readOnly, bNew, locale, isFallbackToEnglishLocale,
				submissionHandlerClassName, retrievalHandlerClassName);
	}
	
	/**
	 * Follows the template's parent relations of type dm_xfm_installed_layout_form and returns the
	 * parent_id of the first row, or null when there is none; any later rows are ignored. The
	 * collection is closed in finally even if reading it fails.
	 */
	private IDfId getInstalledLayOutObjectId(IDfSession session, IDfId tempalteId) throws DfException{
		IDfPersistentObject printFormObj = session.getObject(tempalteId);
		IDfCollection installedLayOutFormColl = null;
		IDfId result = null;
		try {
			installedLayOutFormColl = printFormObj.getParentRelatives("dm_xfm_installed_layout_form");
			if (installedLayOutFormColl.next()) {
				result = installedLayOutFormColl.getId("parent_id");
			}
		}
		finally {
			if (installedLayOutFormColl != null) {
				installedLayOutFormColl.close();
			}
		}
		return result;
	}
	
	/**
	 * Replaces the parent's init entirely, so the instance XForms document and the submission and
	 * retrieval handler fields keep their null defaults.
	 */
	@Override
    protected void init(IDfId instanceId, IDfId templateId, IDfSessionManager sessionManager, String docbaseName, 
                        AdaptorContext adaptorContext, boolean readOnly, boolean bNew, Locale locale, boolean isFallbackToEnglishLocale,
                        String submissionHandlerClassName, String retrievalHandlerClassName)
	{
		if (instanceId == null)
        {
            throw new NullPointerException("instanceId");
        }

        if (sessionManager == null)
        {
            throw new NullPointerException("sessionManager");
        }

        if (docbaseName == null)
        {
            throw new NullPointerException("docbaseName");
        }

        // Set individual fields.
        this.instanceId = instanceId;
        this.templateId = templateId;
        this.adaptorContext = adaptorContext;
        this.sessionManager = sessionManager;
        this.docbaseName = docbaseName;
        this.readOnly = readOnly;
        this.isNew = bNew;
        this.locale = locale;
        this.isFallbackToEnglishLocale = isFallbackToEnglishLocale;

        /*
         * get ODF layout associated with current form and create ByteArrayInputStream.
         */
        IDfSession session = null;
		
        // A DfException from the lookup is printed and swallowed, so construction still succeeds
        // with layOutId and odfLayoutStream possibly null.
        try {
			session = sessionManager.getSession(docbaseName);
			layOutId = getInstalledLayOutObjectId(session, templateId);
			IDfSysObject layOutObject = (IDfSysObject)session.getObject(layOutId);
			odfLayoutStream = layOutObject.getContent();
		} catch (DfException e) {
			e.printStackTrace();
		}
		finally {			
            sessionManager.release(session);
        }
	}

	
	/**
	 * A session is acquired and released around the call, but the service itself is created from
	 * the session manager.
	 */
	public IPrintFormService getPaperFormService() throws DfException {
		IDfSession session = null;

		try {
			session = this.sessionManager.getSession(this.docbaseName);
			return (IPrintFormService) DfClient
					.getLocalClient().newService(
							IPrintFormService.class.getName(),
							this.sessionManager);

		} finally {
			if (session != null)
				this.sessionManager.release(session);
		}
	}

	public IDfId getLayOutId() {
		return layOutId;
	}

	/**
	 * Returns the same stream object every time, so whatever one caller reads advances the
	 * position seen by the next caller.
	 */
	public ByteArrayInputStream getOdfLayoutStream() {
		return odfLayoutStream;
	}
}
