// Stand-in for the script engine's runner (com.zoho.deluge.bean.ExecutionBeanImpl): the scripting engine is
// not part of the stand-in, so a script does not run and the run fails with that message.
package com.zoho.deluge.bean;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;

import java.util.ArrayList;

public class ExecutionBeanImpl {
    public Resultant executeFunction(ExecutionReferencer referencer, String script, ArrayList<Object> arguments)
            throws ExecutionException {
        throw new ExecutionException("The scripting engine is not available", 1);
    }
}
