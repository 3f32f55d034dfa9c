// Stand-in for the script engine's custom statement (com.zoho.deluge.statements.CustomStatement).
package com.zoho.deluge.statements;

public class CustomStatement {
}
