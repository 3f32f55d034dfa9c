/*
 * Holds the outcome of one sync for one product and module: success and failure counts for adds,
 * updates and deletes, plus a total record count. It also holds start and end times in
 * milliseconds, where -1 means not yet set. MetaDataInfo keeps one bean per side of a sync.
 */
package com.calvodex.integrations;

import java.util.Properties;

public class MetaDataBean {

	private String product = "", module = "";
	private int totalRecords = 0, addSuccess = 0, addFailure = 0, updateSuccess = 0, updateFailure = 0;
	private int deleteSuccess = 0, deleteFailure = 0;
	/**
	 * These stay -1 when a run fails before the times are recorded, and are serialised as -1.
	 */
	private Long syncStartTime = -1l, syncEndTime = -1l;

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}		
	
	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getAddSuccess() {
		return addSuccess;
	}

	public void setAddSuccess(int addSuccess) {
		this.addSuccess = addSuccess;
	}

	public int getAddFailure() {
		return addFailure;
	}

	public void setAddFailure(int addFailure) {
		this.addFailure = addFailure;
	}

	public int getUpdateSuccess() {
		return updateSuccess;
	}

	public void setUpdateSuccess(int updateSuccess) {
		this.updateSuccess = updateSuccess;
	}

	public int getUpdateFailure() {
		return updateFailure;
	}

	public void setUpdateFailure(int updateFailure) {
		this.updateFailure = updateFailure;
	}

	public int getDeleteSuccess() {
		return deleteSuccess;
	}

	public void setDeleteSuccess(int deleteSuccess) {
		this.deleteSuccess = deleteSuccess;
	}

	public int getDeleteFailure() {
		return deleteFailure;
	}

	public void setDeleteFailure(int deleteFailure) {
		this.deleteFailure = deleteFailure;
	}

	public Long getSyncStartTime() {
		return syncStartTime;
	}

	public void setSyncStartTime(Long syncStartTime) {
		this.syncStartTime = syncStartTime;
	}

	public Long getSyncEndTime() {
		return syncEndTime;
	}

	public void setSyncEndTime(Long syncEndTime) {
		this.syncEndTime = syncEndTime;
	}

	/**
	 * Counts adds and updates only: 3 successful adds, 2 updates and 4 deletes give 5.
	 */
	public int getTotalSuccessRecords() {
		return addSuccess + updateSuccess;
	}

	public int getTotalFailureRecords() {
		return addFailure + updateFailure;
	}

	/**
	 * Keys are prefixed with product_module_, so product P and module M give P_M_AddSuccess;
	 * totalRecords is left out. loadMetaBean recognises these prefixed keys by substring.
	 */
	public Properties getDataAsProperties() {
		Properties props = new Properties();
		String prefix = this.product + "_" + this.module + "_";
		props.put(prefix + "AddSuccess", String.valueOf(this.getAddSuccess()));
		props.put(prefix + "AddFailure", String.valueOf(this.getAddFailure()));
		props.put(prefix + "UpdateSuccess", String.valueOf(this.getUpdateSuccess()));
		props.put(prefix + "UpdateFailure", String.valueOf(this.getUpdateFailure()));
		props.put(prefix + "DeleteSuccess", String.valueOf(this.getDeleteSuccess()));
		props.put(prefix + "DeleteFailure", String.valueOf(this.getDeleteFailure()));
		props.put(prefix + "SyncStartTime", String.valueOf(this.getSyncStartTime()));
		props.put(prefix + "SyncEndTime", String.valueOf(this.getSyncEndTime()));
		return props;
	}
}
