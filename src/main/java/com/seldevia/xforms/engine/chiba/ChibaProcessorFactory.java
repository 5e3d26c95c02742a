/*
 * Creates ChibaProcessor objects, each built from the context, the factory's inherited attributes
 * and the current alias generator, which starts as a RandomAliasGenerator.
 */
package com.seldevia.xforms.engine.chiba;

import com.seldevia.xforms.engine.AbstractXFormsProcessorFactory;
import com.seldevia.xforms.engine.XFormsContext;
import com.seldevia.xforms.engine.XFormsProcessor;
import com.seldevia.xforms.engine.XFormsProcessorException;

public class ChibaProcessorFactory extends AbstractXFormsProcessorFactory {

  private AliasGenerator aliasGenerator = new RandomAliasGenerator();

  /**
   * Rejects null so newInstance never passes a null generator; processors created earlier keep the
   * generator they were given.
   */
  void setAliasGenerator(AliasGenerator aliasGenerator) {
    if (aliasGenerator == null)
      throw new NullPointerException("aliasGenerator");
    this.aliasGenerator = aliasGenerator;
  }

  public XFormsProcessor newInstance(XFormsContext xfctx)
      throws XFormsProcessorException {
    return new ChibaProcessor(xfctx, getAttributes(), aliasGenerator);
  }
}
