// Stand-in for the web client's transformer context (com.adventnet.client.components.web.TransformerContext): the cell or
// header a transformer is rendering, and the attributes it renders into.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface TransformerContext {

    ViewContext getViewContext();

    HttpServletRequest getRequest();

    CVTableModel getDataModel();

    /** The attributes the cell is rendered with: VALUE, LINK and the like. */
    HashMap getRenderedAttributes();

    HashMap getRendererConfigProps();

    DataObject getColumnConfiguration();

    Row getColumnConfigRow();

    String getDisplayName();

    String getPropertyName();

    Object getPropertyValue();

    Integer getPropertyIndex(String propertyName);

    Object getAssociatedPropertyValue(String propertyName);

    Object getAssociatedIndexedValue(Object columnIndex);

    int getRowIndex();

    int getColumnIndex();
}
