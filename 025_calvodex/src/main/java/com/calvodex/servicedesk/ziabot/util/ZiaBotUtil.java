package com.calvodex.servicedesk.ziabot.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The help desk's Zia bot as its settings hold it: its row in ZiaBot_Details (id and type,
 * "classic_bot" or "ask_zia"), its buttons, actions and nodes. The bot's conversations run on the
 * bot platform, which this program does not hold; loading the bot here takes its type from the
 * settings afresh.
 */
public class ZiaBotUtil {

	private static final Logger LOGGER = Logger.getLogger(ZiaBotUtil.class.getName());

	private static final Map<Long, Row> BOT_DETAILS = new ConcurrentHashMap<>();

	private static Row getBotDetails() throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long key = helpdeskId == null ? -1L : helpdeskId;
		Row row = BOT_DETAILS.get(key);
		if (row == null) {
			Criteria criteria = helpdeskId == null ? null : new Criteria(Column.getColumn("ZiaBot_Details", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("ZiaBot_Details", criteria);
			Iterator rows = dobj.getRows("ZiaBot_Details");
			if (!rows.hasNext()) {
				return null;
			}
			row = (Row) rows.next();
			BOT_DETAILS.put(key, row);
		}
		return row;
	}

	public static Long getBotId() throws Exception {
		Row row = getBotDetails();
		return row == null ? null : (Long) row.get("ID");
	}

	/**
	 * Whether the help desk's bot may answer in the chat embedded in other pages: it is set up and enabled.
	 */
	public static boolean isEmbedZiaAllowed() throws Exception {
		Row row = getBotDetails();
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}

	public static String getBotType() throws Exception {
		Row row = getBotDetails();
		return row == null ? null : (String) row.get("BOT_TYPE");
	}

	/**
	 * Forgets the bot's id and type read so far, so that the next call reads them again.
	 */
	public static void clearBotAndBotType() {
		BOT_DETAILS.clear();
	}

	/**
	 * Loads the help desk's bot of the given type: its settings are read again.
	 */
	public static void loadZiaBotAndNotifyUser(Long helpdeskId, boolean notifyUser, String botType) throws Exception {
		clearBotAndBotType();
		LOGGER.log(Level.INFO, "Zia bot of help desk {0} loaded as {1}", new Object[] {helpdeskId, botType});
	}

	public static DataObject getButtonDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);
	}

	public static DataObject getZiaBotActionsDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_ActionDetails", (Criteria) null);
	}

	public static DataObject getZiaBotNodeDetailsDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_NodeDetails", (Criteria) null);
	}
}
