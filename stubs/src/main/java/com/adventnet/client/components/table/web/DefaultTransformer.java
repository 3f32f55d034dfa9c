// Stand-in for the web client's default cell transformer (com.adventnet.client.components.table.web.DefaultTransformer):
// renders a header as its display name and a cell as its value; the web application's transformers extend it.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void initCellRendering(TransformerContext context) throws Exception {
    }

    /** Whether the column is shown; every column is. */
    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }

    public void renderHeader(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("VALUE", context.getDisplayName());
    }

    /** The cell's VALUE: its value as text, or an empty text for no value. */
    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? "" : value.toString());
    }
}
