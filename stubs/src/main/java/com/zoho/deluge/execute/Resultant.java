// Stand-in for the script engine's run result (com.zoho.deluge.execute.Resultant): the returned value and the
// messages the script logged.
package com.zoho.deluge.execute;

import com.zoho.deluge.error.Logger;

import java.util.ArrayList;
import java.util.List;

public class Resultant {
    private Object result;
    private final List<Logger> loggers = new ArrayList<>();

    public Object getResult() {
        return result;
    }

    public List<Logger> getLoggers() {
        return loggers;
    }
}
