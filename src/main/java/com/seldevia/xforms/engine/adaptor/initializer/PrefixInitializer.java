/*
 * String initializer that prepends the prefix init parameter to the entered value.
 */
package com.seldevia.xforms.engine.adaptor.initializer;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.adaptor.configuration.IAdaptorConfiguration;

/**
 * Prefix initializer implementation.
 */
public class PrefixInitializer extends ItemInitializer implements IStringInitializer {

    private String prefix = null;

    public PrefixInitializer() {
    }

    public void init(IAdaptorConfiguration config) throws AdaptorException {

        String initParam = config.getInitParams().getProperty("prefix");
        // Without a prefix parameter the field stays null and getInitialString returns the value
        // unchanged; destroy resets it to null in the same way.
        if (initParam != null) {
            prefix = initParam;
        }
    }
    
    public void destroy() throws AdaptorException {
        this.prefix = null;
    }

    public String getInitialString(String value) throws AdaptorException {
        String newValue = value;
        if (prefix != null) {
            // With prefix "INV-", "42" becomes "INV-42"; a null value gives "INV-null" through
            // string concatenation.
            newValue = prefix + value;
        }
        return newValue;
    }
    
}
