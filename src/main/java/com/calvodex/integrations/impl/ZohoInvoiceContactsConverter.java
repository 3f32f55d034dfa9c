/*
 * A JSON template converter that loads the same uniquemapping properties file in its constructor.
 * Whenever the template asks getObject for the key "contact_id", the extracted value is replaced
 * by the value mapped to it. All other keys pass through unchanged.
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoInvoiceContactsConverter extends HttpJSONTemplateConverter{
	
	private Properties props = null;
	private static Logger logger = Logger.getLogger(ZohoInvoiceContactsConverter.class.getName());	


	public ZohoInvoiceContactsConverter(IntegrationContext context, String xpath)
			throws Exception {
		super(context, xpath);
		
		String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
		props = new Properties();
		File file = new File(filePath);
		FileInputStream fis = null;
		// With no file, props stays empty and every contact_id resolves to null.
		if( file.exists()){		
			try {		
				fis = new FileInputStream(file);		
				props.load(fis);
			}
			finally{
				if( fis != null ){
					try{
						fis.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		logger.log(Level.INFO, "Props is ::" + props );
	}
	
	@Override
	public Object getObject(ReadContext ctx, String conf, String key, Object def) {
		Object value = super.getObject(ctx, conf, key, def);
		if("contact_id".equals(key)){
			logger.log(Level.INFO, "key is ::::::::" + key + "value before changing to msp account id is ::" + value);
			// The value is cast to String, so a non-string extraction throws ClassCastException.
			// An id with no mapping line becomes null.
			value = props.getProperty((String)value);
		}		
		return value;
	}

}
