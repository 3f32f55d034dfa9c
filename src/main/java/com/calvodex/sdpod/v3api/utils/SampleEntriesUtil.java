package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The sample entries of a user (CommonActionsJobExecutor's SAMPLE_ENTRIES job): a sample request
 * added through the API with the user as its requester, kept in SampleEntries so that deleting
 * removes only what was added; the sample job's status is a GlobalConfig value.
 */
public class SampleEntriesUtil
{
	private static SampleEntriesUtil sampleEntriesUtil = null;
	private static final Logger LOGGER = Logger.getLogger(SampleEntriesUtil.class.getName());

	public static synchronized SampleEntriesUtil getInstance()
	{
		if (sampleEntriesUtil == null)
		{
			sampleEntriesUtil = new SampleEntriesUtil();
		}
		return sampleEntriesUtil;
	}

	public void addSampleData(Long userId) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Sample request").put("requester", new JSONObject().put("id", userId));
		APIRequest added = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, new JSONObject().put("request", request), null, true, null);
		Long requestId = added.er.getResultJSON(EntityOperation.ADD).getJSONObject("request").getLong("id");
		DataObject sample = DataAccess.constructDataObject();
		Row row = new Row("SampleEntries");
		row.set("USERID", userId);
		row.set("WORKORDERID", requestId);
		sample.addRow(row);
		DataAccess.add(sample);
		LOGGER.log(Level.INFO, "Sample request {0} added for the user {1}", new Object[] { requestId, userId });
	}

	public void deleteSampleEntriesData(Long userId) throws Exception
	{
		Criteria ofUser = new Criteria(Column.getColumn("SampleEntries", "USERID"), userId, QueryConstants.EQUAL);
		DataObject samples = DataAccess.get("SampleEntries", ofUser);
		Iterator rows = samples.getRows("SampleEntries");
		while (rows.hasNext())
		{
			SDPAPIUtil.invokeAPICall("request", (Long) ((Row) rows.next()).get("WORKORDERID"), EntityOperation.DELETE, null, null, true, null);
		}
		DataAccess.delete("SampleEntries", ofUser);
	}

	public void setSampleSchedulerStatus(boolean status) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SchedulerStatus", "SampleEntries", String.valueOf(status));
	}
}
