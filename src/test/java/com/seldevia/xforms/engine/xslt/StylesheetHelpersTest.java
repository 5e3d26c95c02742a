/*
 * Calls the static rendering helpers used by the XSLT stylesheets with fixed inputs and compares
 * their output. Only the preview test needs the temporary test repository.
 */
package com.seldevia.xforms.engine.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.common.DfId;
import com.seldevia.xforms.TestRepository;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StylesheetHelpersTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void dates()
	{
		assertEquals("Mar 15, 2020", DateTimeRenderer.getDateAsString("2020-03-15", "en_US"));
		// An empty date renders the placeholder text Date instead of a formatted date.
		assertEquals("Date", DateTimeRenderer.getDateAsString("", "en_US"));
		assertTrue(DateTimeRenderer.renderTime(5, Calendar.HOUR_OF_DAY, "time_h", "hour", false).startsWith("<select name='time_h' id='hour'>"));
	}

	@Test
	public void previewOfAFormWithoutStrings() throws Exception
	{
		XFormServiceUtil util = XFormServiceUtil.newXFormServiceUtil(TestRepository.DOCBASE, TestRepository.open(temp));
		PreviewDocumentCache preview = util.getPreviewDocument(new DfId("0900000000000001"), Locale.ENGLISH);
		assertEquals("order", preview.getFormName());
		assertNotNull(preview.getDocument());
	}

	@Test
	public void numbers()
	{
		assertTrue(NumberFormatterRenderer.isNumberControl("double"));
		// Grouped with commas, prefixed with $, and cut to 2 decimals: 1234567.891 gives
		// 1,234,567.89.
		assertEquals("$1,234,567.89", NumberFormatterRenderer.formatValue("1234567.891", "double", "$", ",", ".", "", "2"));
	}

	@Test
	public void radioAndCheckboxGroups()
	{
		// Both expectations equal 7 divided by the count fixed in the spec, rounded up: 7/3 gives
		// 3 rows and 7/2 gives 4 columns.
		assertEquals(3, RadioCheckboxGroupRenderHelper.getRowsCount("auto,3,ltr", 7, false));
		assertEquals(4, RadioCheckboxGroupRenderHelper.getColumnsCount("2,auto,ttb", 7, false));
	}
}
