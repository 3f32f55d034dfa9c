/*
 * Removes mail signatures from text by running it through the email content cleaner with signature
 * removal as its only stage, then returns the cleaned text. The static initializer points the ML
 * service at a ZIA folder under the service desk root before signatureRemovalAPI can run, so
 * SDDataManager must be usable when the class loads.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zlabs.ml.api.QueryFactory;
import com.zlabs.ml.api.datapoint.DataPoint;
import com.zlabs.ml.api.datapoint.MailDataPoint;
import com.zlabs.ml.api.query.Query;
import com.zlabs.ml.api.train.Algorithm;
import com.zlabs.ml.textanalysis.emailcontentcleaner.AlgorithmParameters;
import com.zlabs.ml.textanalysis.emailcontentcleaner.ECCResult;
import com.zlabs.ml.textanalysis.emailcontentcleaner.QueryResult;
import com.zlabs.ml.util.MLException;
import com.zlabs.ml.util.Utils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignatureRemoval {

	private static SignatureRemoval mlUtil = null;
	
	   private static Logger logger=Logger.getLogger(SignatureRemoval.class.getName());
	   
	   private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";

	   
	    static
	    {
	        System.setProperty("mlservice.dir", APPHOMENAME);
	    }
	
	   
	    
	    public static String signatureRemovalAPI(String content) throws MLException
	    {
	    	 // Starts as the input, so an empty result map returns the text unchanged.
	    	 String cleanedData = content ;
	    	  DataPoint sd = new MailDataPoint("", content);
		        Set<Utils.Stage> stages = new LinkedHashSet<>();
		        stages.add(Utils.Stage.SIGNATURE_REMOVAL);
		        AlgorithmParameters algoParams = new AlgorithmParameters().setInput(sd).setStages(stages);
		        Query query = QueryFactory.getQuery(Algorithm.EMAIL_CONTENT_CLEANER, algoParams);
		        QueryResult qrResult = (QueryResult) query.getQueryResult();
		        // Result keys are read as 1 through the data map's size, and each pass overwrites
		        // cleanedData, so the last index wins.
		        for (int i = 1; i <= qrResult.getDataMap().size(); i++)
		        {
		            ECCResult eccResult = (ECCResult) qrResult.getResultMap().get(i);
		            logger.log(Level.FINE, "cleaned data::" + eccResult.getCleanedData());
		            cleanedData =eccResult.getCleanedData();

		        }
	    	
				return cleanedData;
		        
	    }
}
