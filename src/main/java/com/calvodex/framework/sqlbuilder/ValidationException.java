/*
 * MDHException carrying an optional integer error code, which stays -1 unless the two-argument
 * constructor sets it.
 */
package com.calvodex.framework.sqlbuilder;

import com.calvodex.mdh.MDHException;

public class ValidationException extends MDHException {

  private int errorCode = -1;

  public ValidationException() {
    super();
  }

  public ValidationException(String msg) {
    super(msg);
  }

  public ValidationException(String msg, int code) {
    super(msg);
    errorCode = code;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
