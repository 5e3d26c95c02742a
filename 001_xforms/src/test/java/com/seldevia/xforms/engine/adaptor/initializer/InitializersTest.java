package com.seldevia.xforms.engine.adaptor.initializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.xforms.engine.adaptor.InitParamsConfiguration;

import java.util.Date;

import org.junit.Test;

public class InitializersTest
{
	@Test
	public void prefixAndCurrentDateTime() throws Exception
	{
		ItemInitializer prefix = new PrefixInitializer();
		prefix.init(new InitParamsConfiguration("prefix", "PO-"));
		assertEquals("PO-42", prefix.getInitialValue("42"));

		long before = System.currentTimeMillis();
		Date now = (Date) new CurrentDateTimeInitializer().getInitialValue(null);
		assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
	}
}
