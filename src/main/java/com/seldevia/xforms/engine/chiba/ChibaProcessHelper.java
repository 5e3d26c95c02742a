package com.seldevia.xforms.engine.chiba;

import com.seldevia.tools.util.DOMUtility;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static DOM migrations that add a dmxfm:validateAll step to older form templates.
 */
public final class ChibaProcessHelper {

  /**
   * Migrate old XForms form templates which use a "runtime-event" to trigger
   * the "Search" action.
   * <p>
   * For every "runtime-event" element whose value is "onClickSearch" or
   * "onClickGo", a "validateAll" element is added to the sibling
   * "xforms:action" element unless one is already there.
   * </p>
   * 
   * @param instanceDoc instance XML document
   */
  public static void migrateSearchAndGoButtons(Document instanceDoc) {
    final NodeList searchControls = instanceDoc.getElementsByTagNameNS(
        "http://www.seldevia.com/schemas/xforms", "runtime-event");
    final int nControls = searchControls.getLength();
    for (int controlIndex = 0; controlIndex < nControls; controlIndex++) {
      // A search or go button is marked by a "runtime-event" element
      // holding "onClickSearch" or "onClickGo".
      final Element eleRuntimeEvent = (Element) searchControls
          .item(controlIndex);
      // Only a runtime-event with exactly one child node, normally its text, is checked. Empty
      // elements and elements with mixed content are skipped.
      final NodeList nodes = eleRuntimeEvent.getChildNodes();
      if (nodes.getLength() == 1) {
        final String value = nodes.item(0).getNodeValue();
        if ("onClickSearch".equals(value)
            || "onClickGo".equals(value)) {
          // look up the "validateAll" node from all the sibling of this
          // eleRuntimeEvent
          final Node parent = eleRuntimeEvent.getParentNode();
          final NodeList children = parent.getChildNodes();
          boolean found = false;
          Element xformsAction = null;
          int nChildren = children.getLength();
          for (int childIndex = 0; childIndex < nChildren; childIndex++) {
            Node child = children.item(childIndex);
            // Siblings are matched by the qualified name "xforms:action", so an action written
            // with another prefix is not recognised here. When no action holds validateAll,
            // xformsAction ends up as the last matching sibling.
            if ("xforms:action".equals(children.item(childIndex)
                .getNodeName())) {
              xformsAction = (Element) children.item(childIndex);
              NodeList gChildren = child.getChildNodes();
              for (int gindex = 0, gChildCount = gChildren.getLength(); gindex < gChildCount; gindex++) {
                if ("dmxfm:validateAll".equals(gChildren.item(gindex)
                    .getNodeName())) {
                  found = true;
                  break;
                }
              }

              if (found) {
                break;
              }
            }
          }

          // validateAll goes into that last xforms:action sibling. If there is none, a new action
          // is created in front of the runtime-event.
          if (!found) {
            createValidateAllActionElement(instanceDoc, parent, xformsAction,
                eleRuntimeEvent);
          }
        } // end onClickSearch||onClickGo
      }
    } // end for-loop
  }

  /*
   * migrate filterset using the following xml fragment:
   * 
   * <dmxfm:filterset name="sds">
   * 
   * <xforms:action>
   * 
   * <dmxfm:validateAll/>
   * 
   * </xforms:action>
   * 
   * </dmxfm:filterset>
   */
  public static void migrateFilterset(Document instanceDoc) {
    final NodeList filtersets = instanceDoc.getElementsByTagNameNS(
        "http://www.seldevia.com/schemas/xforms", "filterset");
    final int filtersetCount = filtersets.getLength();
    for (int controlIndex = 0; controlIndex < filtersetCount; controlIndex++) {
      final Element eleFilterset = (Element) filtersets.item(controlIndex);
      boolean found = false;
      // xformsAction is never assigned here, so a missing validateAll always goes into a newly
      // appended xforms:action.
      Element xformsAction = null;

      // Unlike the button migration, actions and validateAll are matched here by namespace and
      // local name, not by prefix.
      List<Element> actions = DOMUtility.getChildren(eleFilterset,
          "http://www.w3.org/2002/xforms", "action");
      for (Element action : actions) {
        List<Element> validateAlls = DOMUtility.getChildren(action,
            "http://www.seldevia.com/schemas/xforms", "validateAll");
        if (validateAlls.size() > 0) {
          found = true;
          break;
        }
      }

      if (!found) {
        createValidateAllActionElement(instanceDoc, eleFilterset, xformsAction,
            null);
      }
    } // end for-loop
  }

  /**
   * Add "validateAll" element to the "xforms:action" element so that the same
   * functionality is preserved if it is not there.
   */
  private static void createValidateAllActionElement(Document instanceDoc,
      Node parent, Element xformsAction, Element eleRuntimeEvent) {
    // A null action means a new one is needed. It goes just before the runtime-event when one is
    // given, and otherwise at the end of the parent.
    if (xformsAction == null) {
      // create "xforms:action" node and insert just before the runtime-event
      // element
      xformsAction = instanceDoc.createElementNS("http://www.w3.org/2002/xforms",
          "xforms:action");
      if (eleRuntimeEvent != null) // runtime-event is an existing element
      {
        parent.insertBefore(xformsAction, eleRuntimeEvent);
      } else // no runtime-element is found
      {
        parent.appendChild(xformsAction);
      }
    }

    Element eleValidateAll = instanceDoc.createElementNS(
        "http://www.seldevia.com/schemas/xforms", "dmxfm:validateAll");

    // check if xforms:action is just created with empty childNodes
    if (xformsAction.getChildNodes().getLength() > 0) {
      Node firstChild = xformsAction.getChildNodes().item(0);
      xformsAction.insertBefore(eleValidateAll, firstChild);
    } else {
      // xforms:action child node list is empty
      xformsAction.appendChild(eleValidateAll);
    }
  }
}
