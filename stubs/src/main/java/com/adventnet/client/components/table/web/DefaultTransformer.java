// Stand-in for the web client's default cell transformer (com.adventnet.client.components.table.web.DefaultTransformer):
// renders a header as its display name and a cell as its value, linked where the column's renderer settings name a
// LINK (its ${COLUMN} parts filled from the row); the web application's transformers extend it.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** The cell's VALUE: its value as text, or an empty text for no value; its LINK from the column's settings. */
    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? "" : value.toString());
        Object link = context.getRendererConfigProps() == null ? null : context.getRendererConfigProps().get("LINK");
        if (link != null) {
            Matcher names = Pattern.compile("\\$\\{(\\w+)\\}").matcher(link.toString());
            StringBuffer filled = new StringBuffer();
            while (names.find()) {
                Object part = context.getAssociatedPropertyValue(names.group(1));
                names.appendReplacement(filled, Matcher.quoteReplacement(part == null ? "" : part.toString()));
            }
            names.appendTail(filled);
            context.getRenderedAttributes().put("LINK", filled.toString());
        }
    }
}
