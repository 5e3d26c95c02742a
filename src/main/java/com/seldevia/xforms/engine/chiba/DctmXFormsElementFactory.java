package com.seldevia.xforms.engine.chiba;

import com.seldevia.tools.xforms.IXFormsConstants;
import org.apache.xerces.dom.ElementImpl;
import com.seldevia.xforms.ContextAwareModel;
import com.seldevia.xforms.ui.ContextAwareCase;
import com.seldevia.xforms.ui.ContextAwareGroup;
import com.seldevia.xforms.ui.ContextAwareOutput;
import com.seldevia.xforms.ui.ContextAwareSwitch;
import com.seldevia.xforms.ui.ContextAwareTrigger;

import java.lang.reflect.Constructor;

import org.chiba.xml.xforms.Bind;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.XFormsElement;
import org.chiba.xml.xforms.XFormsElementFactory;
import org.chiba.xml.xforms.action.ActionAction;
import org.chiba.xml.xforms.action.DeleteAction;
import org.chiba.xml.xforms.action.DispatchAction;
import org.chiba.xml.xforms.action.InsertAction;
import org.chiba.xml.xforms.action.LoadAction;
import org.chiba.xml.xforms.action.MessageAction;
import org.chiba.xml.xforms.action.RebuildAction;
import org.chiba.xml.xforms.action.RecalculateAction;
import org.chiba.xml.xforms.action.RefreshAction;
import org.chiba.xml.xforms.action.ResetAction;
import org.chiba.xml.xforms.action.RevalidateAction;
import org.chiba.xml.xforms.action.SendAction;
import org.chiba.xml.xforms.action.SetFocusAction;
import org.chiba.xml.xforms.action.SetIndexAction;
import org.chiba.xml.xforms.action.SetValueAction;
import org.chiba.xml.xforms.action.ToggleAction;
import org.chiba.xml.xforms.config.Config;
import org.chiba.xml.xforms.ui.Choices;
import org.chiba.xml.xforms.ui.Common;
import org.chiba.xml.xforms.ui.Copy;
import org.chiba.xml.xforms.ui.Extension;
import org.chiba.xml.xforms.ui.Filename;
import org.chiba.xml.xforms.ui.Item;
import org.chiba.xml.xforms.ui.Itemset;
import org.chiba.xml.xforms.ui.Mediatype;
import org.chiba.xml.xforms.ui.Range;
import org.chiba.xml.xforms.ui.Repeat;
import org.chiba.xml.xforms.ui.RepeatItem;
import org.chiba.xml.xforms.ui.Selector;
import org.chiba.xml.xforms.ui.Submit;
import org.chiba.xml.xforms.ui.Text;
import org.chiba.xml.xforms.ui.Upload;
import org.chiba.xml.xforms.ui.Value;
import org.w3c.dom.Element;

/**
 * Maps XForms DOM elements to Chiba element objects, substituting context-aware variants for the
 * model, output, trigger, group, switch and case elements.
 */
public class DctmXFormsElementFactory extends XFormsElementFactory {
  /**
   * Returns a XFormsElement instance representing the given Element which is
   * part of the given Model.
   * 
   * @param element The Element to create the XFormsElement instance for.
   * @param model The Model the Element is part of.
   * 
   * @return A XFormsElement instance representing the given Element which is
   *         part of the given Model.
   */
  public XFormsElement createXFormsElement(Element element, Model model) {
    // get element's local name
    String name = element.getLocalName();
    // create XFormsElements depending on element's local name
    XFormsElement xformsElement = null;
    // Dispatch uses the local name only; the namespace is not checked, so an element with a
    // matching name from any namespace is handled here.
    if (name.equals("model")) {
      xformsElement = new ContextAwareModel(element);
    } else if (name.equals("instance")) {
      xformsElement = new org.chiba.xml.xforms.Instance(element, model);
    } else if (name.equals("bind")) {
      xformsElement = new Bind(element, model);
    } else if (name.equals("submission")) {
      xformsElement = new Submission(element, model);
    } else if (name.equals("extension")) {
      xformsElement = new Extension(element, model);
    } else if (name.equals("input")
        || name.equals("secret") || name.equals("textarea")) {
      xformsElement = new Text(element, model);
    } else if (name.equals("output")) {
      xformsElement = new ContextAwareOutput(element, model);
    } else if (name.equals("upload")) {
      xformsElement = new Upload(element, model);
    } else if (name.equals("range")) {
      xformsElement = new Range(element, model);
    } else if (name.equals("trigger")) {
      xformsElement = new ContextAwareTrigger(element, model);
    } else if (name.equals("submit")) {
      xformsElement = new Submit(element, model);
    } else if (name.equals("select")) {
      // The single-select test comes before the expanded test, so an element that passes both
      // becomes a SingleSelect.
      if (SingleSelect.isSingleSelect(element)) {
        xformsElement = new SingleSelect(element, model);
      } else if (ExpandedSelect.isExpanded(element)) {
        xformsElement = new ExpandedSelect(element, model);
      } else {
        xformsElement = new Selector(element, model);
      }
    } else if (name.equals("select1")) {
      // select1 reuses the generic Selector with multiple selection turned off.
      Selector selector = new Selector(element, model);
      selector.setMultiple(false);
      xformsElement = selector;
    } else if (name.equals("choices")) {
      xformsElement = new Choices(element, model);
    } else if (name.equals("item")) {
      xformsElement = new Item(element, model);
    } else if (name.equals("value")) {
      xformsElement = new Value(element, model);
    } else if (name.equals("filename")) {
      xformsElement = new Filename(element, model);
    } else if (name.equals("mediatype")) {
      xformsElement = new Mediatype(element, model);
    } else if (name.equals("label") || name.equals("help")
        || name.equals("hint") || name.equals("alert")) {
      xformsElement = new Common(element, model);
    } else if (name.equals("group")) {
      // Under DOM, getAttributeNS returns an empty string for a missing attribute, so equals is
      // not called on null here.
      if (element.getAttributeNS("http://www.w3.org/2002/xforms", "appearance")
          .equals("repeated")) {
        xformsElement = new RepeatItem(element, model);
      } else {
        xformsElement = new ContextAwareGroup(element, model);
      }
    } else if (name.equals("switch")) {
      xformsElement = new ContextAwareSwitch(element, model);
    } else if (name.equals("case")) {
      xformsElement = new ContextAwareCase(element, model);
    } else if (name.equals("repeat") || hasRepeatAttributes(element)) {
      xformsElement = new Repeat(element, model);
    } else if (name.equals("itemset")) {
      xformsElement = new Itemset(element, model);
    } else if (name.equals("copy")) {
      xformsElement = new Copy(element, model);
    } else if (name.equals("action")) {
      xformsElement = new ActionAction(element, model);
    } else if (name.equals("dispatch")) {
      xformsElement = new DispatchAction(element, model);
    } else if (name.equals("rebuild")) {
      xformsElement = new RebuildAction(element, model);
    } else if (name.equals("recalculate")) {
      xformsElement = new RecalculateAction(element, model);
    } else if (name.equals("revalidate")) {
      xformsElement = new RevalidateAction(element, model);
    } else if (name.equals("refresh")) {
      xformsElement = new RefreshAction(element, model);
    } else if (name.equals("setfocus")) {
      xformsElement = new SetFocusAction(element, model);
    } else if (name.equals("load")) {
      xformsElement = new LoadAction(element, model);
    } else if (name.equals("setvalue")) {
      xformsElement = new SetValueAction(element, model);
    } else if (name.equals("send")) {
      xformsElement = new SendAction(element, model);
    } else if (name.equals("reset")) {
      xformsElement = new ResetAction(element, model);
    } else if (name.equals("message")) {
      xformsElement = new MessageAction(element, model);
    } else if (name.equals("toggle")) {
      xformsElement = new ToggleAction(element, model);
    } else if (name.equals("insert")) {
      xformsElement = new InsertAction(element, model);
    } else if (name.equals("delete")) {
      xformsElement = new DeleteAction(element, model);
    } else if (name.equals("setindex")) {
      xformsElement = new SetIndexAction(element, model);
    } else
    // look for custom controls and actions
    {
      // Custom mappings are consulted only when no built-in name matched, so they cannot replace
      // the built-in classes.
      xformsElement = createCustomXFormsElement(name, element, model);
      if (xformsElement == null) {
        // When nothing matches, null is returned and no user data is attached to the element.
        return null;
      }
    }
    // associate XFormsElement instance with Element for reverse lookups
    ((ElementImpl) element).setUserData(xformsElement);
    return xformsElement;
  }

  /**
   * This method loads the custom element class based on the name of the element
   * passed in as specified in the Chiba configuration, instance of which is
   * then invoked with the element and model passed to it.
   * 
   * @param name element's tag name
   * @param element DOM element for which an XFormsElement needs to be
   *        created
   * @param model containing Model that wraps the element
   */
  private XFormsElement createCustomXFormsElement(String name,
      Element element, Model model) {
    XFormsElement xformsElement = null;
    try {
      // look up custom element classes using the element name (actions +
      // controls)
      String className = Config.getInstance().getCustomXFormsControl(name);
      // A null or empty name means there is no control mapping.
      if ((className == null) || (className.length() == 0)) {
        className = Config.getInstance().getCustomAction(name);
      }
      if ((className != null) && (className.length() > 0)) {
        // there is a custom class mapped to handle elements with this name,
        // so get a handle to the class and create a new instance of it
        Class elementClass = Class.forName(className);
        Class[] constructArgs = { Element.class, Model.class };
        Constructor elementConstructor = elementClass
            .getConstructor(constructArgs);
        Object[] args = new Object[] { element, model };
        xformsElement = (XFormsElement) elementConstructor.newInstance(args);
      }
    } catch (Exception ex) {
      // Any failure to load or construct the class is printed and yields null, so the element is
      // left without an XFormsElement.
      ex.printStackTrace();
    }
    return xformsElement;
  }

  /**
   * Checks if the given element is a Control element.
   */
  public static boolean isControlElement(Element element) {
    final String elemName = element.getLocalName();
    final String nsURI = element.getNamespaceURI();
    // Both conditions must hold: the namespace is either the XForms or the Documentum one, and the
    // local name is in the control set.
    return ("http://www.w3.org/2002/xforms".equals(nsURI)
        || "http://www.seldevia.com/schemas/xforms".equals(nsURI))
        && IXFormsConstants.ALL_ELEMENT_CONTROL_SET.contains(elemName);
  }
}
