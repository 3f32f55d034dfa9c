/*
 * Writes the form's DID value back to the caller as a no-cache text response, encoded through the
 * shared XSSEncoder instance for use as an HTML attribute, and returns no forward so Struts
 * renders no view; any failure is only logged.
 */
package com.calvodex.servicedesk.did;

import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DidAction extends Action {

    private static Logger logger = Logger.getLogger(DidAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // The cast fails if the mapping binds another form type; that exception, like any null
            // DID or writer error, is caught below and only logged.
            DidActionForm newform = (DidActionForm) form;
            response.setContentType("text/text;charset=utf-8");
            response.setHeader("cache-control", "no-cache");
            PrintWriter out = response.getWriter();
            out.println(XSSEncoder.getInstance().encodeHTMLAttribute(newform.getDidval()));
            out.flush();
        } catch (Exception e) {
            // The client then gets whatever was already written, or an empty response.
            logger.log(Level.SEVERE, "Exception while trying to read DID from cache {0}", e);
        }
        return null;
    }

}
