/*
 * Renders the asset picker table. Header labels are looked up in the request's resource bundle,
 * and the "RadioButton" column header is blanked. Each "RadioButton" cell (or cell with no
 * property name) becomes a radio input named "asset" whose value is the row key. Every other cell
 * becomes an HTML-escaped label tied to that radio by the id "asst" plus the key.
 * initCellRendering stores the key column's index in colIndex, and renderCell reads it through
 * getPKValue. Cell rendering therefore depends on initCellRendering having run first for the view.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOAssetListTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(WOAssetListTransformer.class.getName());
    /**
     * Holds the key column index found in initCellRendering. It is null until then.
     */
    protected Object colIndex;

    @Override
    public void renderHeader(TransformerContext context) throws Exception {
        logger.log(Level.FINE, " in renderHeader for : " + context.getPropertyName());
        // The superclass renders first. The VALUE set below then overrides what it produced.
        super.renderHeader(context);

        String propName = context.getPropertyName();
        HttpServletRequest request = context.getViewContext().getRequest();
        String dispName = context.getDisplayName();
        // When no property name exists, the configured column alias is used instead.
        if (propName == null) {
            propName = (String) ((DataObject) context.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        logger.log(Level.FINE, "propName:{0}   dispName:{1}", new Object[]{propName, dispName});
        if (propName != null) {
            try {
                // The display name itself is the bundle key. A missing key is logged, and the
                // header keeps its untranslated display name.
                String i18text = ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName);
                logger.log(Level.FINE, "I18 text for {0} is {1}", new Object[]{propName, i18text});
                ((DefaultTransformerContext)context).setDisplayName(i18text);

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error !!!. Table header value not found for key - " + dispName);
            }
            // VALUE receives the translated name when the lookup succeeded, otherwise the original
            // display name.
            context.getRenderedAttributes().put("VALUE", context.getDisplayName());
        }

        Map headerProperties = context.getRenderedAttributes();
        // The radio column header shows a single space instead of a label.
        if ("RadioButton".equals(propName)) {
            headerProperties.put("VALUE", " ");
        }
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        logger.log(Level.FINE, "WOAssetListTransformer::initCellRendering for : " + context.getPropertyValue());
        // The key column comes from the COLUMNALIAS configured on the "ServiceDeskTableView" row
        // of the view configuration.
        Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
        String alias = (String) r.get("COLUMNALIAS");
        colIndex = context.getPropertyIndex(alias);
        logger.log(Level.FINE, "alias:{0}  colIndex:{1}", new Object[]{alias, colIndex});

    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {

        logger.log(Level.FINE, "in renderCell for " + context.getPropertyName());
        context.getViewContext().getRequest();
        HashMap columnProperties = context.getRenderedAttributes();
        String propertyName = context.getPropertyName();
        Object propVal = context.getPropertyValue();
        int columnIDX = context.getColumnIndex();
        String value;
        if(propertyName==null){
            propertyName = (String) ((DataObject) context.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.FINE, "propertyName=" + propertyName + "  propVal=" + propVal + "  columnIDX=" + columnIDX);
        Object key = getPKValue(context);
        // Cell values are cast to String, so a non-String value throws ClassCastException. Null or
        // all-blank values show "-".
        if (propertyName != null && !"RadioButton".equals(propertyName)) {
            value = "-";
            if (propVal != null) {
                value = (String) propVal;
                value = value.trim();
                if (value.equals("")) {
                    value = "-";
                }
            }
            // With key 42 and value "PC<1>", the cell becomes <label
            // for='asst42'>PC&lt;1&gt;</label>. Clicking the text then selects the matching radio.
            columnProperties.put("VALUE", "<label for='asst" + key + "'>" + escapeHtml(value) + "</label>");
        } else if (propertyName == null || "RadioButton".equals(propertyName)) {
            // All radios share the name 'asset', so only one row can be chosen. The id 'asst'+key
            // is what the labels point to.
            columnProperties.put("VALUE", "<input type='radio' id='asst" + key + "' name='asset' value='" + key + "'>");
        }
        logger.log(Level.FINE, "Column render properties : {0}", new Object[]{columnProperties});

    }

    // Escapes markup characters so cell text is rendered as plain text
    private static String escapeHtml(String text) {
        // Example: "a&b" becomes "a&amp;b". Only the five listed characters change.
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the PK value of the record currently being processed
     *
     * @param context The Transformer Context object
     * @return The Primary Key value
     */
    public Object getPKValue(TransformerContext context) {
        // The value is read from the column index stored by initCellRendering.
        return context.getAssociatedIndexedValue(colIndex);
    }
}
