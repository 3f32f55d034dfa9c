/*
 * Counts, for a product type and its child types, the products linked to each type and the
 * resources that reach products, and returns the totals as nested JSON.
 * getDependenciesCountObject(Long) calls getDependenciesCountModel, which collects the type id and
 * its child module ids into a criteria. getDependenciesCountQuery turns that criteria into a
 * grouped query, and getModel runs it through the custom view manager. The resulting model then
 * goes to getDependenciesCountObject(model), which finds the needed columns by alias and passes
 * their positions to the five-argument overload that builds the JSON. getInstance hands out one
 * shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductTypeMetricsDOUtil extends CommonDO {

    /**
     * Alias for the second join of ComponentDefinition, the one reached through Resources, so its
     * COMPONENTID can be told apart from the direct join's.
     */
    public static final class RESOURCECOMPONENTDEFINITION{
        public static final String TABLE = "ResourceComponentDefinition";
    }

    private static final Logger LOGGER = Logger.getLogger(ProductTypeMetricsDOUtil.class.getName());
    /**
     * Created on the first getInstance call and reused after that; if the constructor throws, the
     * exception is dropped, null is returned, and the next call tries again.
     */
    private static ProductTypeMetricsDOUtil util = null;

    public static ProductTypeMetricsDOUtil getInstance(){
        if(util == null) {
            try {
                util = new ProductTypeMetricsDOUtil();
            } catch (Exception e) {
            }
        }
        return util;
    }

    /**
     * Wraps the query in a CustomViewRequest, fetches the view data from the manager that
     * ResourcesUtil provides, and casts the view's model to CVTableModel.
     */
    public CVTableModel getModel(SelectQuery selectQuery) throws Exception {
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(selectQuery));
        return (CVTableModel) viewData.getModel();
    }

    /**
     * Returns null when criteria is null. Otherwise each ComponentType row is left-joined to
     * ComponentDefinition directly and to Resources, whose COMPONENTID is left-joined again to
     * ComponentDefinition under the alias.
     */
    public SelectQuery getDependenciesCountQuery(Criteria criteria) {
        if (criteria != null) {
            Join productJoin = new Join("ComponentType", "ComponentDefinition", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN);
            // Matches the type id against Resources.ENTITY_ID, not against a column also named
            // COMPONENTTYPEID.
            Join resourceJoin = new Join("ComponentType", "Resources", new String[]{"COMPONENTTYPEID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
            Join resourceProductJoin = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, "Resources", RESOURCECOMPONENTDEFINITION.TABLE, Join.LEFT_JOIN);
            List columns = new ArrayList(5);
            columns.add(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
            columns.add(Column.getColumn(RESOURCECOMPONENTDEFINITION.TABLE, "COMPONENTID"));
            // Grouping on the type id and the aliased product id gives one row per pair of product
            // type and product reached through resources, with a null product when a type has no
            // such resource.
            GroupByClause gbc = new GroupByClause(columns);
            // Distinct count of directly linked products, under the alias product_count that
            // getDependenciesCountObject(model) searches for.
            columns.add(Column.getColumn("ComponentDefinition", "COMPONENTID","product_count").distinct().count());
            columns.add(Column.getColumn(RESOURCECOMPONENTDEFINITION.TABLE, "COMPONENTID"));
            // Distinct count of resources in each group, under the alias resource_count.
            columns.add(Column.getColumn("Resources", "RESOURCEID","resource_count").distinct().count());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentType"));
            selectQuery.addSelectColumns(columns);
            selectQuery.addJoin(productJoin);
            selectQuery.addJoin(resourceJoin);
            selectQuery.addJoin(resourceProductJoin);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(gbc);
            // Caps the result at the range 0 to 15000, so groups past that are not fetched.
            selectQuery.setRange(new Range(0, 15000));
            return selectQuery;
        }
        return null;
    }

    /**
     * Returns null for a null id. The LinkedHashSet puts the given id first and drops any child id
     * that repeats it.
     */
    public CVTableModel getDependenciesCountModel(Long productTypeId) throws Exception {
        if (productTypeId != null) {
            Collection<Long> productTypeIds = new LinkedHashSet<Long>();
            productTypeIds.add(productTypeId);
            Collection<Long> childProductTypeIds = SDModuleUtil.getChildModules(productTypeId);
            productTypeIds.addAll(childProductTypeIds);
            Criteria criteria = ComponentTypeDO.getInstance().getCriteria(productTypeIds);
            SelectQuery selectQuery = getDependenciesCountQuery(criteria);
            return getModel(selectQuery);
        }
        return null;
    }

    /**
     * Builds {product_count, resource_count, product_types: {typeId: {product_count,
     * resource_count, products: {productId: resource_count}}}}. When any index is -1, the model is
     * null or it has no rows, only zero totals are returned.
     */
    public JSONObject getDependenciesCountObject(int productTypeIdIndex, int productCountIndex, int productIdIndex, int resourceCountIndex, CVTableModel model) throws Exception {
        JSONObject countObject = new JSONObject();
        JSONObject productTypesObject = null;
        if (productTypeIdIndex != -1 && productCountIndex != -1 && productIdIndex != -1 && resourceCountIndex != -1 && model != null) {
            long size = model.getRowCount();
            if (size > 0) {
                // The cast is needed because row access by position is made on the implementation
                // class.
                CVTableModelImpl modelImp = (CVTableModelImpl) model;
                productTypesObject = new JSONObject();
                countObject.put("product_types", productTypesObject);
                for (int i = 0; i < size; i++) {
                    CVTableModelRow row = modelImp.getCVTableModelRow(i);
                    if (row != null) {
                        List valueList = row.getRowContents();
                        // These casts expect Long ids and Integer counts at the given positions;
                        // any other type throws ClassCastException.
                        Long productTypeId = (Long) valueList.get(productTypeIdIndex);
                        Integer product_count = (Integer) valueList.get(productCountIndex);
                        Long productId = (Long) valueList.get(productIdIndex);
                        Integer resource_count = (Integer) valueList.get(resourceCountIndex);
                        // Rows with a null type id add nothing to any total.
                        if (productTypeId != null) {
                            String productTypeIdStr = String.valueOf(productTypeId);
                            String productIdStr = String.valueOf(productId);
                            JSONObject productTypeObject = productTypesObject.optJSONObject(productTypeIdStr);
                            // Example: type 5 has rows (product 100, product_count 3,
                            // resource_count 2) and (101, 3, 4). The first row creates the entry
                            // {product_count 3, resource_count 2, products {100: 2}}. The second
                            // row raises resource_count to 6 and adds 101: 4.
                            if (productTypeObject == null) {
                                productTypeObject = new JSONObject();
                                productTypeObject.put("product_count", product_count);
                                productTypeObject.put("resource_count", resource_count);
                                JSONObject productsObject = new JSONObject();
                                productTypeObject.put("products", productsObject);
                                if (productId != null) {
                                    productsObject.put(productIdStr, resource_count);
                                }
                                productTypesObject.put(productTypeIdStr, productTypeObject);
                                // optLong yields 0 when the key is missing, so the grand product
                                // total starts from zero. Each type adds its product_count once,
                                // from its first row only.
                                Long current_product_count = countObject.optLong("product_count");
                                countObject.put("product_count", current_product_count + product_count);
                            } else {
                                // Later rows of a type add only to resource counts; the
                                // product_count taken from the first row stays.
                                Long current_product_type_resource_count = productTypeObject.optLong("resource_count");
                                productTypeObject.put("resource_count", current_product_type_resource_count + resource_count);
                                if (productId != null) {
                                    JSONObject productsObject = productTypeObject.optJSONObject("products");
                                    // An unseen product id reads as 0 here, so its entry starts at
                                    // this row's count.
                                    Long current_product_resource_count = productsObject.optLong(productIdStr);
                                    productsObject.put(productIdStr, current_product_resource_count + resource_count);
                                }
                            }
                            // Runs for every row with a type id, so the grand resource total
                            // equals the sum of the per-type resource_count values.
                            Long current_resource_count = countObject.optLong("resource_count");
                            countObject.put("resource_count", current_resource_count + resource_count);
                        }
                    }
                }
            }
        }
        // Makes sure both totals exist when nothing was built. If rows were present but all had
        // null type ids, product_types also stays in the result as an empty object.
        if (productTypesObject == null || productTypesObject.length() == 0) {
            countObject.put("product_count", 0);
            countObject.put("resource_count", 0);
        }
        return countObject;
    }

    /**
     * Sets each index to the position of the column whose base column has the matching alias. A
     * missing alias leaves its index at -1, which leads to zero totals, and when two columns share
     * an alias the later one wins.
     */
    public JSONObject getDependenciesCountObject(CVTableModel model) throws Exception {
        int productTypeIdIndex = -1;
        int productCountIndex = -1;
        int productIdIndex = -1;
        int resourceCountIndex = -1;
        if (model != null) {
            Column[] columns = (Column[]) model.getColumns().toArray(new Column[0]);
            if (columns != null) {
                int length = columns.length;
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        Column column = columns[i];
                        Column baseColumn = getBaseColumn(column);
                        if (baseColumn != null) {
                            String columnAlias = baseColumn.getColumnAlias();
                            if (columnAlias != null) {
                                switch (columnAlias) {
                                    case "COMPONENTTYPEID":
                                        productTypeIdIndex = i;
                                        break;
                                    case "product_count":
                                        productCountIndex = i;
                                        break;
                                    case "COMPONENTID":
                                        productIdIndex = i;
                                        break;
                                    case "resource_count":
                                        resourceCountIndex = i;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return getDependenciesCountObject(productTypeIdIndex, productCountIndex, productIdIndex, resourceCountIndex, model);
    }

    /**
     * A null id gives a null model, which ends in the zero-total object rather than an exception.
     */
    public JSONObject getDependenciesCountObject(Long productTypeId) throws Exception {
        CVTableModel model = getDependenciesCountModel(productTypeId);
        return getDependenciesCountObject(model);
    }

}
