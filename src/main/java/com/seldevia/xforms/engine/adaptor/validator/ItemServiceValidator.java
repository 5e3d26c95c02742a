package com.seldevia.xforms.engine.adaptor.validator;

import com.seldevia.fc.client.DfService;
import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;
import com.seldevia.xforms.engine.adaptor.IServiceAdaptor;

/**
 * <code>ItemServiceValidator</code> is a convenience class (DFC DfService) that should be extended when implementing
 * <code>IItemValidator</code> adaptors. <code>IServiceAdaptor</code> defines: <blockquote>
 * 
 * <pre>
 * 
 *           public void destroy() throws AdaptorException;
 *           
 *           public void init(IAdaptorConfiguration config) throws AdaptorException;
 *  
 * </pre>
 * 
 * The methods are needed to ensure that the engine understands the contract of initializing and destroying an
 * <code>IAdaptor</code> of a <code>IServiceAdaptor</code> at classloading time from its configuration.
 * 
 * @see IServiceAdaptor
 * @see ItemValidator
 */
public abstract class ItemServiceValidator extends DfService implements IServiceAdaptor, IItemValidator
{
        
    public ItemServiceValidator()
    {
        
    }

    /**
     * Dispatches through the shared helper, which picks the typed method from the interfaces the
     * subclass implements. A subclass that implements none of them always passes validation.
     */
    public boolean validateValue(Object value) throws AdaptorException
    {
        return ItemValidator.validateValueHelper(this,value);
    }
    
    /**
     * Called by the engine when the adaptor is loaded from its configuration, before any
     * validation call.
     */
    public abstract void init(IAdaptorConfiguration config) throws AdaptorException;

    public abstract void destroy() throws AdaptorException;
   
}
