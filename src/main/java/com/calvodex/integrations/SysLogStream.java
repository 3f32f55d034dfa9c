package com.calvodex.integrations;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The standard output (or error) of the integration program, written to its log a line at a time:
 * output at INFO, errors at SEVERE.
 */
public class SysLogStream extends PrintStream
{
	private static Logger logger = Logger.getLogger(SysLogStream.class.getName());

	public SysLogStream(final boolean isOut)
	{
		super(new OutputStream()
		{
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b)
			{
				if (b == '\n')
				{
					flush();
				}
				else if (b != '\r')
				{
					line.write(b);
				}
			}

			@Override
			public synchronized void flush()
			{
				if (line.size() > 0)
				{
					logger.log(isOut ? Level.INFO : Level.SEVERE, line.toString(Charset.defaultCharset()));
					line.reset();
				}
			}
		}, true);
	}
}
