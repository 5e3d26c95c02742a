package com.seldevia.xforms.engine.adaptor.logging;

import com.seldevia.fc.impl.util.StringUtil;
import com.seldevia.tools.adaptor.IAdaptorParameter;
import com.seldevia.tools.adaptor.IAdaptorParameterInfo;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import com.seldevia.tools.util.DOMUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.exolab.castor.xml.schema.Schema;
import org.w3c.dom.Document;

/**
 * Logging items for all the info collected in adaptor logging.
 */

public class AdaptorLoggingItems
{
   private Map<String, Object> map;

   /**
    * Holds keys in first-insertion order so output order follows the order of setValue calls,
    * which HashMap alone would not keep.
    */
   private List<String> list;

   protected static final String TAB = "    ";

   /**
    * Construtor.
    */
   public AdaptorLoggingItems()
   {
      map = new HashMap<String, Object>();
      list = new Vector<String>();
   }

   /**
    * Set the value for one log item.
    * 
    * @param key The key of the log item.
    * @param value The value of the log item.
    */
   public void setValue(String key, Object value)
   {
      map.put(key, value);
      // Re-setting a key replaces its value but keeps its original position.
      if (!list.contains(key))
      {
         list.add(key);
      }
   }

   /**
    * Get the value for one log item based on its key.
    * 
    * @param key The key.
    * @return The log item or null if not exists.
    */
   public Object getValue(String key)
   {
      return map.get(key);
   }

   /**
    * Whether it includes any log item.
    * 
    * @return The result.
    */
   public boolean isEmpty()
   {
      return list.isEmpty();
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return this.toString(1, "");
   }

   /**
    * toString.
    * 
    * @param level The level based on the hierarchy of the log item. The top level, with the level 1, is the logging
    *           item
    *           for adaptor. It is the major log item and by default all the log items inside are initialised with the
    *           indent
    *           one tab.
    * @param gap String to separate the log items.
    * @return The toString message.
    */
   public String toString(int level, String gap)
   {
      StringBuffer idt = new StringBuffer();

      // An empty or null gap falls back to one TAB, so nested plain items get one extra tab of
      // indent.
      if (StringUtil.isEmptyOrNull(gap))
      {
         gap = TAB;
      }

      // Indent is (level - 1) tabs plus gap; at level 2 with gap " - " it is "    " + " - ".
      for (int i = 0; i < level - 1; i++)
      {
         idt.append(TAB);
      }
      idt.append(gap);
      String indent = idt.toString();

      StringBuffer msg = new StringBuffer();
      for (String key : list)
      {
         Object obj = this.getValue(key);
         // Nested item sets with no entries are skipped entirely, key included.
         if (obj instanceof AdaptorLoggingItems)
         {
            AdaptorLoggingItems lic = (AdaptorLoggingItems) obj;
            if (!lic.isEmpty())
            {
               msg.append("\n").append(indent).append(key).append(": ");
               // Adaptor info is printed with " - " as its bullet instead of a plain tab.
               if (obj instanceof AdaptorInfoLoggingItems)
               {
                  msg.append(((AdaptorInfoLoggingItems) obj).toString(level + 1, " - "));
               }
               else
               {
                  msg.append(lic.toString(level + 1, ""));
               }
            }
         }
         else
         {
            msg.append("\n").append(indent);
            msg.append(this.itemToString(key, getValue(key), level));
         }
      }
      return msg.toString();
   }

   /**
    * Generate string based on the value of the log item.
    * 
    * @param key The key.
    * @param value The value.
    * @param level The level of the log item.
    * @return The generated string.
    */
   protected String itemToString(String key, Object value, int level)
   {

      StringBuilder msg = new StringBuilder();

      if (value instanceof IAdaptorParameter[])
      {
         StringBuffer temp = new StringBuffer(128);
         IAdaptorParameter[] inputs = (IAdaptorParameter[]) value;
         int lastParamIndex = inputs.length - 1;
         temp.append("[");
         // An empty array prints "[]" because lastParamIndex is -1 and the loop is skipped.
         for (int i = 0; i <= lastParamIndex; i++)
         {
            IAdaptorParameter input = inputs[i];
            IAdaptorParameterInfo info = input.getParameterInfo();
            temp.append(info.getName()).append(":");
            temp.append("type=").append(info.getType());
            temp.append(",required=").append(info.isRequired());
            temp.append(",values=[");
            String[] values = input.getValues();
            int lastValueIndex = values.length - 1;
            // Values are joined with ", " and parameters with "; ", e.g.
            // "[a:type=x,required=true,values=[1, 2]]".
            for (int vIndex = 0; vIndex <= lastValueIndex; vIndex++)
            {
               temp.append(values[vIndex]);
               if (vIndex < lastValueIndex)
               {
                  temp.append(", ");
               }
            }
            temp.append("]");
            if (i < lastParamIndex)
            {
               temp.append("; ");
            }
         }

         temp.append("]");
         msg.append(key).append(": ").append(temp.toString());
      }
      else if (value instanceof IAdaptorParameterInfo[])
      {
         StringBuffer temp = new StringBuffer(128);
         IAdaptorParameterInfo[] infos = (IAdaptorParameterInfo[]) value;
         int lastParamIndex = infos.length - 1;
         temp.append("[");
         for (int i = 0; i <= lastParamIndex; i++)
         {
            IAdaptorParameterInfo info = infos[i];
            temp.append(info.getName()).append(":");
            temp.append("type=").append(info.getType());
            temp.append(",required=").append(info.isRequired());
            if (i < lastParamIndex)
            {
               temp.append("; ");
            }
         }

         temp.append("]");
         msg.append(key).append(": ").append(temp.toString());
      }
      else if (value instanceof Properties)
      {
         StringBuffer temp = new StringBuffer(128);
         Properties properties = (Properties) value;
         // The iterator is advanced exactly size() times, so the map must not change while this
         // runs.
         int lastIndex = properties.size() - 1;
         Iterator iter = properties.entrySet().iterator();
         temp.append("[");
         for (int i = 0; i <= lastIndex; i++)
         {
            Map.Entry entry = (Map.Entry) iter.next();
            temp.append(entry.getKey() + "=" + entry.getValue());
            if (i < lastIndex)
            {
               temp.append(", ");
            }
         }
         temp.append("]");
         msg.append(key).append(": ").append(temp.toString());
      }
      else if (value instanceof StackTraceElement[])
      {
         StringBuffer idt = new StringBuffer();
         // Stack frames sit one tab deeper than the current level, e.g. level 1 gives two tabs
         // before "at ".
         for (int i = 0; i < level + 1; i++)
         {
            idt.append(TAB);
         }
         String indent = "\n" + idt.toString() + "at ";
         StringBuffer temp = new StringBuffer(128);
         StackTraceElement[] ste = (StackTraceElement[]) value;
         for (int i = 0; i < ste.length; i++)
         {
            temp.append(indent + ste[i]);
         }
         msg.append(key).append(": ").append(temp.toString());
      }
      else if (value instanceof Document)
      {
         StringBuffer idt = new StringBuffer();
         for (int i = 0; i < level + 1; i++)
         {
            idt.append(TAB);
         }
         String indent = "\n" + idt.toString();

         try
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DOMUtility.serialize(baos, (Document) value);
            // Each newline in the serialized XML is replaced by newline plus indent, so every line
            // of the document is indented.
            msg.append(key).append(": " + indent)
                     .append(baos.toString().replaceAll("\n", indent));
         }
         catch (IOException e)
         {
            // On serialization failure the document's own toString is logged instead, so logging
            // never throws here.
            msg.append(key).append(": ").append(value);
         }
      }
      else if (value instanceof Schema)
      {
         StringBuffer idt = new StringBuffer();
         for (int i = 0; i < level + 1; i++)
         {
            idt.append(TAB);
         }
         String indent = "\n" + idt.toString();
         try
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SchemaUtility.writeSchema((Schema) value, baos);
            msg.append(key).append(": " + indent)
                     .append(baos.toString().replaceAll("\n", indent));
         }
         catch (Exception e)
         {
            msg.append(key).append(": ").append(value);
         }
      }
      else
      {
         msg.append(key).append(": ").append(value);
      }
      return msg.toString();
   }

}
