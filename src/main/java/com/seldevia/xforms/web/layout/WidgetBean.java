/*
 * Holds the layout of one form control as plain values: control name, widget kind, style, classes
 * and constraints, plus an optional caption and an optional subcontrols group. Beans form a tree
 * through a parent reference and an ordered child list, and the caller sets both of them; nothing
 * here keeps the two sides in step. The setters build the nested beans rather than taking them in,
 * and the getters return the stored values with no defaults.
 */
package com.seldevia.xforms.web.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one form control as read from a WidgetElement, linked to its parent and child
 * widgets.
 */
public class WidgetBean
{
	private String uiControlName;
	private WIDGET widget;
	private String cssStyle;
	private String cssClasses;
	private String constraints;
	private CaptionBean captionBean;
	private SubControlsBean subControlsBean;
	private WidgetBean parentWidgetBean;
	/**
	 * Kept in insertion order and returned as this same list, so changes made through
	 * getChildWidgetBeans change the bean itself.
	 */
	private List<WidgetBean> childWidgetBeans = new ArrayList<WidgetBean>();

	public WidgetBean(String uiControlName, WIDGET widget, String cssStyle, String cssClasses, String constraints)
	{
		this.uiControlName = uiControlName;
		this.widget = widget;
		this.cssStyle = cssStyle;
		this.cssClasses = cssClasses;
		this.constraints = constraints;
	}

	/**
	 * Replaces any earlier caption. getCaptionBean returns null until this is called.
	 */
	public void setCaptionBean(String labelOrientation, String labelCssStyle, String labelCssClasses)
	{
		this.captionBean = new CaptionBean(labelOrientation, labelCssStyle, labelCssClasses);
	}

	/**
	 * Starts a new, empty subcontrols bean and drops any earlier one along with its subcontrols.
	 * getSubControlsBean is null before this, so it must be called before subcontrols are added.
	 */
	public void setSubContorlsBean(String cssStyle, String cssClasses)
	{
		this.subControlsBean = new SubControlsBean(cssStyle, cssClasses);
	}

	public SubControlsBean getSubControlsBean()
	{
		return this.subControlsBean;
	}

	public void setParentWidgetBean(WidgetBean parentWidgetBean)
	{
		this.parentWidgetBean = parentWidgetBean;
	}

	/**
	 * Only appends the child: the child's parent is not set here, so callers also call
	 * setParentWidgetBean on the child.
	 */
	public void addChildWidgetBean(WidgetBean childWidgetBean)
	{
		this.childWidgetBeans.add(childWidgetBean);
	}

	public String getUIControlName()
	{
		return this.uiControlName;
	}

	public WIDGET getWidget()
	{
		return this.widget;
	}

	public String getCssStyle()
	{
		return this.cssStyle;
	}

	public String getCssClasses()
	{
		return this.cssClasses;
	}

	public String getConstraints()
	{
		return this.constraints;
	}

	public CaptionBean getCaptionBean()
	{
		return this.captionBean;
	}

	public WidgetBean getParentWidgetBean()
	{
		return this.parentWidgetBean;
	}

	public List<WidgetBean> getChildWidgetBeans()
	{
		return this.childWidgetBeans;
	}

	/**
	 * The constructor is package-private, so outside this package a caption is only made through
	 * setCaptionBean.
	 */
	public static class CaptionBean
	{
		private String orientation;
		private String cssStyle;
		private String cssClasses;

		CaptionBean(String orientation, String cssStyle, String cssClasses)
		{
			this.orientation = orientation;
			this.cssStyle = cssStyle;
			this.cssClasses = cssClasses;
		}

		public String getOrientation()
		{
			return this.orientation;
		}

		public String getCssStyle()
		{
			return this.cssStyle;
		}

		public String getCssClasses()
		{
			return this.cssClasses;
		}
	}

	public static class SubControlsBean
	{
		private String cssStyle;
		private String cssClasses;
		private List<SubControlBean> subControlBeans = new ArrayList<SubControlBean>();

		SubControlsBean(String cssStyle, String cssClasses)
		{
			this.cssStyle = cssStyle;
			this.cssClasses = cssClasses;
		}

		/**
		 * Appends in call order, which is the order getSubControlBeans later returns.
		 */
		public void addSubControlBean(String constraints, String cssStyle, String cssClasses)
		{
			this.subControlBeans.add(new SubControlBean(constraints, cssStyle, cssClasses));
		}

		public String getCssStyle()
		{
			return this.cssStyle;
		}

		public String getCssClasses()
		{
			return this.cssClasses;
		}

		public List<SubControlBean> getSubControlBeans()
		{
			return this.subControlBeans;
		}
	}

	public static class SubControlBean
	{
		private String constraints;
		private String cssStyle;
		private String cssClasses;

		SubControlBean(String constraints, String cssStyle, String cssClasses)
		{
			this.constraints = constraints;
			this.cssStyle = cssStyle;
			this.cssClasses = cssClasses;
		}

		public String getConstraints()
		{
			return this.constraints;
		}

		public String getCssStyle()
		{
			return this.cssStyle;
		}

		public String getCssClasses()
		{
			return this.cssClasses;
		}
	}
}
