package com.seldevia.xforms.engine.chiba;

import org.w3c.dom.Element;

/**
 * Alias generator interface.
 */
public interface AliasGenerator {
  /**
   * Invoked to generate an alias for a resource.
   * 
   * @param name resource name
   * @param sdoc resource element
   * @return generated alias
   */
  String generate(String name, Element sdoc);
}
