package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The help desk's base controller of the list views: each list's controller gives its select
 * query (fetchAndCacheSelectQuery) and the list's title; this base titles a list by its view's
 * title key in the user's language.
 */
public class SDTableRetrieverAction extends TableRetrieverAction
{
	private static Logger logger = Logger.getLogger(SDTableRetrieverAction.class.getName());

	/**
	 * The list's title: the text of the view's title (a key of the texts, else the title as it
	 * stands), the view's name when it has none.
	 */
	@Override
	public String getTitle(ViewContext viewCtx)
	{
		String title = super.getTitle(viewCtx);
		if (title == null)
		{
			return null;
		}
		try
		{
			return ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest()).getString(title);
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "The title " + title + " has no text", e);
			return title;
		}
	}
}
