package com.seldevia.xforms.engine;

import java.util.Iterator;

/**
 *	<code>XFormsRequest</code> objects are used by <code>XFormsProcessor</code>
 *  instances to obtain the information that resides in the forms page from
 *  which a request originated. 
 */

public interface XFormsRequest {

    /**
     * Return an java.util.Iterator of aliases with request parameters.
     *
	 * @return Iterator	
	 */	
    Iterator getAliases();

	/**
	 * Returns the values of the parameters sent with the request.
	 * Use getAlases() to get the supported aliases of parameters.
	 * @param alias  alias of the parameter which must be supported.
	 * @return	String[]	An array of values of the requested parameter. If the requested paramter does not exist, returns null.
	 *					 
	 */
    String[] getValues(String alias);
        
}
