package com.calvodex.mdh;

/**
 * A failure of the help desks' (MDH) operations: the message is its i18n key, the code the API's
 * error code (MDHFactory hands both to the caller's result).
 */
public class MDHException extends Exception {

  private int errorCode = -1;

  public MDHException() {
    super();
  }

  public MDHException(String msg) {
    super(msg);
  }

  public MDHException(String msg, int code) {
    super(msg);
    errorCode = code;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
