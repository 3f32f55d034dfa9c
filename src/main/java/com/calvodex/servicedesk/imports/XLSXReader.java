/*
 * Checks an XLSX upload by walking its zip entries in place, reading every entry through a stream
 * that charges a shared byte budget of ten times the compressed file size. XML entries are parsed
 * with StAX. Those whose root element is worksheet are counted as sheets, and their c elements are
 * counted against per-row and cumulative cell limits. Other entries are simply drained so their
 * bytes still spend the budget. Exhausting the budget, exceeding a limit, bad XML, an I/O error or
 * finding no worksheet all raise SDPAPIException for input_file.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XLSXReader {
	/**
	 * Applied to the running count carried from sheet to sheet, so it bounds cells across all
	 * worksheets together.
	 */
	private static final long MAX_CELLS_PER_SHEET = 500000;
	private static final long MAX_CELLS_PER_ROW = 2000;
	private static final int MAX_WORKSHEETS = 16;
	private static final int ACTUAL_STREAM_END = -1;
    private static final int READ_BUFFER_BYTES = 64 * 1024;
	private static final String INPUT_FILE_FIELD = "input_file";
	private static final int MAX_INFLATION_RATIO = 10;

	/**
	 * Returned by detectAndValidateWorksheet for an XML entry whose root is not worksheet; real
	 * counts are never negative.
	 */
	private static final long NOT_A_WORKSHEET = -1;

	private XLSXReader() {
	}

	/**
	 * Streams XLSX zip entries with StAX without extracting the zip to disk. The
	 * uncompressed read budget is capped relative to the uploaded file size to
	 * reduce zip inflation risk, and each worksheet is validated during parsing so
	 * excessive cells stop reading as soon as the configured limit is exceeded.
	 */
	public static void validateImportFile(File uploadedFile) throws SDPAPIException {
		long compressedFileSize = uploadedFile.length();
		// For a 200 KB upload this allows 2,000 KB of uncompressed reading across all entries
		// together, not per entry.
		long maximumAllowedInflatedBytes = compressedFileSize * MAX_INFLATION_RATIO;
		InflationBudget budget = new InflationBudget(maximumAllowedInflatedBytes);
		byte[] drainBuffer = new byte[READ_BUFFER_BYTES];
		long totalCellCount = 0;
		int worksheetCount = 0;

		try (ZipFile xlsxZip = new ZipFile(uploadedFile)) {
			Enumeration<? extends ZipEntry> zipEntries = xlsxZip.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				String entryName = zipEntry.getName();
				try (InputStream entryStream = new BudgetedInputStream(xlsxZip.getInputStream(zipEntry), budget)) {
					if (entryName.endsWith(".xml")) {
						long detectedWorksheetCellCount = detectAndValidateWorksheet(entryStream, budget, totalCellCount);
						if (detectedWorksheetCellCount != NOT_A_WORKSHEET) {
							worksheetCount++;
							if (worksheetCount > MAX_WORKSHEETS) {
								throw tooLarge("The uploaded workbook has too many sheets.");
							}
							// The returned value already includes earlier sheets, so it replaces
							// rather than adds to totalCellCount.
							totalCellCount = detectedWorksheetCellCount;
						}
					} else {
						while (entryStream.read(drainBuffer) != ACTUAL_STREAM_END) {
						}
					}
				}
				// The budgeted stream reports end-of-stream once the budget is spent, which looks
				// like a normal finish; this check turns that into an error. An entry that uses
				// exactly the remaining budget also trips it, since zero counts as exhausted.
				if (budget.hasNoBytesRemaining()) {
					throw tooLarge("The uploaded file exceeds the allowed size.");
				}
			}
		} catch (IOException e) {
			throw new SDPAPIException("Unable to validate XLSX import file", 4001, INPUT_FILE_FIELD, true);
		}

		if (worksheetCount == 0) {
			throw new SDPAPIException("XLSX file is unreadable or contains no sheet data.", 4001, INPUT_FILE_FIELD, true);
		}
	}

	private static long detectAndValidateWorksheet(InputStream worksheetStream, InflationBudget budget, long cellCountSoFar) throws SDPAPIException {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// With DTDs and external entities disabled, entity declarations cannot make the parser
		// expand content beyond the entry's bytes or fetch other resources.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

		long cellCount = cellCountSoFar;
		int cellsInCurrentRow = 0;
		long validatedCellCount = NOT_A_WORKSHEET;
		boolean worksheetFound = false;
		boolean rootElementSeen = false;
		try {
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(worksheetStream);
			try {
				boolean hasReachedSheetData = false;

				while (xmlStreamReader.hasNext()) {
					if (xmlStreamReader.next() != XMLStreamConstants.START_ELEMENT) {
						continue;
					}

					String startElementName = xmlStreamReader.getLocalName();

					// The first start element decides the entry type: workbook.xml's root, for
					// example, is workbook, so its elements are still read to the end but nothing
					// is counted.
					if (!rootElementSeen) {
						rootElementSeen = true;
						worksheetFound = "worksheet".equals(startElementName);

						continue;
					}

					if (worksheetFound) {
						if ("sheetData".equals(startElementName)) {
							hasReachedSheetData = true;
						} else if (hasReachedSheetData && "row".equals(startElementName)) {
							// The per-row count restarts at each row element; cellCount does not.
							cellsInCurrentRow = 0;
						} else if (hasReachedSheetData && "c".equals(startElementName)) {
							cellsInCurrentRow++;
							if (cellsInCurrentRow > MAX_CELLS_PER_ROW) {
								throw tooLarge("The uploaded workbook has too many cells in a single row.");
							}

							cellCount++;
							if (cellCount > MAX_CELLS_PER_SHEET) {
								throw tooLarge("The uploaded workbook has too many cells to process.");
							}
						}
					}
				}
				if (worksheetFound) {
					validatedCellCount = cellCount;
				}
			} finally {
				try {
					xmlStreamReader.close();
				} catch (XMLStreamException ignored) {
				}
			}
		} catch (XMLStreamException e) {
			// A spent budget cuts the XML off mid-document, which surfaces as a parse error;
			// checking the budget here reports the size cause instead of a malformed-sheet
			// message.
			if (budget.hasNoBytesRemaining()) {
				throw tooLarge("The uploaded file exceeds the allowed sheet size.");
			}
			throw new SDPAPIException("Unable to parse XLSX sheet XML", 4001, INPUT_FILE_FIELD, true);
		}

		return validatedCellCount;
	}

	private static SDPAPIException tooLarge(String message) {
		return new SDPAPIException(message, 4001, INPUT_FILE_FIELD, true);
	}

	private static final class InflationBudget {
		private long remainingReadableBytes;

		InflationBudget(long maximumReadableBytes) {
			this.remainingReadableBytes = maximumReadableBytes;
		}

		boolean hasNoBytesRemaining() {
			return remainingReadableBytes <= 0;
		}

		/**
		 * The result never exceeds requestedByteCount, so the int cast cannot overflow.
		 */
		int getMaximumBytesAllowedToRead(int requestedByteCount) {
			return (int) Math.min(requestedByteCount, remainingReadableBytes);
		}

		void subtractBytesReadFromRemainingBudget(int bytesRead) {
			remainingReadableBytes -= bytesRead;
		}
	}

	private static final class BudgetedInputStream extends FilterInputStream {
		private final InflationBudget inflationBudget;

		BudgetedInputStream(InputStream sourceInputStream, InflationBudget inflationBudget) {
			super(sourceInputStream);
			this.inflationBudget = inflationBudget;
		}

		@Override
		public int read() throws IOException {
			// Returning -1 makes an over-budget entry look finished to its reader;
			// validateImportFile and the XML error handler check the budget to tell this apart
			// from a true end.
			if (inflationBudget.hasNoBytesRemaining()) {
				return ACTUAL_STREAM_END;
			}
			int byteRead = in.read();
			if (byteRead != ACTUAL_STREAM_END) {
				inflationBudget.subtractBytesReadFromRemainingBudget(1);
			}
			return byteRead;
		}

		@Override
		public int read(byte[] destinationBuffer, int offset, int requestedByteCount) throws IOException {
			if (inflationBudget.hasNoBytesRemaining()) {
				return ACTUAL_STREAM_END;
			}
			int maximumBytesAllowedToRead = inflationBudget.getMaximumBytesAllowedToRead(requestedByteCount);
			int bytesActuallyRead = in.read(destinationBuffer, offset, maximumBytesAllowedToRead);
			// Only positive counts are charged, so end-of-stream or a zero-length read leaves the
			// budget unchanged.
			if (bytesActuallyRead > 0) {
				inflationBudget.subtractBytesReadFromRemainingBudget(bytesActuallyRead);
			}
			return bytesActuallyRead;
		}
	}

	
}
