// Stand-in for the web client's view context (com.adventnet.client.view.web.ViewContext): one view as one request shows
// it: the view's configuration, the request, the state parameters that page and sort it, and the model built for it.
package com.adventnet.client.view.web;

import com.adventnet.client.view.ViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    /** The render type of an export, which gets the whole list. */
    public static final int RENDER_EXPORT = 4;
    private static final Map<String, ViewModel> MODELS = new ConcurrentHashMap<>();

    private final Object uniqueId;
    private final ViewModel model;
    private final HttpServletRequest request;
    private final Map<String, Object> stateParameters = new HashMap<>();
    private Object viewModel;
    private Object cachedData;

    private ViewContext(Object uniqueId, String viewName, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.model = MODELS.computeIfAbsent(viewName, ViewModel::new);
        this.request = request;
    }

    public static ViewContext getViewContext(String viewName, HttpServletRequest request) {
        return getViewContext(viewName, viewName, request);
    }

    /** The request's context of the view with that unique id, made on first use. */
    public static ViewContext getViewContext(Object uniqueId, String viewName, HttpServletRequest request) {
        String key = ViewContext.class.getName() + "." + uniqueId;
        ViewContext context = (ViewContext) request.getAttribute(key);
        if (context == null) {
            context = new ViewContext(uniqueId, viewName, request);
            request.setAttribute(key, context);
        }
        return context;
    }

    /** The unique id as text, as the transformers compare and keep it. */
    public String getUniqueId() {
        return uniqueId == null ? null : String.valueOf(uniqueId);
    }

    /** The id that tells this view's elements apart on a page. */
    public String getReferenceId() {
        return String.valueOf(uniqueId);
    }

    public ViewModel getModel() {
        return model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A state parameter set for this view, else the request parameter of that name. */
    public Object getStateParameter(String name) {
        Object value = stateParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }

    public void updateStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }

    /** RENDER_EXPORT when the request asks for an export, else 0. */
    public int getRenderType() {
        return "true".equals(request.getParameter("export")) ? RENDER_EXPORT : 0;
    }

    public Object getViewModel() {
        return viewModel;
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    /** Data a controller kept for this view in this request, or null. */
    public Object getCachedData() {
        return cachedData;
    }

    public void setCachedData(Object cachedData) {
        this.cachedData = cachedData;
    }

    @Override
    public String toString() {
        return String.valueOf(uniqueId);
    }
}
