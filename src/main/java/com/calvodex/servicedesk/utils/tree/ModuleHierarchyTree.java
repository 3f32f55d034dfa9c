package com.calvodex.servicedesk.utils.tree;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/*
 This class represents a tree-like structure that holds the parent-child
 relationships between SDModuleDetail objects.

*/
public class ModuleHierarchyTree {
    /**
     * All three maps hold the same Node objects, so a module found by id, name or plural name has
     * the same parent and children. A later row with a repeated name or plural name replaces the
     * earlier entry in that map only.
     */
    private static final Logger LOGGER = Logger.getLogger(ModuleHierarchyTree.class.getName());

	private static final String MODULE_TREE = "MODULE_TREE";
	
    private HashMap<Long, Node<SDModuleDetail>> nodeWithId = new HashMap<>();;
    private HashMap<String, Node<SDModuleDetail>> nodeWithName = new HashMap<>();;
    private HashMap<String, Node<SDModuleDetail>> nodeWithPluralName = new HashMap<>();;
    private boolean initialized = false;

    /**
     * This constructor initializes the module tree by fetching data from the database
     * and organizing it into a hierarchical tree structure.
     * It retrieves module details from the 'EntityDefinition' table using
     * the DataAccessUtil and builds the tree using the retrieved data.
     * If the table or rows are not found in the database, appropriate checks are done
     * to handle potential null cases.
     */
    private ModuleHierarchyTree() {
		initialize();
    }

	/**
     * Initializes the module tree by fetching data from the database
     * and organizing it into a hierarchical tree structure.
     */
    private void initialize() {
		LOGGER.log(Level.INFO, "Module tree getting initialized.");
    	try {
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null);
            if(dobj.containsTable("EntityDefinition")) {
                Iterator<Row> entityRows = dobj.getRows("EntityDefinition");
                while(entityRows.hasNext()) {
                	Row entityRow = entityRows.next();
                	Long id = (Long) entityRow.get("ENTITY_ID");
                	String name = (String) entityRow.get("API_NAME");
                	String pluralName = (String) entityRow.get("API_PLURAL_NAME");
                	// A node can already exist here when an earlier row named this id as its
                	// parent. Reusing it keeps the children already attached to it.
                	Node<SDModuleDetail> node = nodeWithId.get(id);
                	if(node == null) {
                		node = new Node<SDModuleDetail>(new SDModuleDetail(entityRow));
                	}

                	Long parentId = (Long) entityRow.get("PARENT_ID");
                	Node<SDModuleDetail> parentNode = nodeWithId.get(parentId);
                	// A null PARENT_ID marks a root. A parent not yet seen is built now from its
                	// own row and put in all three maps. When that parent's own row comes up
                	// later, the lookup above reuses this node.
                	if(parentNode == null && parentId != null) {
						// The parent row is searched for among the EntityDefinition rows already
						// held in dobj.
						Row parentModuleRow = dobj.getRow("EntityDefinition",
					    		new Criteria(
					        		Column.getColumn("EntityDefinition", "ENTITY_ID"), parentId, QueryConstants.EQUAL
					    		)
						);
                		parentNode = new Node<SDModuleDetail>(new SDModuleDetail(parentModuleRow));
                		nodeWithId.put(parentId, parentNode);
                		nodeWithName.put((String) parentModuleRow.get("API_NAME"), parentNode);
                		nodeWithPluralName.put((String) parentModuleRow.get("API_PLURAL_NAME"), parentNode);
                	}
                	if(parentNode != null) {
                		parentNode.addChildNode(node);
                		node.setParentNode(parentNode);
                	}
                	// Registered after linking, whether the node is new or reused; putting the
                	// same node again changes nothing.
                	nodeWithId.put(id, node);
                	nodeWithName.put(name, node);
                	nodeWithPluralName.put(pluralName, node);
                }
            }
            initialized = true;
        } catch (Exception e) {
			// Not rethrown. The tree keeps whatever rows were linked before the failure, and
			// getModuleHierarchyTree does not cache it, so the next call builds it again.
			LOGGER.log(Level.SEVERE, "Exception arised while intializing the module tree.", e);
        }
    }

	/**
	 * Retrieves the SDModuleDetail for the given ID.
	 * @param id The ID of the module.
	 * @return SDModuleDetail associated with the given ID, or null if not found.
	 */
	public SDModuleDetail getModuleDetail(Long id) {
		Node<SDModuleDetail> node = getModuleNode(id);
		SDModuleDetail module = node != null ? node.getData() : null;
		return module;
	}

	/**
	 * Retrieves the SDModuleDetail for the given name or plural name.
	 * @param name The name of the module or its plural name.
	 * @param plural Indicates whether lookup is based on plural name.
	 * @return SDModuleDetail associated with the given name or plural name, or null if not found.
	 */
	public SDModuleDetail getModuleDetail(String name, boolean plural) {
		Node<SDModuleDetail> node = getModuleNode(name, plural);
		SDModuleDetail module = node != null ? node.getData() : null;
		return module;
	}

	/**
	 * Retrieves the Node associated with the given ID.
	 * @param id The ID of the module.
	 * @return Node associated with the given ID, or null if not found.
	 */
	public Node<SDModuleDetail> getModuleNode(Long id) {
		return nodeWithId != null ? nodeWithId.get(id) : null;
	}

	/**
	 * Retrieves the Node based on name or plural name inside the hierarchy.
	 * @param name The name of the module or its plural name.
	 * @param plural Indicates whether lookup is based on plural name.
	 * @return Node associated with the given name or plural name, or null if not found.
	 */
	public Node<SDModuleDetail> getModuleNode(String name, boolean plural) {
		if(plural) {
			return nodeWithPluralName != null ? nodeWithPluralName.get(name) : null;
		}
		return nodeWithName != null ? nodeWithName.get(name) : null;
	}

	/**
     * Retrieves a list of SDModuleDetail objects representing modules within the hierarchy.
     * This method filters out the root nodes which do not have any parents.
     * @return List of SDModuleDetail objects that have a parent.
     */
	public List<SDModuleDetail> getModuleDetails() {
		return nodeWithId.values().stream()
							.filter(node -> node.getParentNode() != null) // remove the root nodes
							.map(node -> node.getData())
							.collect(Collectors.toList());
	}

	/**
     * Retrieves a list of all SDModuleDetail objects including root nodes within the hierarchy. 
     * @return List of all SDModuleDetail objects.
     */
	public List<SDModuleDetail> getAllModuleDetails() {
		return nodeWithId.values().stream()
							.map(node -> node.getData())
							.collect(Collectors.toList());
	}

	// Static method to return the module hierarchy tree if already in the cache, if not, create a new one which gets regenerated with table modification of related tables
	public static ModuleHierarchyTree getModuleHierarchyTree() {
		ModuleHierarchyTree moduleTree = (ModuleHierarchyTree) CacheUtil.getFromCache(MODULE_TREE);
		if(moduleTree == null) {
			try {
				moduleTree = new ModuleHierarchyTree(); // to be exposed only from this static method.
				if (moduleTree.initialized) {
					CacheUtil.addToCache(MODULE_TREE, moduleTree, Arrays.asList(new String[]{"EntityDefinition"}));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception arised while getting the module tree.", e);
			}
		}
		// Null only when building the tree throws. If only addToCache fails, the new tree is still
		// returned uncached, and the next call builds another.
		return moduleTree;
	}
}
