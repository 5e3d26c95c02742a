/*
 * Produces the HTML body of a stored form so that a stylesheet can embed it inside another form.
 * getInnerForm looks up the form's id and version stamp through XFormServiceUtil and compares them
 * with a single static PreviewDocumentCache entry. Only when they differ does
 * getPreviewDocumentWithHTML load the preview document, run it through a Chiba processor
 * configured by getChibaProcessorFactory, and keep the rendered HTML. render trims that output to
 * the body contents and makes sure it starts with a byte order mark. The one cached entry holds a
 * single form at a time for all callers.
 */
package com.seldevia.xforms.engine.xslt;

import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.nls.NlsResourceBundle;
import com.seldevia.xforms.engine.DefaultXFormsContext;
import com.seldevia.xforms.engine.DefaultXFormsDocument;
import com.seldevia.xforms.engine.NullSubmissionHandler;
import com.seldevia.xforms.engine.chiba.ChibaProcessor;
import com.seldevia.xforms.engine.chiba.ChibaProcessorFactory;
import com.seldevia.xforms.engine.schema.NullSchema;

import java.io.File;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.Logger;

public final class InnerFormRenderer
{

    /**
     * resourceBundle
     */
    private static final NlsResourceBundle m_resourceBundle = new NlsResourceBundle("com.seldevia.xforms.engine.xslt.InnerFormNlsProp");

    /**
     * Holds only the most recently rendered form; a request for any other id or stamp replaces it.
     */
    private static PreviewDocumentCache previewDoc = null;
    private static Logger logger = Logger.getLogger(InnerFormRenderer.class);
    

    /**
     * This method is called in XSL file.
     */
    public static String getInnerForm(String formName, String l, String repository)
    {
        Locale locale = LocaleService.createLocale(l);
        try
        {
            XFormServiceUtil xFormsServiceUtilInstance = XFormServiceUtil.getXFormsServiceUtil(repository);

            String formId = xFormsServiceUtilInstance.getFormIdByName(formName);
            int ivStamp = xFormsServiceUtilInstance.getFormIVStampById(formId);
            // A key-only instance, without HTML, used just for the equals check, which matches on
            // form id and stamp. Against the initial null it is unequal, so the first call always
            // renders.
            PreviewDocumentCache doc =  new PreviewDocumentCache(formId, ivStamp);
        
            // Every time, when we render a form, we check from previewDoc, if the formName is same
            // and document Internal Version number is same, there is not change to the form document
            // we need not re-create the html. 
            if(!doc.equals(previewDoc))
            {
                previewDoc = getPreviewDocumentWithHTML(formId, locale, repository);
            }
            return previewDoc.getHtml();
        }
        catch (Exception e)
        {
            Logger.getLogger(InnerFormRenderer.class).error(e.toString(), e);
            // An exception whose message is exactly "LayoutDoesNotExist" gets a localized
            // layout-not-found text. Any other failure returns the generic text followed by the
            // exception's toString, so errors never reach the stylesheet.
            if("LayoutDoesNotExist".equals(e.getMessage()))
            {
                return m_resourceBundle.getString("MSG_INNER_FORM_COULD_NOT_BE_DISPLAYED",locale)
                        +m_resourceBundle.getString("MSG_INNER_FORM_LAYOUT_NOT_FOUND", locale);
            }
            else
                return m_resourceBundle.getString("MSG_INNER_FORM_COULD_NOT_BE_DISPLAYED",locale) + e.toString();
        }

    }

    private static PreviewDocumentCache getPreviewDocumentWithHTML(String formId, Locale locale, String repository)
            throws Exception
    {
        XFormServiceUtil xFormsServiceUtilInstance = XFormServiceUtil.getXFormsServiceUtil(repository);
        PreviewDocumentCache doc = xFormsServiceUtilInstance.getPreviewDocument(new DfId(formId), locale);
        ChibaProcessorFactory factory = getChibaProcessorFactory(doc.getFormName(), locale, repository);
        
        NullSchema schema = new NullSchema();
        DefaultXFormsDocument document = new DefaultXFormsDocument(null, doc.getDocument(), schema, null);
        DefaultXFormsContext context = new DefaultXFormsContext(document, null,
                new NullSubmissionHandler(), false, true, locale);
        ChibaProcessor processor = (ChibaProcessor) factory.newInstance(context);
        doc.setHtml(render(processor));
        // The DOM is dropped once the HTML exists, so the cached entry keeps only the rendered
        // markup.
        doc.setDocument(null);
        return doc;
    }

    private static ChibaProcessorFactory getChibaProcessorFactory(String formName, Locale locale, String repository)
    {
        ChibaProcessorFactory factory = new ChibaProcessorFactory();
        // The config and stylesheet paths are relative to the process working directory.
        factory.setAttribute("configFile", new File("./Engine/config/chiba.xml"));
        factory.setAttribute("stylesheetRoot", new File("./Engine/render/xslt"));
        factory.setAttribute("full-css-support", "false");
        factory.setAttribute("form-name", formName);
        factory.setAttribute("preview-imagelink-path", getDownloadedImagesFolderPath(repository));
        factory.setAttribute("locale", locale.getLanguage());
        factory.setAttribute("inner-form", "true");
        factory.setAttribute("viewer-provider", "Daeja");

        return factory;
    }

    private static String render(ChibaProcessor processor) throws Exception
    {
        StringWriter fw = new StringWriter();
        processor.render(fw, null);
        fw.close();
        String html = fw.getBuffer().toString();
        // When a "<body " tag is found past position 0, only the text between the end of that tag
        // and "</body>" is kept; otherwise the whole output is used.
        int bodyTagIndex = html.indexOf("<body ");
        if (bodyTagIndex > 0)
            html = html.substring(html.indexOf(">", bodyTagIndex) + 1, html.indexOf("</body>"));
        // A leading U+FEFF is added when it is missing, so every returned string starts with the
        // mark.
        if (!hasUTF8BOM(html))
        {
            StringBuffer sb = new StringBuffer(html);
            sb.insert(0, (char)0xFEFF);
            html = sb.toString();
        }
        return html;
    }

    private static boolean hasUTF8BOM(String html)
    {
        boolean hasIt = false;
        if(html != null && html.length() > 0) {
            // the byte order mark is the character U+FEFF
            char c = html.charAt(0);
            if(c == 0xFEFF) hasIt = true;
        }
        return hasIt;
    }
    
    /**
     * Returns the per-repository images folder under the user directory from DfPreferences,
     * creating it if absent. It returns null when there are no preferences or the user directory
     * is not an existing directory. A failed mkdirs is only logged, and the path is still
     * returned.
     */
    private static String getDownloadedImagesFolderPath(String repositoryName){

        // Images folder =<UserProfileDir>\FormsBuilder\download\images\ <Repository Name>
        DfPreferences pref = DfPreferences.getInstance();
        String basePath = null;
        if (pref != null)
        {
            String userDir = pref.getUserDirectory();
            if(userDir!=null && new File(userDir).isDirectory())
            {
                File basePathFile = new File(userDir, "FormsBuilder\\download\\images\\"+repositoryName);
                if(!basePathFile.exists())
                {
                    if (!basePathFile.mkdirs())
                    {   
                        logger.warn("Unable to create directory " + basePathFile.getAbsolutePath());
                    }
                }
                basePath = basePathFile.getPath();
            }    
        }
        return basePath;
    }
    
      

}
