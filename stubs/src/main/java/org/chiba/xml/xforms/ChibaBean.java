// Stand-in for the XForms engine (org.chiba): the processor a host drives (config, form DOM, init, events, value updates).
package org.chiba.xml.xforms;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.chiba.xml.xforms.config.Config;
import org.chiba.xml.xforms.exception.XFormsException;
import org.chiba.xml.xforms.ui.AbstractFormControl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

public class ChibaBean
{
	private String baseURI;
	private Config config;
	private Map context = new HashMap();
	private Document document;
	private Container container;

	public void setBaseURI(String baseURI)
	{
		this.baseURI = baseURI;
	}

	public void setConfig(String path) throws XFormsException
	{
		try
		{
			InputStream stream = new FileInputStream(path);
			try
			{
				setConfig(stream);
			}
			finally
			{
				stream.close();
			}
		}
		catch (java.io.IOException e)
		{
			throw new XFormsException(e);
		}
	}

	public void setConfig(InputStream stream) throws XFormsException
	{
		this.config = Config.load(stream);
	}

	/**
	 * Keeps the map by reference: entries the host adds later are seen too.
	 */
	public void setContext(Map context)
	{
		this.context = context;
	}

	public Map getContext()
	{
		return this.context;
	}

	/**
	 * Takes the form DOM as is (it stays the caller's document) and creates its container.
	 */
	public void setXMLContainer(Document document)
	{
		this.document = document;
		this.container = new Container(this, document);
	}

	public Document getXMLContainer()
	{
		return this.document;
	}

	public Container getContainer()
	{
		return this.container;
	}

	public void init() throws XFormsException
	{
		if (this.container == null)
		{
			throw new XFormsException("No form document set");
		}
		Config config = this.config != null ? this.config : Config.getInstance();
		if (config.getElementFactory() == null)
		{
			throw new XFormsException("The engine config names no element factory");
		}
		XFormsElementFactory factory;
		try
		{
			factory = (XFormsElementFactory) Class.forName(config.getElementFactory()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new XFormsException("Unable to create the element factory " + config.getElementFactory(), e);
		}
		this.container.init(factory);
	}

	public void shutdown() throws XFormsException
	{
		if (this.container != null)
		{
			this.container.shutdown();
		}
	}

	/**
	 * Dispatches the event to the element with the id.
	 */
	public void dispatch(String id, String eventType) throws XFormsException
	{
		Element target = this.container.getElementById(id);
		if (target == null)
		{
			throw new XFormsException("No element with id '" + id + "'");
		}
		this.container.dispatch((EventTarget) target, eventType);
	}

	public XFormsElement lookup(String id)
	{
		return this.container == null ? null : this.container.lookup(id);
	}

	/**
	 * Sets the value of the control's bound node and runs the value-change sequence.
	 */
	public void updateControlValue(String id, String value) throws XFormsException
	{
		XFormsElement control = lookup(id);
		if (!(control instanceof AbstractFormControl))
		{
			throw new XFormsException("No control with id '" + id + "'");
		}
		((AbstractFormControl) control).setValue(value);
	}
}
