// Stand-in for the SQL library's lexical error (com.adventnet.swissqlapi.sql.parser.TokenMgrError): text
// that does not split into SQL tokens, such as an unclosed quote.
package com.adventnet.swissqlapi.sql.parser;

public class TokenMgrError extends Error {
    public TokenMgrError(String message) {
        super(message);
    }
}
