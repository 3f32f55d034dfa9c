/*
 * Checked exception for import failures that carries a numeric error code beside its message; the
 * two constants mark an unreadable workbook format and a sheet index that cannot be opened.
 */
package com.calvodex.servicedesk.imports;

/**
 * Class with ErrorCode to intimate Import messages
 */
public class ExcelException extends Exception {

    int errorCode = -1;
    public static final int INVALID_SHEET_NO = 5001;
    public static final int FILE_FORMAT_MISMATCH = 5002;

    public ExcelException() {
        super();
    }

    public ExcelException(String msg) {
        super(msg);
    }

    public ExcelException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public void setErrorCode(int error) {
        this.errorCode = error;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
