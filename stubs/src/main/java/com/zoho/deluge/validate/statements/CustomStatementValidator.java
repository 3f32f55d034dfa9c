// Stand-in for the script engine's custom statement checker (com.zoho.deluge.validate.statements.CustomStatementValidator).
package com.zoho.deluge.validate.statements;

public class CustomStatementValidator {
}
