// Stand-in for the canvas library's view store (com.zoho.canvas.util.CanvasViewUtil): the canvas designer is
// not part of the stand-in and keeps no views of its own, so there is none to delete.
package com.zoho.canvas.util;

import com.zoho.canvas.pojo.CanvasParameters;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CanvasViewUtil {
    private static final Logger LOGGER = Logger.getLogger(CanvasViewUtil.class.getName());

    public static void deleteCanvasViews(CanvasParameters parameters) {
        LOGGER.log(Level.FINE, "No canvas views of tab {0} nor of {1}", new Object[] {parameters.getTabId(), parameters.getCanvasIds()});
    }

    public static void deleteStaticRelatedListFromCanvas(List<String> relatedLists) {
        LOGGER.log(Level.FINE, "No canvas holds the related lists {0}", relatedLists);
    }
}
