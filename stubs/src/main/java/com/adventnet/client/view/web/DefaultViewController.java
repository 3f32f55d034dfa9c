// Stand-in for the web client's default view controller (com.adventnet.client.view.web.DefaultViewController): the hooks
// the web client calls as it shows a view; the web application's controllers override them.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultViewController {

    /** Builds the view's model and keeps it in the view context. */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
    }

    /** The page that shows the view; the one configured, unless a controller picks another. */
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        return viewUrl;
    }

    public String getTitle(ViewContext viewCtx) {
        return viewCtx.getModel().getViewName();
    }
}
