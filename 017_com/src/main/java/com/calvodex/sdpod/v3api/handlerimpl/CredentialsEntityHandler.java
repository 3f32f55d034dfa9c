/*
 * Builds change-history diffs for a credentials entity so that secret values stay out of them.
 * When both the old and new data objects exist, each secret table that changed, or that exists on
 * only one side, adds a masked entry and has its rows removed from the data objects. The ordinary
 * per-field comparison then runs over the remaining fields, and the masked entries are appended
 * after its results. History rows for the SSH timeout are divided by 1000 before the parent class
 * formats them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

public class CredentialsEntityHandler extends AdminEntityHandler{

	public CredentialsEntityHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Returns the per-field diffs first, then one masked entry for each changed secret table, with
	 * the same placeholder on both sides. If either data object is null, it defers to the parent.
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		List<FieldDiff> fieldDiffListTemp=new ArrayList<>();
		if(olddo!=null && newdo!=null){
			// A password on only one side counts as a change. Rows are removed only from the side
			// that holds them, so the field loop below sees no password data.
			if(olddo.containsTable("PasswordInfo") && !newdo.containsTable("PasswordInfo")) {
				FieldDiff diff=new FieldDiff("password","xxxxxxx","xxxxxxx");
				fieldDiffListTemp.add(diff);
				olddo.deleteRowsIgnoreFK("PasswordInfo", (Criteria) null);
			} else if(!olddo.containsTable("PasswordInfo") && newdo.containsTable("PasswordInfo")) {
				FieldDiff diff=new FieldDiff("password","xxxxxxx","xxxxxxx");
				fieldDiffListTemp.add(diff);
				newdo.deleteRowsIgnoreFK("PasswordInfo", (Criteria) null);
			} else {
				// Reached when both sides have a password or neither does. The library diff
				// decides which secret tables actually changed, and each changed table has its
				// rows dropped from both objects.
				DataObject diffDo=olddo.diff(newdo);
				if(diffDo.containsTable("PasswordInfo")) {
					FieldDiff diff=new FieldDiff("password","xxxxxxx","xxxxxxx");
					fieldDiffListTemp.add(diff);
					olddo.deleteRowsIgnoreFK("PasswordInfo", (Criteria) null);
					newdo.deleteRowsIgnoreFK("PasswordInfo", (Criteria) null);
				}
				if(diffDo.containsTable("CommunityString")) {
					FieldDiff diff=new FieldDiff("snmp_password_info","xxxxxxx","xxxxxxx");
					fieldDiffListTemp.add(diff);
					olddo.deleteRowsIgnoreFK("CommunityString", (Criteria) null);
					newdo.deleteRowsIgnoreFK("CommunityString", (Criteria) null);
				}
				if(diffDo.containsTable("AuthenticationPwd")) {
					FieldDiff diff=new FieldDiff("snmpv3_auth_password_info","xxxxxxx","xxxxxxx");
					fieldDiffListTemp.add(diff);
					olddo.deleteRowsIgnoreFK("AuthenticationPwd", (Criteria) null);
					newdo.deleteRowsIgnoreFK("AuthenticationPwd", (Criteria) null);
				}
				if(diffDo.containsTable("EncryptionPwd")) {
					FieldDiff diff=new FieldDiff("snmpv3_encryption_password_info","xxxxxxx","xxxxxxx");
					fieldDiffListTemp.add(diff);
					olddo.deleteRowsIgnoreFK("EncryptionPwd", (Criteria) null);
					newdo.deleteRowsIgnoreFK("EncryptionPwd", (Criteria) null);
				}
			}
			List<FieldDiff> fieldDiffList=new ArrayList<>();
			List<Field> list=EntityFields.getFields(entity);
			for(Field field : list) {
				// Secret fields are skipped so that their values never enter the per-field diffs;
				// they were already reported above as masked entries.
				if(field.getName().equalsIgnoreCase("password_info") || field.getName().equalsIgnoreCase("snmp_password_info") || field.getName().equalsIgnoreCase("snmpv3_auth_password_info") || field.getName().equalsIgnoreCase("snmpv3_encryption_password_info")) {
					continue;
				} else {
					addDiffForField(olddo, newdo, field, null, fieldDiffList);
				}
			}
			// Every masked entry found is reported, one for each changed secret.
			if(!fieldDiffListTemp.isEmpty()) {
				fieldDiffList.addAll(fieldDiffListTemp);
			}
			return fieldDiffList;
		} else {
			// Without both sides there is nothing to compare, so the parent's diff is used
			// unchanged.
			return super.getDiff(olddo, newdo);
		}
	}
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
		// Values are converted only when the current value is non-null; a null current value
		// passes both values through unscaled.
		if(fieldOrColumnName.equals("ssh_time_out") && currentValue!=null){
    		if(previousValue!=null){
    			// Integer division truncates, so 30500 becomes 30. A value that is not a whole
    			// number makes parseLong throw NumberFormatException.
    			previousValue=Long.parseLong(previousValue.toString()) / 1000L;
    		}
    		if(currentValue!=null){
    			currentValue=Long.parseLong(currentValue.toString()) / 1000L;
    		}
    	}
		return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

}
