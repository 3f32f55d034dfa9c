// Stand-in for the script engine's parser (com.zoho.deluge.util.ParserUtil): the scripting language is not part
// of the stand-in, so every script fails to parse, at its first line.
package com.zoho.deluge.util;

import com.zoho.workengine.parser.exception.PopulateException;

import org.antlr.runtime.tree.CommonTree;

public class ParserUtil {
    public static CommonTree parseUserDefinedWorkflow(String script) throws PopulateException {
        throw new PopulateException("The scripting engine is not available", 1);
    }
}
