/*
 * Restricts tour progress queries to the calling user's rows when the request policy says the call
 * is not from the client. It does this by ANDing a TOUR_PROGRESS.USERID match with any criteria
 * already on the query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class TourProgressHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(TourProgressHandler.class.getName());
	
	public TourProgressHandler(Entity entity) {
		super(entity);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		// Calls with fromClient set leave the query's criteria unchanged.
		if(!apiRequest.requestPolicy.fromClient)
		{
			Criteria tourCrit = query.getCriteria();
			Criteria userCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
			Criteria crit = null;
			if(tourCrit != null)
			{
				crit = tourCrit.and(userCrit);
			}
			else
			{
				crit = userCrit;
			}
			query.setCriteria(crit);
		}
	}	
}
