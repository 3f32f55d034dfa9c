// Stand-in for the web client's view servlet (the host of the *.cc views): /<ViewName>.cc runs the controller that the
// view's ViewConfiguration row names (VIEWCONTROLLER), paged and sorted by the view's state (_FI, _PL, _SB, _SO; the
// ACTableViewConfig row gives the page length and sort when the request does not), and writes the view as a plain
// HTML page: a list view's table of rendered cells with its paging, else what the controller handed the request; a v2
// API list (getasjson=true, the call's form handed on as "apiForm") is answered as the API's JSON.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIDeclarationsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A view included in a page (jsp:include) is named by the included path, not by the page's.
        String included = (String) request.getAttribute("javax.servlet.include.servlet_path");
        String path = included != null ? included : request.getServletPath();
        String viewName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".cc".length());
        ViewContext viewCtx = ViewContext.getViewContext(viewName, request);
        try {
            DataObject configuration = viewCtx.getModel().getViewConfiguration();
            if (!configuration.containsTable("ViewConfiguration")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName);
                return;
            }
            String controllerName = (String) configuration.getFirstValue("ViewConfiguration", "VIEWCONTROLLER");
            DefaultViewController controller = controllerName == null ? new DefaultViewController()
                    : (DefaultViewController) Class.forName(controllerName).getDeclaredConstructor().newInstance();
            if (configuration.containsTable("ACTableViewConfig")) {
                setDefault(viewCtx, "_PL", configuration.getFirstValue("ACTableViewConfig", "PAGELENGTH"));
                if (viewCtx.getStateParameter("_SB") == null) {
                    setDefault(viewCtx, "_SB", configuration.getFirstValue("ACTableViewConfig", "SORTCOLUMN"));
                    setDefault(viewCtx, "_SO", configuration.getFirstValue("ACTableViewConfig", "SORTORDER"));
                }
            }
            controller.updateViewModel(viewCtx);
            String page = controller.processPreRendering(viewCtx, request, response, null);
            if (response.isCommitted()) {
                return;
            }
            if (page != null) {
                request.getRequestDispatcher(page).forward(request, response);
                return;
            }
            if ("true".equals(request.getParameter("getasjson")) && request.getAttribute("apiForm") instanceof SDPAPIForm) {
                writeApiList(viewCtx, (SDPAPIForm) request.getAttribute("apiForm"), response);
                return;
            }
            StringWriter html = new StringWriter();
            PrintWriter out = new PrintWriter(html);
            String title = escape(controller.getTitle(viewCtx));
            out.println("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>");
            if (viewCtx.getViewModel() instanceof TableViewModel) {
                writeTable(out, viewCtx, ((TableViewModel) viewCtx.getViewModel()).render(configuration));
            }
            else {
                writeAttributes(out, request);
            }
            out.println("</body></html>");
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html.toString());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to show the view " + viewName, e);
            throw new ServletException("Unable to show the view " + viewName, e);
        }
    }

    /**
     * A v2 API list (SDPAPIListUtil's forward with getasjson=true): the view's rows by the executor's list names
     * (getListClientToServerParamMappings; of the columns of one name, the joined tables' ones, the one with a
     * value), each row the fields required; the executor works out its own columns of the rows
     * (getManipulatedListViewColumn, setManipulatedColumnValue over the rows' values without their empty ones), and the
     * rows go under the view's module (getCCNameToModuleNameMap, else the call's entity), answered with the list's
     * list_info and status (a success where the view's controller set none).
     */
    private static void writeApiList(ViewContext viewCtx, SDPAPIForm apiForm, HttpServletResponse response) throws Exception {
        String viewName = viewCtx.getModel().getViewName();
        boolean manipulated = !apiForm.getModuleExecutor().getManipulatedListViewColumn().isEmpty();
        JSONArray viewData = new JSONArray();
        JSONArray rows = new JSONArray();
        ArrayList<Long> ids = new ArrayList<>();
        if (viewCtx.getViewModel() instanceof TableViewModel) {
            CVTableModel model = ((TableViewModel) viewCtx.getViewModel()).getTableModel();
            Map serverToClient = apiForm.getListServerToClientParamMap();
            for (int r = 0; r < model.getRowCount(); r++) {
                JSONObject data = new JSONObject();
                for (int c = 0; c < model.getColumnCount(); c++) {
                    Object name = serverToClient.get(model.getColumnName(c));
                    if (name != null && (model.getValueAt(r, c) != null || !data.has(name.toString()))) {
                        data.put(name.toString(), model.getValueAt(r, c) == null ? JSONObject.NULL : model.getValueAt(r, c));
                    }
                }
                JSONObject row = new JSONObject();
                for (Object field : apiForm.getFieldsRequired()) {
                    if (data.has(field.toString())) {
                        row.put(field.toString(), data.get(field.toString()));
                    }
                }
                viewData.put(new JSONObject(data.toMap()));
                rows.put(row);
                ids.add(data.opt("id") instanceof Number ? ((Number) data.get("id")).longValue() : null);
            }
        }
        if (manipulated && rows.length() > 0) {
            apiForm.getModuleExecutor().setManipulatedColumnValue(viewData, rows, ids);
        }
        Object module = SDPAPIDeclarationsUtil.getInstance().getCCNameToModuleNameMap().get(viewName);
        apiForm.addOutput(module != null ? module.toString() : apiForm.getEntity(), rows);
        if (apiForm.getOperationalStatus().isEmpty()) {
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.operation.success"));
        }
        SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(apiForm.getResponseOutput().toString());
    }

    private static void setDefault(ViewContext viewCtx, String name, Object value) {
        if (viewCtx.getStateParameter(name) == null && value != null) {
            viewCtx.setStateParameter(name, value.toString());
        }
    }

    private static void writeTable(PrintWriter out, ViewContext viewCtx, List<List<HashMap>> table) {
        String id = escape(viewCtx.getReferenceId());
        out.println("<table id=\"" + id + "\" class=\"listview\">");
        for (int r = 0; r < table.size(); r++) {
            out.print("<tr>");
            for (HashMap cell : table.get(r)) {
                String tag = r == 0 ? "th" : "td";
                Object value = cell.get("VALUE") == null ? "" : cell.get("VALUE");
                String text = escape(value.toString());
                if (cell.get("LINK") != null && cell.get("NOLINK") == null) {
                    text = "<a href=\"" + escape(cell.get("LINK").toString()) + "\">" + text + "</a>";
                }
                out.print("<" + tag + ">" + text + "</" + tag + ">");
            }
            out.println("</tr>");
        }
        out.println("</table>");
        long from = parse(viewCtx.getStateParameter("_FI"));
        long to = parse(viewCtx.getStateParameter("_TI"));
        long total = parse(viewCtx.getStateParameter("_TL"));
        long pageLength = Math.max(parse(viewCtx.getStateParameter("_PL")), table.size() - 1);
        out.print("<p class=\"paging\"><span class=\"range\">" + (total == 0 ? 0 : from) + " - " + Math.min(to, total) + " of " + total + "</span>");
        if (from > 1 && pageLength > 0) {
            out.print(" <a href=\"" + pageLink(viewCtx.getRequest(), Math.max(from - pageLength, 1), pageLength) + "\">previous</a>");
        }
        if (to < total && pageLength > 0) {
            out.print(" <a href=\"" + pageLink(viewCtx.getRequest(), to + 1, pageLength) + "\">next</a>");
        }
        out.println("</p>");
    }

    /** The view's address for the page from that row: the request's other parameters kept. */
    private static String pageLink(HttpServletRequest request, long from, long pageLength) {
        StringBuilder link = new StringBuilder("?_FI=" + from + "&_PL=" + pageLength);
        for (String name : Collections.list(request.getParameterNames())) {
            if (!name.equals("_FI") && !name.equals("_PL")) {
                for (String value : request.getParameterValues(name)) {
                    link.append('&').append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return escape(link.toString());
    }

    private static long parse(Object value) {
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What the controller handed the request (the container's and the framework's attributes, named with dots, left out). */
    private static void writeAttributes(PrintWriter out, HttpServletRequest request) {
        out.println("<dl>");
        for (String name : Collections.list(request.getAttributeNames())) {
            if (name.indexOf('.') < 0) {
                out.println("<dt>" + escape(name) + "</dt><dd id=\"" + escape(name) + "\">" + escape(String.valueOf(request.getAttribute(name))) + "</dd>");
            }
        }
        out.println("</dl>");
    }

    private static String escape(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
    }
}
