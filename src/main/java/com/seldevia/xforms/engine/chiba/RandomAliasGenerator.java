/*
 * Builds an alias from the prefix and a random hexadecimal suffix, ignoring the element.
 */
package com.seldevia.xforms.engine.chiba;

import org.w3c.dom.Element;

public class RandomAliasGenerator implements AliasGenerator
{
    /* (non-Javadoc)
     * @see com.seldevia.xforms.engine.chiba.AliasGenerator#generate(java.lang.String, org.w3c.dom.Element)
     */
    @Override
    public String generate(String prefix, Element e)
    {
        // The random value is truncated to 0 to 9999, giving a suffix from "0" to "270f".
        return prefix + Integer.toHexString((int)(Math.random()*10000));
    }

}
