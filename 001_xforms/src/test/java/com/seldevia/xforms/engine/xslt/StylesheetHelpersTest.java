package com.seldevia.xforms.engine.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StylesheetHelpersTest
{
	@Test
	public void dates()
	{
		assertEquals("Mar 15, 2020", DateTimeRenderer.getDateAsString("2020-03-15", "en_US"));
		assertEquals("Date", DateTimeRenderer.getDateAsString("", "en_US"));
	}

	@Test
	public void numbers()
	{
		assertTrue(NumberFormatterRenderer.isNumberControl("double"));
		assertEquals("$1,234,567.89", NumberFormatterRenderer.formatValue("1234567.891", "double", "$", ",", ".", "", "2"));
	}

	@Test
	public void radioAndCheckboxGroups()
	{
		assertEquals(3, RadioCheckboxGroupRenderHelper.getRowsCount("auto,3,ltr", 7, false));
		assertEquals(4, RadioCheckboxGroupRenderHelper.getColumnsCount("2,auto,ttb", 7, false));
	}
}
