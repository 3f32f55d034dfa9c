package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The persistence interceptor that tells the observers of conf/Observers.xml of the writes that
 * touch the modules of conf/OperationHandler.xml: a Module names its table, the operations followed
 * (C add, U update, D delete) and the columns whose update counts (consider-columns, all when
 * absent); its SubModule elements name further tables the same way. The maps are static: a new
 * instance (as the web hook settings make one after changing the files) reads the files again.
 */
public class OperationsHandleInterceptor implements PersistenceInterceptor {

    private static final Logger LOGGER = Logger.getLogger(OperationsHandleInterceptor.class.getName());

    /** A table that a module follows: the operations and the columns that count for an update. */
    private static class Watch {
        String module;
        boolean moduleTable;
        List<String> operations;
        List<String> considerColumns;
    }

    private static volatile Map<String, List<Watch>> tableWatches = new LinkedHashMap<>();
    private static volatile List<Observer> observers = new ArrayList<>();

    private PersistenceInterceptor next;

    public OperationsHandleInterceptor() {
        loadConfiguration();
    }

    @Override
    public void setNextInterceptor(PersistenceInterceptor next) {
        this.next = next;
    }

    @Override
    public Object process(PersistenceRequest request) throws DataAccessException {
        if (tableWatches.isEmpty() || observers.isEmpty()) {
            return next.process(request);
        }
        List<OperationInfo> operations = new ArrayList<>();
        List<List<String>> changedColumns = new ArrayList<>();
        Object result;
        if (request instanceof DeletePersistenceRequest) {
            DeleteQuery query = ((DeletePersistenceRequest) request).getQuery();
            DataObject deleted = null;
            if (query != null && tableWatches.containsKey(query.getTableName())) {
                deleted = new WritableDataObject();
                Criteria criteria = query.getCriteria();
                DataObject rows = DataAccess.get(query.getTableName(), criteria);
                for (Row row : toList(rows.getRows(query.getTableName()))) {
                    deleted.deleteRow(row);
                }
            }
            result = next.process(request);
            if (deleted != null && !deleted.getOperations().isEmpty()) {
                operations.add(new OperationInfo(ActionInfo.DELETE, new ArrayList<>(Arrays.asList(query.getTableName())), deleted));
                changedColumns.add(null);
            }
        } else if (request instanceof ModifyPersistenceRequest && ((ModifyPersistenceRequest) request).getUpdateQuery() != null) {
            UpdateQuery query = ((ModifyPersistenceRequest) request).getUpdateQuery();
            // The rows are found before the write, which may change the columns that the criteria test.
            Criteria matched = null;
            if (tableWatches.containsKey(query.getTableName())) {
                for (Row row : toList(DataAccess.get(query.getTableName(), query.getCriteria()).getRows(query.getTableName()))) {
                    Criteria byKey = null;
                    for (Object column : row.getPKColumns()) {
                        Criteria equal = new Criteria(Column.getColumn(query.getTableName(), (String) column), row.get((String) column), QueryConstants.EQUAL);
                        byKey = byKey == null ? equal : byKey.and(equal);
                    }
                    matched = matched == null ? byKey : matched.or(byKey);
                }
            }
            result = next.process(request);
            if (matched != null) {
                DataObject updated = DataAccess.get(query.getTableName(), matched);
                operations.add(new OperationInfo(ActionInfo.UPDATE, new ArrayList<>(Arrays.asList(query.getTableName())), updated));
                changedColumns.add(new ArrayList<>(query.getUpdateColumns().keySet()));
            }
        } else if (request instanceof ModifyPersistenceRequest) {
            DataObject dataObject = ((ModifyPersistenceRequest) request).getDataObject();
            // The pending operations are read before the write, which clears them.
            Map<Integer, ArrayList<String>> tablesByOperation = new LinkedHashMap<>();
            List<String> updatedColumns = new ArrayList<>();
            DataObject deleted = new WritableDataObject();
            for (Object o : dataObject.getOperations()) {
                ActionInfo action = (ActionInfo) o;
                Row row = action.getValue();
                String table = row.getOriginalTableName();
                if (!tableWatches.containsKey(table)) {
                    continue;
                }
                ArrayList<String> tables = tablesByOperation.computeIfAbsent(action.getOperation(), k -> new ArrayList<>());
                if (!tables.contains(table)) {
                    tables.add(table);
                }
                if (action.getOperation() == ActionInfo.DELETE) {
                    deleted.deleteRow(row);
                } else if (action.getOperation() == ActionInfo.UPDATE && row.getChangedColumnIndices() != null) {
                    for (Integer index : row.getChangedColumnIndices()) {
                        updatedColumns.add(row.getColumns().get(index - 1));
                    }
                }
            }
            result = next.process(request);
            for (Map.Entry<Integer, ArrayList<String>> entry : tablesByOperation.entrySet()) {
                int operation = entry.getKey();
                operations.add(new OperationInfo(operation, entry.getValue(), operation == ActionInfo.DELETE ? deleted : dataObject));
                changedColumns.add(operation == ActionInfo.UPDATE ? updatedColumns : null);
            }
        } else {
            return next.process(request);
        }
        for (int i = 0; i < operations.size(); i++) {
            tellObservers(operations.get(i), changedColumns.get(i));
        }
        return result;
    }

    /**
     * The modules that the write touches, those whose own entity it adds or deletes apart, handed
     * to each observer that follows them. An observer's failure is logged: the write stands.
     */
    private void tellObservers(OperationInfo operationInfo, List<String> changedColumns) {
        String operation = operationInfo.getOperation() == ActionInfo.INSERT ? "C" : operationInfo.getOperation() == ActionInfo.UPDATE ? "U" : "D";
        LinkedHashSet<String> createdOrDeleted = new LinkedHashSet<>();
        LinkedHashSet<String> changed = new LinkedHashSet<>();
        for (String table : operationInfo.getOrigTableNames()) {
            List<Watch> watches = tableWatches.get(table);
            if (watches == null) {
                continue;
            }
            for (Watch watch : watches) {
                if (!watch.operations.contains(operation)) {
                    continue;
                }
                if ("U".equals(operation) && !watch.considerColumns.isEmpty() && (changedColumns == null || java.util.Collections.disjoint(watch.considerColumns, changedColumns))) {
                    continue;
                }
                if (watch.moduleTable && !"U".equals(operation)) {
                    createdOrDeleted.add(watch.module);
                } else {
                    changed.add(watch.module);
                }
            }
        }
        changed.removeAll(createdOrDeleted);
        for (Observer observer : observers) {
            publish(observer, operationInfo, createdOrDeleted, true);
            publish(observer, operationInfo, changed, false);
        }
    }

    private void publish(Observer observer, OperationInfo operationInfo, LinkedHashSet<String> modules, boolean isModuleCreateDeleteOperation) {
        LinkedHashSet<String> modulesToCheck = new LinkedHashSet<>(modules);
        modulesToCheck.retainAll(observer.getModules());
        if (modulesToCheck.isEmpty()) {
            return;
        }
        try {
            observer.publish(operationInfo, modulesToCheck, isModuleCreateDeleteOperation);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Observer " + observer.getClass().getName() + " failed on modules " + modulesToCheck, e);
        }
    }

    private static List<Row> toList(java.util.Iterator rows) {
        List<Row> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add((Row) rows.next());
        }
        return list;
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    private static void addWatch(Map<String, List<Watch>> watches, String module, Element element, boolean moduleTable) {
        String table = element.getAttribute("table");
        if (table.isEmpty()) {
            return;
        }
        Watch watch = new Watch();
        watch.module = module;
        watch.moduleTable = moduleTable;
        watch.operations = split(element.getAttribute("operation"));
        watch.considerColumns = split(element.getAttribute("consider-columns"));
        watches.computeIfAbsent(table, k -> new ArrayList<>()).add(watch);
    }

    /**
     * Reads OperationHandler.xml and Observers.xml under the server's conf; a file that is not
     * there follows nothing.
     */
    private static synchronized void loadConfiguration() {
        String confDir = System.getProperty("server.home") + File.separator + "conf" + File.separator;
        Map<String, List<Watch>> watches = new LinkedHashMap<>();
        List<Observer> newObservers = new ArrayList<>();
        try {
            Element root = parse(confDir + "OperationHandler.xml");
            if (root != null) {
                NodeList modules = root.getElementsByTagName("Module");
                for (int i = 0; i < modules.getLength(); i++) {
                    Element module = (Element) modules.item(i);
                    String name = module.getAttribute("name");
                    addWatch(watches, name, module, true);
                    NodeList subModules = module.getElementsByTagName("SubModule");
                    for (int j = 0; j < subModules.getLength(); j++) {
                        addWatch(watches, name, (Element) subModules.item(j), false);
                    }
                }
            }
            root = parse(confDir + "Observers.xml");
            if (root != null) {
                NodeList list = root.getElementsByTagName("Observer");
                for (int i = 0; i < list.getLength(); i++) {
                    Element element = (Element) list.item(i);
                    HashSet<String> modules = new HashSet<>(split(element.getAttribute("modules")));
                    try {
                        Constructor constructor = Class.forName(element.getAttribute("class")).getConstructor(HashSet.class);
                        newObservers.add((Observer) constructor.newInstance(modules));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Cannot create the observer " + element.getAttribute("class"), e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the observers' settings", e);
            return;
        }
        tableWatches = watches;
        observers = newObservers;
    }

    private static Element parse(String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        try (FileInputStream in = new FileInputStream(file)) {
            Document document = builder.parse(in);
            return document.getDocumentElement();
        }
    }
}
