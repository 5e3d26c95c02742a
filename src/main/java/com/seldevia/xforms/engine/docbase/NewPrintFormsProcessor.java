/*
 * Prepares a print form: on construction it wraps the ODF layout stream in a PrintFormsContent and
 * runs the initializer adaptors declared in the schema against the instance data in it, writing
 * their results back into that content. The schema comes from the form object's schema id, read
 * through a repository session. getInstanceDocument then exposes the initialized instance, and
 * isInitializerExecuted reports whether at least one initializer returned. getContent separately
 * loads the layout and keeps a deep copy as its own Document.
 */
package com.seldevia.xforms.engine.docbase;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.AdaptorSpec;
import com.seldevia.tools.adaptor.AdaptorSpecBuilder;
import com.seldevia.tools.datamodel.util.DataUtility;
import com.seldevia.tools.util.DOMUtility;
import com.seldevia.xforms.docbase.IDctmForm;
import com.seldevia.xforms.engine.XFormsProcessorException;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.adaptor.AdaptorInfo;
import com.seldevia.xforms.engine.adaptor.IAdaptor;
import com.seldevia.xforms.engine.adaptor.initializer.IDateInitializer;
import com.seldevia.xforms.engine.adaptor.initializer.InitializerExecutor;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorDebugLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorErrorLogging;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorInfoLoggingItems;
import com.seldevia.xforms.engine.adaptor.logging.AdaptorLogging;
import com.seldevia.xforms.engine.schema.Schema;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.jxpath.Pointer;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NewPrintFormsProcessor {
    private Document content;
    private Schema schema;
    
    private DocbasePrintFormsContext context;
    
    /**
     * Holds the instance data that the initializer pass reads and writes; it is created before
     * that pass runs.
     */
    private PrintFormsContent printFormContent = null;
    
    public NewPrintFormsProcessor(DocbasePrintFormsContext ctx) 
    {
        this.context = ctx;
        printFormContent = new PrintFormsContent(context.getOdfLayoutStream());
        // Runs during construction, so building this object already opens a repository session for
        // the schema and calls the adaptors; with a null adaptor context nothing is initialized.
        executeItemIntializer(context.getAdaptorContext());
    }

    public Document getInstanceDocument()
    {
        return printFormContent.getInstanceDocument();
    }
    
    /**
     * The schema id is read from the form object. Any failure is thrown as an
     * XFormsProcessorException, the schema stays null, and the next call retries. The session is
     * released on every path.
     */
    protected synchronized Schema getSchema() throws XFormsProcessorException
    {
    	if(schema == null)
    	{
    		IDfSession session = null;
    		
    		try
    		{
    			session = context.getSessionManager().getSession(context.getDocbaseName());
    			IDctmForm formObject = (IDctmForm)session.getObject(context.getTemplateId());
    			String aSchemaId = formObject.getSchemaId().toString();
    			schema = new DocbaseSchema(context, aSchemaId);
    		}
    		catch(Exception e)
    		{
    			throw new XFormsProcessorException(e);
    		}
    		finally
    		{
    			context.getSessionManager().release(session);
    		}    		
    	}
    	return schema;    
    }
    
    protected synchronized Document getContent() throws XFormsProcessorException
    {
    	if(content == null)
    	{
    		try
    		{
    			content = DOMUtility.loadDocument(context.getOdfLayoutStream());    
    			// The deep clone gives this object a Document apart from the one DOMUtility
    			// returned.
    			content = (Document)content.cloneNode(true);
    		}
	    	catch(Exception e)
	    	{
	    		throw new XFormsProcessorException(e);
	    	}
    	}
    	
    	return content;
    }
    
    private void executeItemIntializer(AdaptorContext adaptorContext){
               
    	try {
    		if (adaptorContext != null)
    		{
    			String aTemplateName = context.getTemplateName();
    			String anInstanceId = context.getInstanceIdAsString();
                    
    			// A schema failure surfaces as the XFormsProcessorException caught at the end,
    			// which prints it and skips the whole pass.
    			Map aMap = getSchema().getXPaths();
    			for (Iterator iter = aMap.keySet().iterator(); iter.hasNext();) 
    			{ 											 
    				String anXPath = (String) iter.next();
    				
    				// XPath: /this skip the tree root						
    				if (anXPath.lastIndexOf("/") == 0) continue;
                        
					// Along with the root check above ("/form" has its only slash at index 0 and
					// is skipped, "/form/date" is kept), only element declarations below the root
					// reach the initializer lookup.
					if (!(aMap.get(anXPath) instanceof ElementDecl)) continue;                     
                        	   				                         	                        
					try 
					{                          
						// Elements with no initializer spec give null and are skipped.
						AdaptorSpec aSpec = AdaptorSpecBuilder.getInitializerItemSpec((ElementDecl)aMap.get(anXPath));
						if (aSpec == null) continue;
                            
						AdaptorInfo anAdaptor = null;
						List aValues = null;
						try 
						{
							anAdaptor = adaptorContext.getAdaptor(aSpec.getAdaptor());
						}
						catch (AdaptorException e) 
						{
							// An adaptor that cannot be obtained is logged with its configuration
							// and only this path is skipped.
							AdaptorInfoLoggingItems anInfo = new AdaptorInfoLoggingItems(adaptorContext.getAdaptorConfiguration(aSpec.getAdaptor()), null, null, null);                                
							DfLogger.error("com.seldevia.xforms.adaptor", (new AdaptorErrorLogging(e, 
															aTemplateName, 
															anInstanceId, 
															anXPath, 
															anInfo)).toString(), null, null);
							continue;
						}
                            
						InitializerExecutor anExecutor = 
							new InitializerExecutor(anAdaptor, aSpec, null , null);
                            
						XMLType aType = ((ElementDecl)aMap.get(anXPath)).getType();
						// The base type name is used when the type has one, so a type derived from
						// date passes "date", which turns off the time-zone formatting below.
						String aTypeName = aType.getBaseType() != null ? aType.getBaseType().getName() : aType.getName();								

						// The current values are the executor's input: each non-null pointer's
						// value when more than one node matches, otherwise the single node's
						// value.
						int nodesetCount = printFormContent.countNodeset(anXPath); 
						Vector values = new Vector();	
						if(nodesetCount > 1)
						{
							// multi-occurrence value
							Iterator pointerIter = printFormContent.getPointerIterator(anXPath);
							while(pointerIter.hasNext())
							{
								Pointer pointer = (Pointer)pointerIter.next();
								if(pointer != null)
									values.add(pointer.getValue());
							}
						}
						else
						{
							// single-occurrence value
							Object itemValue = printFormContent.getNodeValue(anXPath);											
							values.add(itemValue);							
						}
												                                
						AdaptorInfoLoggingItems anInfo = 
							new AdaptorInfoLoggingItems(anAdaptor.getConfiguration(), aSpec, values, null);
						try 
						{
							long aMarkTime = System.currentTimeMillis(); 
							// Only the execute call is timed; the result log line reuses the
							// request log line's id so the two can be matched.
							aValues = anExecutor.execute(values, aTypeName);                                                            
							long aMarkTime2 = System.currentTimeMillis();
							AdaptorLogging anAdaptorLogging = new AdaptorDebugLogging(aTemplateName, anInstanceId, anXPath, anInfo);
							DfLogger.debug("com.seldevia.xforms.adaptor", anAdaptorLogging.toString(), null, null);
							AdaptorLogging aResultLogging = new AdaptorDebugLogging(Long.valueOf(aMarkTime2 - aMarkTime), aValues);
							aResultLogging.setId(anAdaptorLogging.getId());
							DfLogger.debug("com.seldevia.xforms.adaptor", aResultLogging.toString(), null, null);
						} 
						catch (Exception e) 
						{
							// A failing initializer is logged with its inputs and the path is
							// skipped, leaving its nodes unchanged.
							DfLogger.error("com.seldevia.xforms.adaptor", (new AdaptorErrorLogging(e, 
														aTemplateName, 
														anInstanceId, 
														anXPath, 
														anInfo)).toString(), null, null);
							continue;
						}
                                
						// Becomes true once any initializer has returned without throwing,
						// whatever it returned.
						if (initializerExecuted == false) 
						{
							initializerExecuted = true;
						}
                                
						// With several results and several nodes, the path is first set to empty,
						// then each node whose key attribute is among the results takes that key:
						// results [a, c] on nodes keyed a, b, c set the first and third. With
						// several results and at most one node, only the first result is written.
						if (aValues.size() > 1) 
						{
							if (nodesetCount > 1) 
							{
								// keep the value of each node whose key is among the initializer values
								printFormContent.setNodeValue(anXPath, "");
								Iterator axisIter = printFormContent.getPointerIterator(anXPath);
								while(axisIter.hasNext())
								{
									Pointer pointer = (Pointer)axisIter.next();
									if(pointer == null) continue;
									Node node = (Node)pointer.getNode();
									Node keyAttr = node.getAttributes().getNamedItem("key");
									if (keyAttr != null) 
									{
										if(aValues.contains(keyAttr.getNodeValue()))
											pointer.setValue(keyAttr.getNodeValue());
									}
								}
	                            
								continue; //next node
							}							                                   
							
							printFormContent.setNodeValue(anXPath, aValues.get(0).toString());
							continue;
						} 
						else 
						{
							// Reached with exactly one result; an empty result list also lands
							// here, where get(0) throws and the per-path catch prints the trace.
							IAdaptor anAdaptorImpl = (IAdaptor)anAdaptor.getImplementation();
							String aNodeValue = "";
							boolean isTimezoneAdjusted = false;
							// Results of a date initializer are reformatted to
							// yyyy-MM-dd'T'HH:mm:ss in the preference time zone unless the element
							// type is date, case ignored, in which case the first result is
							// written as it is.
							if((anAdaptorImpl instanceof IDateInitializer) && !aTypeName.equalsIgnoreCase("date"))
							{
								
								isTimezoneAdjusted = true;
								
								aNodeValue = DataUtility.formatTimeZone(aValues.get(0).toString(), 
										"yyyy-MM-dd'T'HH:mm:ss", 
										TimeZone.getTimeZone(DfPreferences.getInstance().getTimeZone()));									
								
								
							}																						
							
							// The chosen value goes to every matching node, or through
							// setNodeValue when at most one node matches.
							if(nodesetCount > 1)
							{
								Iterator pointerIter = printFormContent.getPointerIterator(anXPath);
								while(pointerIter.hasNext())
								{
									Pointer pointer = (Pointer)pointerIter.next();
									if(pointer == null) continue;
									pointer.setValue(isTimezoneAdjusted ? aNodeValue : aValues.get(0).toString());
								}
							}                               
							else
							{
								printFormContent.setNodeValue(anXPath, isTimezoneAdjusted ? aNodeValue : aValues.get(0).toString());
							}	
						}
					} 
					catch (Exception e) 
					{
						// Any other failure for this path is printed and the loop moves on to the
						// next path.
						e.printStackTrace();
					}
                    
    			}
    		}
    	} catch (XFormsProcessorException e) {
    		e.printStackTrace();
    	}
    }     
    
    /**
	 * Whether the initializer has been executed for this document.
	 */
	public boolean isInitializerExecuted() {
		return initializerExecuted;
	}
    /**
     * Field initializers run before the constructor body, so this false is set before the
     * constructor's initializer pass can change it to true.
     */
    private boolean initializerExecuted = false;
}
