// Stand-in for the web client's table view model (com.adventnet.client.components.table.web.TableViewModel): a view's
// table model, and the transformer context its cells are rendered with; renders the view's columns (its
// ACColumnConfiguration rows, by COLUMNINDEX, the visible ones that their transformer shows; a view without column
// settings shows its query's columns) through their transformers.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TableViewModel {

    private final CVTableModel tableModel;
    private final ViewContext viewContext;
    private TableTransformerContext transformerContext;

    public TableViewModel(CVTableModel tableModel, ViewContext viewContext) {
        this.tableModel = tableModel;
        this.viewContext = viewContext;
    }

    public void init() {
        transformerContext = new TableTransformerContext(viewContext, tableModel);
    }

    public CVTableModel getTableModel() {
        return tableModel;
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    /**
     * The rendered table: the first list holds each shown column's header attributes, each other list a row's
     * cell attributes (VALUE, LINK, ...), as the column's transformer (TRANSFORMER, else the default) renders them
     * with its renderer settings (ACRendererConfiguration of the column).
     */
    public List<List<HashMap>> render(DataObject viewConfiguration) throws Exception {
        List<Row> columns = new ArrayList<>();
        for (Iterator<?> it = viewConfiguration.getRows("ACColumnConfiguration"); it.hasNext();) {
            Row column = (Row) it.next();
            if (!Boolean.FALSE.equals(column.get("VISIBLE"))) {
                columns.add(column);
            }
        }
        if (columns.isEmpty()) {
            for (int c = 0; c < tableModel.getColumnCount(); c++) {
                Row column = new Row("ACColumnConfiguration");
                column.set("COLUMNALIAS", tableModel.getColumnName(c));
                column.set("COLUMNINDEX", c);
                columns.add(column);
            }
        }
        columns.sort(Comparator.comparing(column -> column.get("COLUMNINDEX") == null ? 0 : (Integer) column.get("COLUMNINDEX")));
        TableTransformerContext context = getTableTransformerContext();
        List<List<HashMap>> table = new ArrayList<>();
        List<HashMap> headers = new ArrayList<>();
        List<DefaultTransformer> transformers = new ArrayList<>();
        List<HashMap> settings = new ArrayList<>();
        for (Iterator<Row> it = columns.iterator(); it.hasNext();) {
            Row column = it.next();
            String name = (String) column.get("TRANSFORMER");
            DefaultTransformer transformer = name == null ? new DefaultTransformer() : (DefaultTransformer) Class.forName(name).getDeclaredConstructor().newInstance();
            HashMap props = new HashMap();
            DataObject renderers = DataAccess.get("ACRendererConfiguration", new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), column.get("CONFIGNAME"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ACRendererConfiguration", "COLUMNALIAS"), column.get("COLUMNALIAS"), QueryConstants.EQUAL)));
            for (Iterator<?> r = renderers.getRows("ACRendererConfiguration"); r.hasNext();) {
                Row renderer = (Row) r.next();
                props.put(renderer.get("PROPERTYNAME"), renderer.get("PROPERTYVALUE"));
            }
            setCell(context, column, props, -1);
            if (!transformer.checkIfColumnRendererable(context)) {
                it.remove();
                continue;
            }
            transformer.initCellRendering(context);
            transformer.renderHeader(context);
            headers.add(new HashMap(context.getRenderedAttributes()));
            transformers.add(transformer);
            settings.add(props);
        }
        table.add(headers);
        for (int rowIndex = 0; rowIndex < tableModel.getRowCount(); rowIndex++) {
            List<HashMap> cells = new ArrayList<>();
            for (int c = 0; c < columns.size(); c++) {
                setCell(context, columns.get(c), settings.get(c), rowIndex);
                transformers.get(c).renderCell(context);
                cells.add(new HashMap(context.getRenderedAttributes()));
            }
            table.add(cells);
        }
        return table;
    }

    private void setCell(TableTransformerContext context, Row column, HashMap props, int rowIndex) throws Exception {
        String alias = (String) column.get("COLUMNALIAS");
        DataObject columnConfiguration = new WritableDataObject();
        columnConfiguration.addRow(column);
        Integer index = context.getPropertyIndex(alias);
        context.setCell(columnConfiguration, column, alias, index == null ? -1 : index, rowIndex);
        if (column.get("DISPLAYNAME") != null) {
            context.setDisplayName((String) column.get("DISPLAYNAME"));
        }
        context.getRendererConfigProps().clear();
        context.getRendererConfigProps().putAll(props);
    }

    /**
     * Brings a view configuration's table columns (ACTableColumns, which its controller reads) up to date with its
     * column settings: a column configured and not yet among them is added, as configured, for the view.
     */
    public static void updateTableWithColumns(DataObject viewConfiguration) throws Exception {
        for (Iterator<?> it = viewConfiguration.getRows("ACColumnConfiguration"); it.hasNext();) {
            Row configured = (Row) it.next();
            Object alias = configured.get("COLUMNALIAS");
            if (alias == null || viewConfiguration.getRow("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), alias, QueryConstants.EQUAL)) != null) {
                continue;
            }
            Row column = new Row("ACTableColumns");
            for (String name : new String[] { "COLUMNALIAS", "COLUMNINDEX", "DISPLAYNAME", "TRANSFORMER" }) {
                column.set(name, configured.get(name));
            }
            column.set("VISIBLE", !Boolean.FALSE.equals(configured.get("VISIBLE")));
            column.set("VIEWNAME", viewConfiguration.getFirstValue("ViewConfiguration", "VIEWNAME_NO"));
            viewConfiguration.addRow(column);
        }
    }
}
