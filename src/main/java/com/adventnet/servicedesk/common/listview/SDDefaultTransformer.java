package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The help desk's base cell transformer of the list views: dates in the user's format, long
 * texts cut to what the screen can show, and the theme's folder for the cells' images.
 */
public class SDDefaultTransformer extends DefaultTransformer
{
	private static Logger logger = Logger.getLogger(SDDefaultTransformer.class.getName());

	/** The user's date format, made when the rendering of cells begins. */
	protected SimpleDateFormat sdf = null;
	/** The folder of the theme's images. */
	protected String themeDir = "/themes/sd";
	/** The script that shows a cut text whole. */
	protected String trimMsgLink = null;

	/**
	 * Begins the rendering of a column: the date format of the user (its date only for a
	 * DATE_TIME_FORMAT of DATE, its date and time for DATE_TIME).
	 */
	@Override
	public void initCellRendering(TransformerContext context) throws Exception
	{
		super.initCellRendering(context);
		String format = "dd MMM yyyy, HH:mm:ss";
		try
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			HashMap props = context.getRendererConfigProps();
			String type = props == null ? null : (String) props.get("DATE_TIME_FORMAT");
			String userFormat = "DATE_TIME".equals(type) ? ServiceDeskUtil.getTimeFormatForUser(userId) : "DATE".equals(type) ? ServiceDeskUtil.getDateFormatForUser(userId) : ResourcesUtil.getInstance().getUserDateFormat(userId);
			if (userFormat != null)
			{
				format = userFormat;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "The user's date format is not known; the default is used", e);
		}
		sdf = new SimpleDateFormat(format);
	}

	/**
	 * A date column (its renderer names a DATE_TIME_FORMAT) shows its time in milliseconds in the
	 * user's format; no date, or one not after 0, shows "-". Other cells show their value.
	 */
	@Override
	public void renderCell(TransformerContext context) throws Exception
	{
		HashMap props = context.getRendererConfigProps();
		Object value = context.getPropertyValue();
		if (props != null && props.get("DATE_TIME_FORMAT") != null)
		{
			if (sdf == null)
			{
				initCellRendering(context);
			}
			long time = value == null ? -1 : Long.parseLong(value.toString());
			context.getRenderedAttributes().put("VALUE", time > 0 ? sdf.format(new Date(time)) : "-");
			return;
		}
		super.renderCell(context);
	}

	/**
	 * The value of the cell's attribute as the edit of the cell takes it (its id for a choice);
	 * the default when the cell has none.
	 */
	protected Object getAttributeIDValue(TransformerContext context, Object defaultValue) throws Exception
	{
		Object value = context.getPropertyValue();
		if (value == null || "".equals(value.toString()))
		{
			return defaultValue;
		}
		return value;
	}

	/**
	 * How many characters of a text a cell shows: from the width of the user's screen (the
	 * request's screenWidth, else the session's), 40 for a screen of 1024 pixels or an unknown one,
	 * more for wider screens and less for narrower.
	 */
	protected int getTrimLengthForScreenWidth(TransformerContext context)
	{
		int width = 1024;
		HttpServletRequest request = context.getRequest();
		if (request != null)
		{
			Object screenWidth = request.getParameter("screenWidth");
			if (screenWidth == null && request.getSession(false) != null)
			{
				screenWidth = request.getSession(false).getAttribute("screenWidth");
			}
			if (screenWidth != null && screenWidth.toString().trim().matches("[0-9]+"))
			{
				width = Integer.parseInt(screenWidth.toString().trim());
			}
		}
		if (width >= 1600)
		{
			return 80;
		}
		if (width >= 1280)
		{
			return 60;
		}
		if (width >= 1024)
		{
			return 40;
		}
		return 30;
	}
}
