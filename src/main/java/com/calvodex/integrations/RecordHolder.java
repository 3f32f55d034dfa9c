/*
 * Wraps an ArrayList of records with a cursor for sequential reading through hasNext and next,
 * plus bulk add and remove. getAllRecords returns the live list, so changes made through it show
 * in the holder.
 */
package com.calvodex.integrations;

import java.util.ArrayList;

public class RecordHolder {

	private ArrayList<Record> dRList = null;
	private int index = 0;
	public RecordHolder()  {
		dRList = new ArrayList<Record>();
	}
	
	public void add(Record dr) {
		dRList.add(dr);
	}
	public ArrayList<Record> getAllRecords() {
		return dRList;
	}
	
	public Record getRecord(int index) {
		return dRList.get(index);
	}
	
	/**
	 * Returns the Current DataRecord and also forwards by one record.
	 */
	public Record next() {
		return dRList.get(index++);
	}
	
	/**
	 * Checks if there is any next DataRecord available.
	 */
	public boolean hasNext() {
		return dRList.size() > index ? true : false;
	}
	
	public void moveToFirst() {
		index = 0;
	}
	
	/**
	 * Sets the cursor to size minus one, leaving exactly one record for next; an empty holder gets
	 * -1.
	 */
	public void moveToLast()
	{
		index = getSize()-1;
	}
	
	public int getSize() {
		return dRList.size();
	}
	
	/**
	 * removeAll matches by Record equals, which is identity unless an implementation overrides it.
	 */
	public void remove(RecordHolder reportHolder) {
		dRList.removeAll(reportHolder.getAllRecords());
	}
	
	public String toString()
	{
		return dRList.toString();
	}
	
	public void add(RecordHolder recordHolder) {
		ArrayList drTempList = recordHolder.getAllRecords();
		dRList.addAll(drTempList);
	}
}
