/*
 * Checks a CSV upload in one streaming pass, splitting it into logical records by tracking
 * double-quote state so that newlines inside quoted values do not end a row. Each record goes to
 * validateCsvRow, which counts its columns with the same quote rules, while the caller counts
 * non-blank records against the row limit. A breach, an unterminated quote, a read failure or a
 * file with no non-blank record raises SDPAPIException for input_file.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.util.CSVReader;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ImportCSVReader extends CSVReader implements ImportFileReader {
	private static final int MAX_COLS_PER_ROW = 2000;
	private static final long MAX_ROWS = 500000;
	private static final char CSV_QUOTE = '"';
	private static final String INPUT_FILE_FIELD = "input_file";

	public ImportCSVReader(Reader r, char separator, char quote, boolean allowMultiLineFields, boolean trim) {
		super(r, separator, quote, allowMultiLineFields, trim);
	}

	/**
	 * Streams CSV structure without materializing the complete file content in
	 * memory. Multi-line quoted values are tracked by quote state, columns are
	 * counted after delimiters outside quotes, and rows are read one logical record
	 * at a time.
	 */
	public static void validateImportFile(File file, char delimiter) throws SDPAPIException {
		boolean sawAnyContent = false;
		long rowCount = 0;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			StringBuilder currentRow = new StringBuilder();
			boolean insideQuotes = false;
			int character;

			// The file is decoded as UTF-8, and row text is buffered only until its record ends,
			// so memory grows with the longest record rather than the file.
			while ((character = reader.read()) != -1) {
				char currentCharacter = (char) character;
				if (currentCharacter == CSV_QUOTE) {
					// Inside quotes, a doubled quote is an escaped quote: both characters are kept
					// and quote state is unchanged. Otherwise the peeked character is pushed back
					// with reset so the next loop iteration reads it, and this quote toggles the
					// state.
					if (insideQuotes && reader.markSupported()) {
						reader.mark(1);
						int nextCharacter = reader.read();
						if (nextCharacter == CSV_QUOTE) {
							currentRow.append(currentCharacter).append(CSV_QUOTE);
							continue;
						}
						if (nextCharacter != -1) {
							reader.reset();
						}
					}
					insideQuotes = !insideQuotes;
				}

				// The newline itself is not appended, but a preceding carriage return stays in the
				// row; a row holding only whitespace such as "\r" is validated as blank and not
				// counted.
				if (currentCharacter == '\n' && !insideQuotes) {
					validateCsvRow(currentRow, delimiter);
					if (!currentRow.toString().isBlank()) {
						sawAnyContent = true;
						rowCount++;
						if (rowCount > MAX_ROWS) {
							throw new SDPAPIException("The uploaded CSV exceeds the allowed row limit.", 4001, INPUT_FILE_FIELD, true);
						}
					}
					currentRow.setLength(0);
					continue;
				}

				currentRow.append(currentCharacter);
			}

			// Handles a last record that has no trailing newline.
			if (!currentRow.isEmpty()) {
				validateCsvRow(currentRow, delimiter);
				if (!currentRow.toString().isBlank()) {
					sawAnyContent = true;
					rowCount++;
					if (rowCount > MAX_ROWS) {
						throw new SDPAPIException("The uploaded CSV exceeds the allowed row limit.", 4001, INPUT_FILE_FIELD, true);
					}
				}
			}

			if (insideQuotes) {
				throw new SDPAPIException("The uploaded CSV contains an unterminated quoted field.", 4001, INPUT_FILE_FIELD, true);
			}
		} catch (IOException e) {
			throw new SDPAPIException("Unable to read CSV import file", 4001, INPUT_FILE_FIELD, true);
		}

		if (!sawAnyContent) {
			throw new SDPAPIException("CSV file is empty", 4001, INPUT_FILE_FIELD, true);
		}
	}

	private static void validateCsvRow(StringBuilder row, char delimiter) throws SDPAPIException {
		if (row.isEmpty() || row.toString().isBlank()) {
			return;
		}
		int columnCount = countCSVColumns(row.toString(), delimiter);
		if (columnCount > MAX_COLS_PER_ROW) {
			throw new SDPAPIException("The uploaded CSV exceeds the allowed column limit.", 4001, INPUT_FILE_FIELD, true);
		}
	}

	/**
	 * Starts at 1 because n delimiters separate n+1 fields; for a,"b,c",d the quoted comma is
	 * skipped and the result is 3. An escaped pair inside quotes is stepped over with i++ so it
	 * does not toggle the state.
	 */
	private static int countCSVColumns(String line, char delimiter) {
		int columnCount = 1;
		boolean inQuotes = false;
		int length = line.length();

		for (int i = 0; i < length; i++) {
			char ch = line.charAt(i);
			if (ch == CSV_QUOTE) {
				boolean hasNextCharacter = i + 1 < length;
				boolean isNextCharacterQuote = hasNextCharacter && line.charAt(i + 1) == CSV_QUOTE;
				boolean isEscapedQuote = inQuotes && isNextCharacterQuote;
				if (isEscapedQuote) {
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (ch == delimiter && !inQuotes) {
				columnCount++;
			}
		}

		return columnCount;
	}
}
