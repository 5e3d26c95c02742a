package com.seldevia.xforms.ui;

import com.seldevia.tools.adaptor.AdaptorException;
import com.seldevia.tools.datamodel.util.SchemaUtility;
import org.apache.xerces.dom.NodeImpl;
import com.seldevia.xforms.engine.adaptor.AdaptorContext;
import com.seldevia.xforms.engine.chiba.ChibaProcessor;
import com.seldevia.xforms.engine.chiba.IXFormsControl;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.log4j.Category;
import org.chiba.xml.xforms.Initializer;
import org.chiba.xml.xforms.Instance;
import org.chiba.xml.xforms.Model;
import org.chiba.xml.xforms.core.ModelItem;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.exolab.castor.types.DateTime;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.XMLType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class renders a table component of a form.
 * 
 * Extends from AbstractFormControl
 */
public class ContextAwareReadOnlyTable extends AbstractFormControl implements  IXFormsControl, IContextAwareControl
{
	public static final String DELIMITER = "||";

	public ContextAwareReadOnlyTable(Element element, Model model)
	{
		super(element, model);
	}
	
	protected Category getLogger()
	{
		return LOGGER;
	}

	/**
	 * Sets the selected values of a table.
	 * 
	 * @param value
	 *            delimited string of the selected values in a table
	 */
	public void setValue(String value) throws XFormsException
	{
		try
		{
			if (!isBound())
			{
				return;
			}

			// getValue is never null here because it always builds a string. This check never
			// returns early.
			if (getValue() == null)
			{
				return;
			}

			// If the delimited value is unchanged, nothing is written and no change events are
			// dispatched.
			if (getValue().equals(value))
			{
				return;
			}

			Instance instance = this.model.getInstance(this.instanceId);

			if (instance.existsNode(getLocationPath()))
			{
				ModelItem modelItem = instance.getModelItem(getLocationPath());

				// A read-only bound node is left untouched and no error is raised.
				if (null != modelItem && modelItem.isReadonly())
				{
					return;
				}
			}

			if (isBound())
			{
				setupChildNodes(value);

				dispatchValueChangeSequence();
			}
		}
		catch (Exception e)
		{
			// Every failure, including runtime exceptions from the instance, is wrapped as
			// XFormsException.
			throw new XFormsException(e);
		}

	}

	/**
	 * Gets the value from the instance node.
	 */
	public String getInstanceValue()
	{
		return getDelimitedValue();
	}

	/**
	 * Initializes the instance, element state, and children.
	 * 
	 */
	public void init() throws XFormsException
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug(this + " init");
		}

		// initializeContextAware runs before the column Vectors exist. compute therefore must not
		// depend on column data.
		initializeInstanceNode();
		initializeElementState();
		initializeContextAware();
		initializeChildren();
		initializeActions();

		// Get the element factory of pathfactory used to update the dom
		this.m_elementFactory = (AbstractFactory) this.model.getContainer().getProcessor().getContext().get("elementFactory");

		// Intialize arrays for storing attributes of columns in table
		this.m_columnIds		= new Vector();
		this.m_columnNames		= new Vector();
		this.m_columnModels	= new Vector();
		this.m_columnRefs		= new Vector();
		this.m_columnAutoFits	= new Vector();
		this.m_columnWidths		= new Vector();
		this.m_columnVisible	= new Vector();

		// Iterate over table's child elements and initialize them
		NodeList nodes		= this.element.getChildNodes();
		int iNumChildren	= nodes.getLength();

		for (int iChild = 0; iChild < iNumChildren; iChild++)
		{
			Node node = nodes.item(iChild);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem		= (Element) node;
				String sElemName	= elem.getLocalName();

				// Initialize the multiple selection setting
				if (sElemName.equals(MULTIPLE))
				{
					this.m_isMultiple = elem.getTextContent();
				}

				// Initialize attributes for columns
				if (sElemName.equals(COLUMN))
				{
					initColumnInfo(elem);
				}
				else if (sElemName.equals(EXTENSION))
				{
					initExtension(elem);
				}

				else if (sElemName.equals(DISPLAY))
				{
					initDisplay(elem);
				}
			}
		}
	}

	// Accessor methods
	/**
	 * Gets if the table allows multiple selection.
	 */
	public String getIsMultiple()
	{
		return this.m_isMultiple;
	}

	/**
	 * Gets the width auto-fit property of the table.
	 */
	public String getWidthAutoFit()
	{
		return this.m_widthAutoFit;
	}

	/**
	 * Gets the width of the table.
	 */
	public String getWidth()
	{
		return this.m_width;
	}

	/**
	 * Gets the height auto-fit property of the table.
	 */
	public String getHeightAutoFit()
	{
		return this.m_heightAutoFit;
	}

	/**
	 * Gets the height of the table.
	 */
	public String getHeight()
	{
		return this.m_height;
	}

	/**
	 * Gets the ids associated with the column in the table.
	 */
	public Vector getColumnIds()
	{
		return this.m_columnIds;
	}

	/**
	 * Gets the names associated with the column in the table.
	 */
	public Vector getColumnNames()
	{
		return this.m_columnNames;
	}

	/**
	 * Gets the auto-fit property for columns in the table.
	 */
	public Vector getColumnAutoFits()
	{
		return this.m_columnAutoFits;
	}

	/**
	 * Gets the widths associated with the column in the table.
	 */
	public Vector getColumnWidths()
	{
		return this.m_columnWidths;
	}

	/**
	 * Gets the model attribute for column in the table.
	 */
	public Vector getColumnModels()
	{
		return this.m_columnModels;
	}

	/**
	 * Gets the model bidning for a table instance associated with the column
	 * rendered in the table.
	 */
	public Vector getColumnRefs()
	{
		return this.m_columnRefs;
	}

	/**
	 * Gets the visible property for each column in the table.
	 */
	public Vector getColumnVisible()
	{
		return this.m_columnVisible;
	}

	/**
	 * Gets the id of the selected column in the table.
	 */
	public String getSelectedColumnId()
	{
		return this.m_selectedColumnId;
	}

	/**
	 * Gets the instance id associated with datasource data of the table.
	 */
	public String getAdaptorDataInstanceId()
	{
		return this.m_adaptorDataInstanceId;
	}

	/**
	 * Gets the root instance root the datasource data used by the adaptor
	 */
	public String getAdaptorDataInstanceRoot()
	{
		return this.m_adaptorDataInstanceRoot;
	}

	public String getDelimiter()
	{
		return DELIMITER;
	}

	/**
	 * Returns the index of the selected column in the table
	 */
	public int getSelectedColumnIndex()
	{
		// 0 is returned both when column 0 is selected and when no valid selected column exists.
		int indexOfSelectedColId = 0;

		if (this.m_selectedColumnId != null)
		{
			// Find the index based on the id
			int temp = this.m_columnIds.indexOf(this.m_selectedColumnId);

			if (temp != -1)
				indexOfSelectedColId = temp;
		}

		return indexOfSelectedColId;
	}

	/**
	 * Gets the data content of the table
	 */
	public Vector getData()
	{
		Vector items	= new Vector();
		Instance start	= null;
		int rows		= 0;
		Vector rowSet	= null;
		int cols		= 0;
		Vector selvalue	= null;

		try
		{
			if (isBound())
			{
				selvalue = getTokenizedValues(getValue());
			}
			else
			{
				selvalue = new Vector();

			}

			// The data instance is looked up in the model named by the first column only. A table
			// with no columns throws IndexOutOfBoundsException here, which the XFormsException
			// catch below does not handle.
			String model	= (String) this.m_columnModels.get(0);
			start			= this.model.getContainer().getModel(model).getInstance(this.m_adaptorDataInstanceId);
			rows			= getRowSize(start);
			cols			= this.m_columnIds.size();

			// populating the data in matrix order.
			for (int rowCount = 0; rowCount < rows; rowCount++)
			{
				rowSet = new Vector();

				for (int colCount = 0; colCount < cols; colCount++)
				{
					Object cellValue = getItem(start, rowCount, colCount);
					rowSet.add(cellValue);
				}

				// The key column is the one flagged selected. When there is none, or its id is
				// unknown, the key is column 0.
				Object selectedColumnValue	= rowSet.get(getSelectedColumnIndex());
				int selectedIndex			= getSelectedIndex(selvalue, selectedColumnValue);
				boolean sel					= false;

				if (selectedIndex != -1)
				{
					sel = true;
					// A matched selection token is removed so that it can mark only one row. Two
					// rows with equal key values need two equal tokens for both to show as
					// selected.
					selvalue.remove(selectedIndex);
				}

				ReadOnlyTableItem item = new ReadOnlyTableItem(rowSet, sel);
				items.add(item);
			}

			// A single row whose cells are all empty strings is taken to mean "no data" and
			// dropped. Rows holding nulls or typed values never count as empty, because isEmptyRow
			// only looks at non-empty Strings.
			if ((rows == 1) && items.get(0) != null)
			{
				if (((ReadOnlyTableItem) items.get(0)).isEmptyRow())
				{
					items.remove(0);
				}
			}
		}
		catch (XFormsException e)
		{
			LOGGER.error("Unable to read the data of table <" + getId() + ">", e);
		}
		return items;
	}

	/**
	 * Gets the index position of the selected column value in the tokenized values
	 * used by table content
	 * 
	 * @param selVal	Vector of tokenized value associated with the table
	 * @param item	The individual tokenized value from the selected column of the table content
	 * @returns the index of an selected item in the tokenized values
	 */
	private int getSelectedIndex(Vector selVal, Object item)
	{
		int index = -1;

		// Dates are compared through Date.toString, after the selection token is parsed the same
		// way getDate parses cell values. A "T" in the token chooses dateTime over date. Tokens
		// that fail to parse are skipped.
		if (item instanceof java.util.Date)
		{
			for (int i = 0; i < selVal.size(); i++)
			{
				try
				{
					String compval = (String) selVal.get(i);

					if (compval.indexOf("T") > -1)
					{
						if (item.toString().equals((new DateTime(compval)).toDate().toString()))
						{
							index = i;
							return index;
						}
					}
					else
					{
						if (item.toString().equals((new org.exolab.castor.types.Date(compval)).toDate().toString()))
						{
							index = i;
							return index;
						}
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (item == null)
		{
			return index;
		}
		else
		{
			// Non-date keys such as Integer or Boolean are matched by their toString form against
			// the raw tokens. A cell read as "007" with int type therefore matches only the token
			// "7".
			index = selVal.indexOf(item.toString());
		}

		return index;
	}

	/**
	 * Evaluates the value for "hidden" and "readonly" properties for the table
	 * component
	 */
	public void compute()
	{
		ContextAwareControlUtil.computeProperties(this.element, getModel().getDefaultInstance(), "hidden", this.m_hiddenExpression);
		ContextAwareControlUtil.computeProperties(this.element, getModel().getDefaultInstance(), "readonly", this.m_readonlyExpression);
		return;
	}

	/**
	 * Gets the XPath expression for the hidden property for the table
	 * component.
	 */
	public String getHiddenExpression()
	{
		return m_hiddenExpression;
	}

	/**
	 * Gets the XPath expression for the readonly property for the table component
	 */
	public String getReadonlyExpression()
	{
		return m_readonlyExpression;
	}

	protected void initializeContextAware()
	{
		// Hidden and readonly expressions are read only for unbound tables. A bound table keeps
		// them null, and compute is not called for it here.
		if(isBound() == false)
		{
			this.m_hiddenExpression		= ContextAwareControlUtil.getPropertyExpression(this.element, "hidden");
			this.m_readonlyExpression	= ContextAwareControlUtil.getPropertyExpression(this.element, "readonly");

			Instance instance = getModel().getInstance(this.instanceId);

			ContextAwareControlUtil.addDependencyXPath(this.element, instance, "hidden");

			compute();
		}
	}

	/**
	 * Initializes the attributes for a table with display elements as a child of
	 * element
	 * 
	 * @param element
	 *            specifies the parent node of display elements for a table
	 */
	private void initDisplay(Element element)
	{
		NodeList nodes		= element.getChildNodes();
		int iNumChildNodes	= nodes.getLength();

		for (int iChild = 0; iChild < iNumChildNodes; iChild++)
		{
			Node node = nodes.item(iChild);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem		= (Element) node;
				String sElemName	= elem.getLocalName();

				// Initialize attributes used for display
				if (sElemName.equals(WIDTH_AUTOFIT))
				{
					this.m_widthAutoFit = elem.getTextContent();
				}
				if (sElemName.equals(WIDTH))
				{
					this.m_width = elem.getTextContent();
				}
				if (sElemName.equals(HEIGHT_AUTOFIT))
				{
					this.m_heightAutoFit = elem.getTextContent();
				}
				if (sElemName.equals(HEIGHT))
				{
					this.m_height = elem.getTextContent();
				}
			}
		}
	}

	/**
	 * Initializes the attributes of the column in the table.
	 * 
	 * @param element
	 *            specifies the parent node of the column
	 */
	private void initColumnInfo(Element element)
	{
		// Get the attributes of column namely, id, model and ref
		//
		this.m_columnIds.add(getAttribute(element, null, COLUMN_ID));

		// The model, ref and selected attributes are read in the XForms namespace, while id is
		// read without a namespace.
		this.m_columnModels.add(getAttribute(element, "http://www.w3.org/2002/xforms", COLUMN_MODEL));

		this.m_columnRefs.add(getAttribute(element, "http://www.w3.org/2002/xforms", COLUMN_REF));

		String sCmnVisible = "true";
		boolean hasVisible = false;

		// Set the attributes including label, widthAutoFit, width, visible
		//
		NodeList nodes		= element.getChildNodes();
		int iNumChildNodes	= nodes.getLength();

		for (int iChild = 0; iChild < iNumChildNodes; iChild++)
		{
			Node node = nodes.item(iChild);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elemchild	= (Element) node;
				String sElemName	= elemchild.getLocalName();

				if (sElemName.equals(COLUMN_LABEL))
				{
					this.m_columnNames.add(elemchild.getTextContent());
				}

				if (sElemName.equals(COLUMN_AUTOFIT))
				{
					this.m_columnAutoFits.add(elemchild.getTextContent());
				}

				if (sElemName.equals(COLUMN_WIDTH))
				{
					this.m_columnWidths.add(elemchild.getTextContent());
				}

				if (sElemName.equals(COLUMN_VISIBLE))
				{
					this.m_columnVisible.add(elemchild.getTextContent());
					hasVisible = true;
				}
			}
		}

		// Every column adds exactly one visible entry, "true" by default, so this Vector stays the
		// same length as the ids. Labels, widths and auto-fits are added only when present, so
		// their indexes may not line up with the columns.
		if (hasVisible == false) this.m_columnVisible.add(sCmnVisible);

		// Set the id of the selected column
		//
		String sCmnSelected = getAttribute(element, "http://www.w3.org/2002/xforms", COLUMN_SELECTED);

		if (sCmnSelected != null)
		{
			// Only the text "true", ignoring case, marks the column. When several columns are
			// marked, the last one wins.
			boolean bCmnSelected = Boolean.valueOf(sCmnSelected).booleanValue();

			if (bCmnSelected == true)
			{
				this.m_selectedColumnId = getAttribute(element, null, COLUMN_ID);
			}
		}
	}

	/**
	 * Initialize the extension attributes with a datasource for the table
	 * 
	 * @param element
	 *            specifies the parent node of extension attributes
	 */
	private void initExtension(Element element)
	{
		NodeList nodes		= element.getChildNodes();
		int iNumChildNodes	= nodes.getLength();

		for (int iChild = 0; iChild < iNumChildNodes; iChild++)
		{
			Node node = nodes.item(iChild);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem		= (Element) node;
				String sElemName	= elem.getLocalName();

				// Initialization of adaptor datasource
				if (sElemName.equals(ADAPTOR))
				{
					initAdaptor(elem);
				}
			}
		}
	}

	/**
	 * Initialize the datasource attributes used by adaptor
	 * 
	 * @param element
	 * 			specifies the parent node of datasource attributes
	 */
	private void initAdaptor(Element element)
	{
		NodeList nodes		= element.getChildNodes();
		int iNumChildNodes	= nodes.getLength();

		for (int iChild = 0; iChild < iNumChildNodes; iChild++)
		{
			Node node = nodes.item(iChild);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem		= (Element) node;
				String sElemName	= elem.getLocalName();

				// Initialize the datasource
				if (sElemName.equals(DATASOURCE))
				{
					String sAdaptorName			= getAttribute(elem, null, "adaptor");
					this.m_adaptorDataInstanceId		= getAttribute(elem, null, "instanceId");
					this.m_adaptorDataInstanceRoot	= getAttribute(elem, null, "root");
					// With several datasource elements, the last one sets the instance, root and
					// types.
					this.m_adaptorOutputItemTypes	= getAdaptorOutputItemTypes(sAdaptorName);
				}
			}
		}
	}

	private Map<String, String> getAdaptorOutputItemTypes(String theAdaptorName)
	{
		// An absent "chibaProcessor" entry in the context throws NullPointerException. A missing
		// adaptor context yields an empty type map.
		ChibaProcessor theProcessor = (ChibaProcessor)model.getContainer().getProcessor().getContext().get("chibaProcessor");
		
		AdaptorContext theAdaptorCntxt = theProcessor.getContext().getAdaptorContext();
		
		Map<String, String> theAdaptorOutputItemTypes = new Hashtable<String, String>();

		if(theAdaptorCntxt != null)
		{
			try
			{
				ElementDecl theDecl = theAdaptorCntxt.getAdaptor(theAdaptorName).getConfiguration().getElementDecl();
				
				Map<String, ElementDecl> map = SchemaUtility.getXPaths(theDecl);
				
				Iterator<String> iterator = map.keySet().iterator();
				while(iterator.hasNext())
				{
					String xPath = iterator.next();
					
					ElementDecl decl = map.get(xPath);

					if(decl != null)
					{
						XMLType xmlType = decl.getType();

						// Only simple-typed declarations are mapped. Complex elements have no
						// entry and are read as strings.
						if(xmlType.isSimpleType())
						{
							String sTypeName = SchemaUtility.getSimpleTypeName((SimpleType)xmlType);
							theAdaptorOutputItemTypes.put(xPath, sTypeName);
						}
					}
				}
			}
			catch (AdaptorException ae)
			{
				LOGGER.error("Unable to parse adaptor output type for adaptor <" + theAdaptorName + ">", ae);
			}
		}
		
		return theAdaptorOutputItemTypes;
	}


	
	private void setupChildNodes(String value) throws XFormsException
	{
		Instance instance		= this.model.getInstance(getInstanceId());
		JXPathContext ctxt		= JXPathContext.newContext(instance.getInstanceDocument());

		// Set the element factory to factory constructed by chiba to render
		// table
		if (m_elementFactory != null)
		{
			ctxt.setFactory(m_elementFactory);
		}

		String locationPath = getLocationPath();

		// Get the count of data present in the instance
		int iInstanceCount = instance.countNodeset(locationPath);

		// For singular value of data in instance
		if (new Boolean(getIsMultiple()).booleanValue() != true)
		{
			instance.setNodeValue(locationPath + "[1]", value);
		}
		else
		{
			// Set the selected value to the model data in instance
			Vector selvalue = null;
			selvalue = getTokenizedValues(value);

			// Delete all the data elements except the first one
			for (int j = iInstanceCount; j > 0; j--)
			{
				String ct = this.locationPath + "[" + j + "]";
				if (j == 1)
				{
					instance.setNodeValue(ct, "");
				}
				else
				{
					instance.deleteNode(ct);
				}
			}

			// Recreate the table model element nodes with the new selected items
			if (selvalue != null && selvalue.size() > 0)
			{
				for (int index = 0; index < selvalue.size(); index++)
				{
					// Positions restart at 1, so the first selected token reuses the kept node.
					// The rest are created after it, with the JXPath factory set on the context
					// above.
					String cchild = locationPath + "[" + (index + 1) + "]";
					instance.createNode(cchild);
					instance.setNodeValue(cchild, (String) selvalue.get(index));
				}
			}
		}

		// The model is rebuilt before the bindings are re-initialised. This lets nodes created or
		// deleted above get model items.
		this.model.rebuild();
		ModelItem modelItem = instance.getModelItem(locationPath);

		if (modelItem != null && !modelItem.isReadonly())
		{
			this.model.addChanged((NodeImpl) modelItem.getNode());
		}

		Initializer.initializeBindElements(this.model, this.model.getElement());
	}

	/**
	 * Gets the attribute from the element node. If the namespace is NULL, this use the normal getAttribute API to get the attribute. 
	 * If the namespace is specified then, getAttributeNS API is used to get the attribute value.
	 */
	private String getAttribute(Element element, String attrNamespace, String attributeName)
	{
		String str = null;

		if (attrNamespace == null)
		{
			if (element.hasAttribute(attributeName))
			{
				str = element.getAttribute(attributeName);
			}
		}
		else if (element.hasAttributeNS(attrNamespace, attributeName))
		{
			str = element.getAttributeNS(attrNamespace, attributeName);
		}

		return str;
	}

	private String getDelimitedValue()
	{
		Instance start			= this.model.getInstance(getInstanceId());
		StringBuffer valueList	= new StringBuffer();
		Iterator it				= start.getPointerIterator(getLocationPath());

		while (it.hasNext())
		{
			Pointer p		= (Pointer) it.next();
			String nodeVal	= start.getNodeValue(p.asPath());

			// Empty node values are skipped, so the blank anchor node left by setupChildNodes adds
			// nothing. An empty selection reads back as "".
			if ((nodeVal != null) && (nodeVal.length() > 0))
			{
				if (valueList.length() > 0)
					valueList.append(getDelimiter());

				valueList.append(nodeVal);
			}
		}

		return valueList.toString();
	}

	private Object getItem(Instance start, int rowCount, int colCount)
	{
		// With no data instance each cell is "", while a missing node gives null. isEmptyRow
		// treats the two differently.
		Object result = "";

		if (start != null)
		{
			String refvalue	= (String) this.m_columnRefs.get(colCount);
			String strfill	= getXPathForCell(refvalue, rowCount);

			// use JXPath to get the value.
			JXPathContext ctx	= JXPathContext.newContext(start);
			Object item			= ctx.getValue(strfill);

			// if the item is null then don't do any thing
			if (item == null) 
			{
				return null;
			}

			// further, if the item datatype is some thing that comes from
			// adaptor and is externally defined then type cast appropriately.
			// Date, Integer, Float, Double and Boolean types.
			// for other types the string value is used.
			try
			{
				// Types are looked up by the column ref, so the ref must equal an XPath key
				// produced by SchemaUtility.getXPaths for the adaptor. Columns with no match keep
				// the string value.
				String classname = this.m_adaptorOutputItemTypes.get(refvalue);

				if ("date".equals(classname) || "dateTime".equals(classname))
				{
					item = getDate(item);
				}
				else if ("int".equals(classname) ||
				         "integer".equals(classname) ||
				         "short".equals(classname) ||
				         "byte".equals(classname))
				{
					// "short" and "byte" are also parsed as int, so out-of-range text is accepted.
					// Text that does not parse falls back to the string in the catch below.
					item = Integer.parseInt(item.toString());
				}
				else if ("float".equals(classname))
				{
					item = Float.parseFloat(item.toString());
				}
				else if ("double".equals(classname))
				{
					item = Double.parseDouble(item.toString());
				}
				else if ("boolean".equals(classname))
				{
					// "1"/"T" and "0"/"F" are mapped explicitly, ignoring case. Any other text
					// goes through Boolean's string constructor, which is true only for "true",
					// ignoring case.
					if ("1".equals(item.toString()))
						item = new Boolean(true);
					else if ("0".equals(item.toString()))
						item = new Boolean(false);
					else if ("T".compareToIgnoreCase(item.toString()) == 0)
						item = new Boolean(true);
					else if ("F".compareToIgnoreCase(item.toString()) == 0)
						item = new Boolean(false);
					else
						item = new Boolean(item.toString());
				}
				else
					item = item.toString();
			}
			catch (NumberFormatException ne)
			{
				item = item.toString();
			}

			result = item;
		}

		return result;
	}



	private Object getDate(Object obj)
	{
		Object result = null;

		if (obj == null)
		{
			return result;
		}

		try
		{
			String stringobject = obj.toString();

			if (stringobject.length() == 0)
			{
				return result;
			}

			if (stringobject.indexOf("T") > -1)
			{
				result = (new DateTime(stringobject)).toDate();
			}
			else
			{
				result = (new org.exolab.castor.types.Date(stringobject)).toDate();
			}
		}
		catch (ParseException e)
		{
			LOGGER.error("Unable to parse <" + obj.toString() + "> - " + e.getMessage());
			// An unparsable date keeps its raw value, so the cell stays a non-Date object.
			result = obj;
		}

		return result;
	}

	/**
	 * To get the row size
	 */
	private int getRowSize(Instance start)
	{
		int rowsize				= 0;
		Node instanceRoot		= null;

		// get the rowsize based on path.
		if (null != start)
		{
			Element parentElem	= start.getElement();
			// Only the text after the first "/" of the configured root is used as a tag name, and
			// the first matching element becomes the row container. For "data/rows" the lookup is
			// for "rows". A null root throws here.
			instanceRoot		= parentElem.getElementsByTagName(this.m_adaptorDataInstanceRoot.substring(this.m_adaptorDataInstanceRoot.indexOf("/") + 1)).item(0);
		}

		if (null != instanceRoot)
		{
			// The row count is the number of element children of the root; whitespace between
			// them is not a row.
			for (Node row = instanceRoot.getFirstChild(); row != null; row = row.getNextSibling())
			{
				if (row.getNodeType() == Node.ELEMENT_NODE)
				{
					rowsize++;
				}
			}
		}

		return rowsize;
	}

	private String getXPathForCell(String value, int rowIndex)
	{
		// Extract the first two path steps of the column refvalue and insert
		// the row position after them (positions start at 1).
		// i.e. for the column refvalue "/path/to/level/md/cv", row 0 gives
		// "/path/to[1]/level/md/cv" and row 1 gives "/path/to[2]/level/md/cv"
		int indexOf	= value.indexOf("/", 1);
		indexOf		= value.indexOf("/", indexOf + 1);

		String top	= value.substring(0, indexOf);
		String temp	= top + "[" + (rowIndex + 1) + "]";
		// replaceFirst reads "top" as a regular expression and replaces only its first match. Refs
		// whose leading steps hold regex metacharacters therefore match differently from plain
		// text.
		return value.replaceFirst(top, temp);
	}

	/**
	 * Get the tokenized values from the value resolved from the model.
	 */
	private Vector getTokenizedValues(String value)
	{
		Vector tokens		= new Vector();
		StringTokenizer st	= null;

		// if the value is null then don't process that.
		if (value != null)
		{
			// StringTokenizer treats each character of "||" as a separator and drops empty tokens.
			// "a||b", "a|b" and "a||||b" all give [a, b], and a value that itself contains "|" is
			// split.
			st = new StringTokenizer(value, getDelimiter());

			while (st.hasMoreTokens())
			{
				tokens.add(st.nextToken());
			}
		}

		return tokens;
	}

	public String getValue()
	{
		return this.getInstanceValue();
	}
	
	public boolean willCauseValueChange(String newValue) throws XFormsException
	{
		if(newValue == null)
		{
			// A null candidate counts as a change whenever a current value exists, which is always
			// true here.
			return getValue()==null?false:true;
		}
		else
		{
			return newValue.equals(getValue())==false;
		}
	}

	/** Class variables **/

	/**
	 * Model factory of pathfactory and is updated to factory used in chiba to load the instance node.
	 */
	private AbstractFactory m_elementFactory = null;

	/**
	 * True if the table supports multiple selection
	 */
	private String m_isMultiple = null;

	/**
	 * Array of IDs of the columns in the table
	 */
	private Vector m_columnIds = null;

	/**
	 * Array of names in the labels of the child nodes of column in table
	 */
	private Vector m_columnNames = null;

	/**
	 * Array of the automatic widths defined in the column of the table
	 */
	private Vector m_columnAutoFits = null;

	/**
	 * Array of the widths defined in the column of the table
	 */
	private Vector m_columnWidths = null;

	/**
	 * Array of the models defined for column in the table
	 */
	private Vector m_columnModels = null;

	/**
	 * Array of the refs defined for column in the table
	 */
	private Vector m_columnRefs = null;

	/**
	 * Array of the visibility of column in the table
	 */
	private Vector m_columnVisible = null;

	/**
	 * Specifies the id of the selected column
	 */
	private String m_selectedColumnId = null;

	/**
	 * Specifies id of the adaptor data source
	 */
	private String m_adaptorDataInstanceId = null;

	/**
	 * Specifies the name of the adaptor datasource instance's root
	 */
	private String m_adaptorDataInstanceRoot = null;
	
	/**
	 * Maps the XPaths of the adaptor output to their simple type names
	 */
	private Map<String, String> m_adaptorOutputItemTypes = null;

	/**
	 * Automatic width setting of the table
	 */
	private String m_widthAutoFit = null;

	/**
	 * Width defined by the table
	 */
	private String m_width = null;

	/**
	 * Automatic height setting of the table
	 */
	private String m_heightAutoFit = null;

	/**
	 * Height defined by the table
	 */
	private String m_height = null;

	private String m_hiddenExpression	= null;
	private String m_readonlyExpression	= null;

	/**
	 * This class defines one row of data in the table
	 */
	public class ReadOnlyTableItem
	{
		/**
		 * Constructor to initialize the values associated a row in the table
		 */
		public ReadOnlyTableItem(Vector rowData, boolean selectedValue)
		{
			this.m_data		= rowData;
			this.m_selected	= selectedValue;
		}

		/**
		 * Returns the row data of the table
		 */
		public Vector getData()
		{
			return m_data;
		}

		/**
		 * Returns a boolean value to check if the row is selected or not
		 */
		public boolean isSelected()
		{
			return this.m_selected;
		}

		/**
		 * Checks if the row is empty.
		 */
		boolean isEmptyRow()
		{
			boolean result = true;
			if (this.m_data != null)
			{
				for (int i = 0; i < this.m_data.size(); i++)
				{
					Object itest = this.m_data.get(i);
					if ((itest != null) && itest instanceof String)
					{
						String stringObject = (String) itest;
						if (stringObject.length() > 0)
						{
							result = false;
							break;
						}
					}
				}
			}

			return result;
		}

		private Vector m_data		= null;		// Vector of data items in a row
		private boolean m_selected	= false;	// boolean flag to specify if the item is selected or not
	}

	private static final Category LOGGER =Category.getInstance(ContextAwareReadOnlyTable.class);

	// Names of the elements in the table
	private static final String MULTIPLE						= "multiple";	
	private static final String DISPLAY							= "display";	
	private static final String WIDTH_AUTOFIT					= "widthAutoFit";
	private static final String WIDTH							= "width";
	private static final String HEIGHT_AUTOFIT					= "heightAutoFit";
	private static final String HEIGHT							= "height";

	// Attributes of the column element
	private static final String COLUMN							= "column";
	private static final String COLUMN_AUTOFIT					= "widthAutoFit";
	private static final String COLUMN_WIDTH					= "width";
	private static final String COLUMN_ID						= "id";
	private static final String COLUMN_MODEL					= "model";
	private static final String COLUMN_REF						= "ref";
	private static final String COLUMN_SELECTED					= "selected";
	private static final String COLUMN_LABEL					= "label";
	private static final String COLUMN_VISIBLE					= "visible";
	
	// Names of the extension elements
	private static final String EXTENSION						= "extension";
	private static final String ADAPTOR							= "adaptor";
	private static final String DATASOURCE						= "datasource";
	// Attributes of the datasource element
	private static final String DATASOURCE_INSTANCE_ID			= "instanceId";
	private static final String DATASOURCE_INSTANCE_ROOT		= "root";

}
