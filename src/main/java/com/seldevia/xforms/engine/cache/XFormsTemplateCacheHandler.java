/*
 * Passes the key, session manager and docbase to the inherited cache handler and names the cache
 * it works on as "XFormsTemplateCache".
 */
package com.seldevia.xforms.engine.cache;

import com.seldevia.fc.client.IDfSessionManager;

import java.io.Serializable;

public class XFormsTemplateCacheHandler extends AbstractXFormsCacheHandler
{
  public XFormsTemplateCacheHandler(Serializable key,
    IDfSessionManager sessionManager, String docbase)
  {
    super(key, sessionManager, docbase);
  }

  @Override
  protected String getCacheName()
  {
    return "XFormsTemplateCache";
  }  
  
}
