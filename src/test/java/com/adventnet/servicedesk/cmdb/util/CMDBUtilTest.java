package com.adventnet.servicedesk.cmdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The CMDB's types and users as CIs over the local PostgreSQL, with type ids of its own (9902xxx). */
class CMDBUtilTest {
    private static final long ASSET = 9902001L;
    private static final long WORKSTATION = 9902002L;
    private static final long REQUESTER = 9902003L;
    private final CMDBUtil cmdb = CMDBUtil.getInstance();

    @BeforeEach
    void types() throws Exception {
        TestDatabase.open();
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        rows.addRow(type(ASSET, "Core test asset"));
        rows.addRow(type(WORKSTATION, "Core test workstation"));
        rows.addRow(type(REQUESTER, "Core test customer"));
        Row internal = new Row("InternalCIType");
        internal.set("TYPEID", REQUESTER);
        internal.set("TYPENAME", "Core test requester");
        rows.addRow(internal);
        Row hierarchy = new Row("CITypeHierarchy");
        hierarchy.set("TYPEID", WORKSTATION);
        hierarchy.set("PARENTTYPEID", ASSET);
        rows.addRow(hierarchy);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        Long[] types = {ASSET, WORKSTATION, REQUESTER};
        DataAccess.delete("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), types, QueryConstants.IN));
        DataAccess.delete("InternalCIType", new Criteria(Column.getColumn("InternalCIType", "TYPEID"), types, QueryConstants.IN));
        DataAccess.delete("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), types, QueryConstants.IN));
        DataObject cis = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CITYPEID"), types, QueryConstants.IN));
        if (cis.containsTable("CI")) {
            Object ciId = cis.getFirstValue("CI", "CIID");
            DataObject users = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "CIID"), ciId, QueryConstants.EQUAL));
            if (users.containsTable("SDUser")) {
                Object userId = users.getFirstValue("SDUser", "USERID");
                DataAccess.delete("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
                DataObject contact = DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
                if (contact.containsTable("AaaUserContactInfo")) {
                    DataAccess.delete("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),
                            contact.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID"), QueryConstants.EQUAL));
                }
                DataAccess.delete("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
                DataAccess.delete("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            }
            DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CITYPEID"), types, QueryConstants.IN));
        }
    }

    @Test
    void theProductsTypeIsFoundUnderTheNameTheAdminGaveIt() throws Exception {
        assertEquals("Core test customer", cmdb.getEditedCIType("Core test requester"));
        assertEquals(Long.valueOf(REQUESTER), cmdb.getCITypeId(cmdb.getEditedCIType("Core test requester")));
        assertNull(cmdb.getEditedCIType("Core test unknown"));
        assertNull(cmdb.getCITypeId((String) null));
    }

    @Test
    void onlyTypesUnderATypeMappedToTheAssetsAreAssets() throws Exception {
        assertEquals(Arrays.asList(WORKSTATION, ASSET), cmdb.getParentCITypeIds(WORKSTATION, null));
        assertFalse(cmdb.isAsset(WORKSTATION));
        DataObject asset = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ASSET, QueryConstants.EQUAL));
        Row row = asset.getFirstRow("CIType");
        row.set("MAPTO", "Resources");
        asset.updateRow(row);
        DataAccess.update(asset);
        assertTrue(cmdb.isAsset(WORKSTATION));
        assertFalse(cmdb.isAsset(REQUESTER));
        assertTrue(Arrays.asList(cmdb.getAssetCITypes()).contains(ASSET));
    }

    @Test
    void aUserAddedAsACIIsFoundByItsUserAndShownByItsName() throws Exception {
        RequesterDefForm form = new RequesterDefForm();
        form.setFullName("Core Test Requester");
        form.setCiName("Core Test Requester");
        form.setCiTypeId(String.valueOf(REQUESTER));
        form.setEmail("core.test@example.invalid");
        DataObject added = cmdb.handleAddCI(form);
        Long userId = (Long) added.getFirstValue("AaaUser", "USER_ID");
        Long ciId = cmdb.getCIIDForUser(userId);
        assertEquals(added.getFirstValue("CI", "CIID"), ciId);
        assertEquals(Long.valueOf(REQUESTER), cmdb.getCITypeId(ciId));
        assertEquals("Core Test Requester", cmdb.getCINameToDisplay(ciId));
    }

    private static Row type(long id, String name) {
        Row row = new Row("CIType");
        row.set("TYPEID", id);
        row.set("TYPENAME", name);
        return row;
    }
}
