// Stand-in for the content repository client (com.seldevia.fc): parses query text and runs it over a repository's store.
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import com.seldevia.fc.common.DfException;

/**
 * The subset understood:
 * <pre>
 * SELECT item, ... FROM type [(ALL)] [[AS] alias], ... [WHERE cond] [ORDER BY n|name [ASC|DESC], ...]
 * item: [alias.]attr | UPPER(item) | LOWER(item) | literal, each [[AS] name]
 * cond: cond AND cond | cond OR cond | NOT cond | (cond) | FOLDER('path')
 *     | [ANY] item op item (op: = &lt;&gt; != &lt; &gt; &lt;= &gt;=) | [ANY] item [NOT] IN (literal, ... | SELECT ...)
 *     | [ANY] item [NOT] LIKE 'pattern' | item IS [NOT] NULL
 * </pre>
 * Without (ALL) only current versions are found; a type includes its subtypes. An unqualified
 * attribute is read from the first FROM item that has it. ANY tests each value of a repeating
 * attribute, otherwise only the first value counts. Joins are nested loops over the FROM items.
 */
class DqlQuery
{
	private static final List<String> RESERVED = Arrays.asList("select", "from", "where", "order", "by", "and", "or", "not", "as", "in",
		"like", "is", "null", "any", "asc", "desc", "group", "having", "union", "enable");

	private interface Expr
	{
		List<Object> values(DfRepository.Rec[] row);
	}

	private interface Cond
	{
		boolean test(DfRepository.Rec[] row);
	}

	private interface Test
	{
		boolean test(Object value, DfRepository.Rec[] row);
	}

	private class Select
	{
		final List<String> names = new ArrayList<String>();
		final List<Expr> items = new ArrayList<Expr>();
		final List<String> types = new ArrayList<String>();
		final List<String> aliases = new ArrayList<String>();
		final List<Boolean> all = new ArrayList<Boolean>();
		Cond where;
		final List<int[]> order = new ArrayList<int[]>();

		int index(String qualifier)
		{
			int i = aliases.indexOf(qualifier);
			return i >= 0 ? i : types.indexOf(qualifier);
		}

		List<Object[]> rows()
		{
			List<List<DfRepository.Rec>> sources = new ArrayList<List<DfRepository.Rec>>();
			for (int i = 0; i < types.size(); i++)
			{
				sources.add(repository.scan(types.get(i), all.get(i).booleanValue()));
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			join(sources, new DfRepository.Rec[types.size()], 0, rows);
			rows.sort((a, b) -> {
				for (int[] key : order)
				{
					Object x = a[key[0]];
					Object y = b[key[0]];
					int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : DfRepository.compare(x, y).intValue();
					if (c != 0)
					{
						return c * key[1];
					}
				}
				return 0;
			});
			return rows;
		}

		private void join(List<List<DfRepository.Rec>> sources, DfRepository.Rec[] row, int depth, List<Object[]> rows)
		{
			if (depth == row.length)
			{
				if (where == null || where.test(row))
				{
					Object[] values = new Object[items.size()];
					for (int i = 0; i < values.length; i++)
					{
						values[i] = first(items.get(i).values(row));
					}
					rows.add(values);
				}
				return;
			}
			for (DfRepository.Rec rec : sources.get(depth))
			{
				row[depth] = rec;
				join(sources, row, depth + 1, rows);
			}
		}
	}

	private final DfRepository repository;

	private final String text;

	private final List<String> tokens = new ArrayList<String>();

	private int pos;

	DqlQuery(DfRepository repository, String text)
	{
		this.repository = repository;
		this.text = text;
		if (text == null)
		{
			throw new DfException("No query text");
		}
		tokenize();
	}

	DfCollection run()
	{
		Select select = select();
		if (pos < tokens.size())
		{
			throw fail();
		}
		return new DfCollection(select.names, select.rows());
	}

	private DfException fail()
	{
		return new DfException("Unsupported query (at '" + peek() + "'): " + text);
	}

	/** Words are lower-cased; a string literal is kept as a quote followed by its value. */
	private void tokenize()
	{
		int n = text.length();
		int i = 0;
		while (i < n)
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '\'')
			{
				StringBuilder literal = new StringBuilder("'");
				for (i++; ; i++)
				{
					if (i >= n)
					{
						throw new DfException("Unterminated string in query: " + text);
					}
					if (text.charAt(i) == '\'')
					{
						if (i + 1 < n && text.charAt(i + 1) == '\'')
						{
							i++;
						}
						else
						{
							break;
						}
					}
					literal.append(text.charAt(i));
				}
				tokens.add(literal.toString());
				i++;
			}
			else if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				int j = i;
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '$'
					|| (text.charAt(j) == '.' && Character.isDigit(c))))
				{
					j++;
				}
				tokens.add(text.substring(i, j).toLowerCase());
				i = j;
			}
			else
			{
				String two = i + 1 < n ? text.substring(i, i + 2) : "";
				String symbol = Arrays.asList("<>", "!=", "<=", ">=").contains(two) ? two : String.valueOf(c);
				if ("(),=<>.-*".indexOf(symbol.charAt(0)) < 0)
				{
					throw new DfException("Unsupported character '" + c + "' in query: " + text);
				}
				tokens.add(symbol);
				i += symbol.length();
			}
		}
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String token)
	{
		if (peek().equals(token))
		{
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token)
	{
		if (!accept(token))
		{
			throw fail();
		}
	}

	private boolean isWord(String token)
	{
		return token.length() > 0 && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') && !RESERVED.contains(token);
	}

	private String word()
	{
		if (!isWord(peek()))
		{
			throw fail();
		}
		return tokens.get(pos++);
	}

	private String string()
	{
		if (!peek().startsWith("'"))
		{
			throw fail();
		}
		return tokens.get(pos++).substring(1);
	}

	private Select select()
	{
		Select select = new Select();
		expect("select");
		do
		{
			int start = pos;
			select.items.add(expr(select));
			String name = tokens.get(pos - 1).equals(")") ? tokens.get(start) : tokens.get(pos - 1);
			select.names.add(accept("as") || isWord(peek()) ? word() : name);
		}
		while (accept(","));
		expect("from");
		do
		{
			select.types.add(word());
			boolean all = peek().equals("(") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("all");
			if (all)
			{
				pos += 2;
				expect(")");
			}
			select.all.add(Boolean.valueOf(all));
			select.aliases.add(accept("as") || isWord(peek()) ? word() : null);
		}
		while (accept(","));
		if (accept("where"))
		{
			select.where = or(select);
		}
		if (accept("order"))
		{
			expect("by");
			do
			{
				int column = peek().matches("\\d+") ? Integer.parseInt(tokens.get(pos++)) - 1 : select.names.indexOf(word());
				if (column < 0 || column >= select.names.size())
				{
					throw fail();
				}
				select.order.add(new int[] {column, accept("desc") ? -1 : 1});
				accept("asc");
			}
			while (accept(","));
		}
		return select;
	}

	private Cond or(Select select)
	{
		Cond cond = and(select);
		while (accept("or"))
		{
			Cond a = cond;
			Cond b = and(select);
			cond = row -> a.test(row) || b.test(row);
		}
		return cond;
	}

	private Cond and(Select select)
	{
		Cond cond = not(select);
		while (accept("and"))
		{
			Cond a = cond;
			Cond b = not(select);
			cond = row -> a.test(row) && b.test(row);
		}
		return cond;
	}

	private Cond not(Select select)
	{
		if (accept("not"))
		{
			Cond cond = not(select);
			return row -> !cond.test(row);
		}
		if (accept("("))
		{
			Cond cond = or(select);
			expect(")");
			return cond;
		}
		if (peek().equals("folder") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("("))
		{
			pos += 2;
			String folderId = repository.folderId(string());
			expect(")");
			return row -> folderId != null && row[0].values("i_folder_id").contains(folderId);
		}
		return predicate(select, accept("any"));
	}

	private Cond predicate(Select select, boolean any)
	{
		Expr left = expr(select);
		if (accept("is"))
		{
			boolean not = accept("not");
			expect("null");
			return row -> left.values(row).isEmpty() != not;
		}
		boolean not = accept("not");
		Test test;
		if (accept("in"))
		{
			expect("(");
			List<Object> list = new ArrayList<Object>();
			if (peek().equals("select"))
			{
				for (Object[] row : select().rows())
				{
					list.add(row[0]);
				}
			}
			else
			{
				do
				{
					list.add(literal());
				}
				while (accept(","));
			}
			expect(")");
			test = (value, row) -> list.stream().anyMatch(v -> Integer.valueOf(0).equals(DfRepository.compare(value, v)));
		}
		else if (accept("like"))
		{
			Pattern pattern = Pattern.compile(("\\Q" + string() + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
			test = (value, row) -> pattern.matcher(DfRepository.format(value)).matches();
		}
		else
		{
			String op = peek();
			if (not || !Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(op))
			{
				throw fail();
			}
			pos++;
			Expr right = expr(select);
			test = (value, row) -> {
				Integer c = DfRepository.compare(value, first(right.values(row)));
				return c != null && (op.equals("=") ? c == 0 : op.equals("<") ? c < 0 : op.equals(">") ? c > 0
					: op.equals("<=") ? c <= 0 : op.equals(">=") ? c >= 0 : c != 0);
			};
		}
		return row -> {
			List<Object> values = left.values(row);
			for (int i = 0; i < values.size() && (any || i == 0); i++)
			{
				if (test.test(values.get(i), row) != not)
				{
					return true;
				}
			}
			return false;
		};
	}

	private Expr expr(Select select)
	{
		String token = peek();
		if (token.startsWith("'") || token.equals("-") || token.equals("true") || token.equals("false") || (token.length() > 0 && Character.isDigit(token.charAt(0))))
		{
			List<Object> value = Arrays.asList(literal());
			return row -> value;
		}
		String name = word();
		if (accept("("))
		{
			if (!name.equals("upper") && !name.equals("lower"))
			{
				throw fail();
			}
			Expr arg = expr(select);
			expect(")");
			boolean upper = name.equals("upper");
			return row -> {
				Object value = first(arg.values(row));
				String text = DfRepository.format(value);
				return value == null ? new ArrayList<Object>() : Arrays.<Object>asList(upper ? text.toUpperCase() : text.toLowerCase());
			};
		}
		String qualifier = accept(".") ? name : null;
		String attr = qualifier == null ? name : word();
		return row -> {
			if (qualifier != null)
			{
				int i = select.index(qualifier);
				if (i < 0)
				{
					throw new DfException("Unknown name " + qualifier + " in query: " + text);
				}
				return row[i].values(attr);
			}
			for (DfRepository.Rec rec : row)
			{
				if (rec.attrs.containsKey(attr))
				{
					return rec.values(attr);
				}
			}
			return new ArrayList<Object>();
		};
	}

	private Object literal()
	{
		String token = peek();
		if (token.startsWith("'"))
		{
			return string();
		}
		if (accept("true") || accept("false"))
		{
			return Boolean.valueOf(token);
		}
		String sign = accept("-") ? "-" : "";
		String number = peek();
		if (!number.matches("\\d+(\\.\\d*)?"))
		{
			throw fail();
		}
		pos++;
		return number.indexOf('.') >= 0 ? (Object) Double.valueOf(sign + number) : (Object) Integer.valueOf(sign + number);
	}

	private static Object first(List<Object> values)
	{
		return values.isEmpty() ? null : values.get(0);
	}
}
