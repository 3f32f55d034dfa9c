package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a CSV file one line (record) at a time. Fields are split at the separator; a field that
 * starts with the quote character runs to the closing quote, a doubled quote standing for one
 * quote, and may go on over line ends when multi-line fields are allowed. Unquoted fields are
 * trimmed when asked.
 */
public class CSVReader
{
	private final BufferedReader reader;
	private final char separator;
	private final char quote;
	private final boolean allowMultiLineFields;
	private final boolean trim;

	public CSVReader(Reader r)
	{
		this(r, ',', '"', true, true);
	}

	public CSVReader(Reader r, char separator, char quote, boolean allowMultiLineFields, boolean trim)
	{
		this.reader = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
		this.separator = separator;
		this.quote = quote;
		this.allowMultiLineFields = allowMultiLineFields;
		this.trim = trim;
	}

	/**
	 * The fields of the next record, as Strings.
	 *
	 * @throws EOFException when no record is left
	 */
	public Vector getAllFieldsInLine() throws EOFException, IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			throw new EOFException("No more lines");
		}
		Vector fields = new Vector();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		int i = 0;
		while (true)
		{
			if (i >= line.length())
			{
				if (quoted)
				{
					String next = allowMultiLineFields ? reader.readLine() : null;
					if (next == null)
					{
						throw new IOException("Quoted field not closed: " + field);
					}
					field.append('\n');
					line = next;
					i = 0;
					continue;
				}
				fields.add(finish(field, wasQuoted));
				return fields;
			}
			char c = line.charAt(i++);
			if (quoted)
			{
				if (c == quote && i < line.length() && line.charAt(i) == quote)
				{
					field.append(quote);
					i++;
				}
				else if (c == quote)
				{
					quoted = false;
				}
				else
				{
					field.append(c);
				}
			}
			else if (c == separator)
			{
				fields.add(finish(field, wasQuoted));
				field.setLength(0);
				wasQuoted = false;
			}
			else if (c == quote && field.toString().trim().isEmpty())
			{
				field.setLength(0);
				quoted = true;
				wasQuoted = true;
			}
			else
			{
				field.append(c);
			}
		}
	}

	private String finish(StringBuilder field, boolean wasQuoted)
	{
		String value = field.toString();
		return trim && !wasQuoted ? value.trim() : value;
	}

	public void close() throws IOException
	{
		reader.close();
	}
}
