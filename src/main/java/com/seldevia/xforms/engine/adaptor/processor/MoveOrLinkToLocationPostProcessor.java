/*
 * Files the saved form instance into a docbase folder whose path comes from the location init
 * parameter, and can first remove it from every other folder. init reads the path and the
 * moveOrLink mode. execute expands $value(...) placeholders in the path from the form's own data
 * through resolvePath and resolvePathFromDocument, looks up the folder, then links, unlinks and
 * saves the instance. An empty or missing location makes execute a no-op that returns the
 * document, and any session taken from the context is released in the finally block.
 */
package com.seldevia.xforms.engine.adaptor.processor;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.tools.common.LocaleService;
import com.seldevia.xforms.engine.docbase.DocbaseXFormsContext;

import java.text.Collator;
import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.w3c.dom.Document;

public class MoveOrLinkToLocationPostProcessor implements IDocbaseDocumentProcessor
{
    public Document execute(Document document, DocbaseXFormsContext context) throws AdaptorException
    {
        IDfSession session = null;
        try
        {
            if ((m_linkPath != null) && (m_linkPath.length() > 0))
            {
                session = context.getSessionManager().getSession(context.getDocbaseName());

                String resolvedPath = resolvePath(m_linkPath, document);
                IDfFolder folder = session.getFolderByPath(resolvedPath);
                if (folder != null)
                {
                    IDfId documentItem = context.getInstanceId();
                    IDfSysObject factSheet = (IDfSysObject)session.getObject(documentItem);

                    boolean shouldSave = false;

                    //query if the factsheet has already been moved/linked to the new location
                    StringBuilder dql = new StringBuilder();
                    dql.append("dm_sysobject where r_object_id='");
                    dql.append(documentItem);
                    dql.append("'");
                    dql.append(" and any i_folder_id='");
                    dql.append(folder.getObjectId().getId());
                    dql.append("'");
                    // A null or null-valued id means the instance is not yet in the target folder.
                    // The check runs before any unlink, and the move loop skips the target, so
                    // this answer stays valid.
                    IDfId id = session.getIdByQualification(dql.toString());

                    if (m_move)
                    {
                        // The folders are walked from the last one, so an unlink does not shift the
                        // ones still to visit; every folder except the target is removed.
                        int folderIdCount = factSheet.getFolderIdCount();
                        for (int i = folderIdCount - 1; i >= 0; i--)
                        {
                            IDfId folderId = factSheet.getFolderId(i);
                            if (!folderId.equals(folder.getObjectId()))
                            {
                                factSheet.unlink(folderId.getId());
                                shouldSave = true;
                            }
                        }
                    }

                    if (id == null || id.isNull())
                    {
                        factSheet.link(resolvedPath);
                        shouldSave = true;
                    }

                    // The object is saved at most once, and only if a link or an unlink happened;
                    // an instance that is already only in the target folder is left untouched.
                    if (shouldSave)
                    {
                        factSheet.save();
                    }
                }
                else
                {
                    // A missing folder is only logged: the document is returned and no exception
                    // is raised.
                    DfLogger.warn(this, "Unable to find folder path " + resolvedPath,
                            null, null);
                }
            }
            return document;
        }
        catch (DfException e)
        {
            throw new AdaptorException(e);
        }
        finally
        {
            if (session != null)
            {
                context.getSessionManager().release(session);
            }
        }
    }


    /**
     * Replaces each $value(expr) in the path with the text found at expr in the document and keeps
     * all other text as it is. Each expression ends at the first ')' after it, so it cannot itself
     * contain ')'. Example: "/Forms/$value(/data/dept)/x" with dept text HR gives start 7 and sb
     * "/Forms/", then appends "HR", leaves "/x" as the rest, and returns "/Forms/HR/x".
     */
    private String resolvePath(String path, Document document)
    {
        StringBuffer sb = new StringBuffer();
        int start = path.indexOf("$value(");
        while (start != -1)
        {
            sb.append(path.substring(0, start));
            path = path.substring(start);
            if (path.length() > 7 && path.substring(0,7).equals("$value("))
            {
                sb.append(resolvePathFromDocument(path.substring(7, path.indexOf(")")), document));
            }
            path = path.substring(path.indexOf(")") + 1);
            start = path.indexOf("$value(");
        }
        sb.append(path);
        return sb.toString();
    }

    /**
     * Search xml document for textual value pointed by xpath type expression
     */
    private String resolvePathFromDocument(String path, Document doc)
    {
        String value = "";
        JXPathContext context = JXPathContext.newContext(doc);
        // Only the first match is used, and its value is cast to String; no match gives "".
        Iterator pointers = context.iteratePointers(path);
        Pointer pointer = pointers.hasNext() ? (Pointer) pointers.next() : null;
        if (pointer != null)
            value = (String)pointer.getValue();
        return value;
    }

    public void init(IAdaptorConfiguration conf) throws AdaptorException
    {
        m_linkPath = conf.getInitParams().getProperty("location");
        String moveOrLinkValue = conf.getInitParams().getProperty("moveOrLink");
        if (moveOrLinkValue != null && moveOrLinkValue.length() > 0)
        {
            // PRIMARY strength ignores case and accent differences, so "Move" or "MOVE" selects
            // move mode; any other value, or none, keeps link-only mode.
            Collator col = Collator.getInstance(LocaleService.getLocale());
            col.setStrength(java.text.Collator.PRIMARY);
            if (col.compare(moveOrLinkValue, "move") == 0)
            {
                m_move = true;
            }
        }
    }

    public void destroy() throws AdaptorException
    {
    }

    private static final String location = "location";
    private static final String moveOrLink = "moveOrLink";

    private String m_linkPath = null;
    private boolean m_move = false;

}
