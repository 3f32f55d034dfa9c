/*
 * Builds the JSON that the support page renders, section by section. Most sections hold a "links"
 * array of objects made by getLinkJSON; contact is a single link object and build info a flat
 * object. What each section contains depends on the user's SDAdmin role, whether the product is
 * rebranded, an asset build, a ServiceDesk build, a demo build or under an MSP license. A builder
 * returns null when nothing applies, and getCommunityPage puts all six sections into one object.
 * With org.json a null value removes the key, so missing sections simply do not appear. Labels and
 * descriptions come from the request's SDResourceBundle, and a few URLs are fixed strings.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActionUtil
{

	/**
	 * With org.json, put with a null value removes the key, so callers passing a null description
	 * get link objects without a "description" field.
	 */
	private static JSONObject getLinkJSON(String displayName, String url, String id, String iconClass, String description) throws Exception
	{
		JSONObject config = new JSONObject();
		config.put("id", id);
		config.put("name", displayName);
		config.put("url", url);
		config.put("icon_class", iconClass);
		config.put("description", description);
		return config;
	}

	/**
	 * The SDAdmin check is made once here and shared by the role-dependent builders. Each section
	 * is stored under the same key the single-section handlers use.
	 */
	public static JSONObject getCommunityPage(HttpServletRequest request, SDResourceBundle bnd) throws Exception
	{
		JSONObject supportJson = new JSONObject();
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		supportJson.put("issues_features_support", getIssuesFeatureSupport(bnd, isSDAdmin));
		supportJson.put("debug_support", getDebugSupport(bnd, isSDAdmin));
		supportJson.put("application_status_check", getApplicationStatusCheck(request, bnd, isSDAdmin));
		supportJson.put("forum", getForumPage(bnd));
		supportJson.put("contact", getTollFreeContact(bnd));
		supportJson.put("buildInfo", getBuildInfo(bnd));
		return supportJson;
	}

	public static JSONObject getIssuesFeatureSupport(SDResourceBundle bnd, boolean isSDAdmin) throws Exception
	{
		JSONObject issues_features_support = null;
		String supportLink = bnd.getString("sdp.support.sd.supportlink");
		String testimonialsLink = bnd.getString("sdp.support.sd.testimonialslink");
		String featureLink = bnd.getString("sdp.support.sd.featurelink");
		// For an unrebranded asset build, fixed asset URLs replace the bundle's support,
		// testimonials and feature links; rebranded builds keep the bundle values.
		if(!SDDataManager.getInstance().isRebranded() && ServiceDeskUtil.getInstance().isAssetBuild())
		{
			supportLink = "http://vendor.example/products/asset-explorer/request-support.html";
			testimonialsLink = "http://vendor.example/products/asset-explorer/testimonials.html";
			featureLink = "http://vendor.example/products/asset-explorer/need-features.html";
		}
		JSONArray issues_features_support_array = new JSONArray();
		// Only the report-issue link depends on the admin role; it opens the support request form
		// in a popup.
		if (isSDAdmin)
		{
			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.reportissue"), "javascript:NewWindow('/supportRequest.do?submitAction=fillform','notifyuser','850','600','yes','center')", "report_an_issue", "bug", bnd.getString("sdp.support.reportissue.description")));
		}
		// Support, feature and known-issue links are offered only on unrebranded builds, and known
		// issues are left out of asset builds.
		if (!SDDataManager.getInstance().isRebranded())
		{
			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.requestsupport"), supportLink, "request_support", "chat", bnd.getString("sdp.support.requestsupport.description")));
			issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.features"), featureLink, "need_features", "bulb2", bnd.getString("sdp.support.features.description")));
			if (!ServiceDeskUtil.getInstance().isAssetBuild())
			{
				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.knownissues"), bnd.getString("sdp.support.sd.knownissueslink"), "known_issues", "letterpad", bnd.getString("sdp.support.knownissues.description")));
			}
		}
		// Rebranded builds only show roadmap and testimonials under an MSP license
		if (!SDDataManager.getInstance().isRebranded() || ServiceDeskUtil.getInstance().isMSPLicense())
		{
			if (!ServiceDeskUtil.getInstance().isAssetBuild())
			{
				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.roadmap"), bnd.getString("sdp.support.sd.roadmaplink"), "roadmap", "roadmap", bnd.getString("sdp.support.roadmap.description")));
				issues_features_support_array.put(getLinkJSON(bnd.getString("sdp.support.testimonials"), testimonialsLink, "testimonials", "testimonial", bnd.getString("sdp.support.testimonials.description")));
			}
		}
		// With no link at all the method returns null, not an empty section. For example, a
		// rebranded build without an MSP license and a non-admin user yields 0 links and so null.
		// An unrebranded ServiceDesk admin gets 6 links: report, support, features, known issues,
		// roadmap and testimonials.
		if (issues_features_support_array.length() > 0)
		{
			issues_features_support = new JSONObject();
			issues_features_support.put("links", issues_features_support_array);
		}
		return issues_features_support;
	}

	public static JSONObject getDebugSupport(SDResourceBundle bnd, boolean isSDAdmin) throws Exception
	{
		JSONObject debug_support = null;
		// Non-admins get null, so debug tools are never listed for them.
		if (isSDAdmin)
		{
			JSONArray debug_support_links_array = new JSONArray();
			// The error log, thread dump and support file links are present for every admin.
			debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.errorlog"), "ErrorLogListView.do?mode=get", "system_log_viewer", "logviewer", bnd.getString("sdp.support.errorlog.description")));
			debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.threaddump"), "javascript:NewWindow('/jsp/ThreadDump.jsp', 'TableData','600','650','yes','center')", "thread_dump", "threadump", bnd.getString("sdp.support.threaddump.description")));
			debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.supportfile"), "javascript:NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')", "support_file", "folder2", bnd.getString("sdp.support.supportfile.description")));
			// The log viewer also needs MDHSettings to report an organization admin. The localized
			// label is concatenated into the dialog title inside the script.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && MDHSettings.getInstance().isOrganizationAdmin())
			{
				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.viewlogs"), "javascript:jQuery('#ViewLogs').dialog({ title: '" + bnd.getString("sdp.support.viewlogs") + "', height:500, width:350, modal: true, open: function () { jQuery(this).load('/jsp/readLogs.jsp'); } });", "viewlogs", "view-logs", bnd.getString("sdp.support.viewlogs.description")));
			}
			// Demo builds skip the health meter. Otherwise the same link is used with a
			// ServiceDesk or an asset description key.
			if (!SDDataManager.getInstance().isDemoBuild())
			{
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.healthmeter"), "/app#/support/healthmeter", "system_property_viewer", "healthmeter", bnd.getString("sdp.support.healthmeter.description")));
				}
				else
				{
					debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.healthmeter"), "/app#/support/healthmeter", "system_property_viewer", "healthmeter", bnd.getString("ae.support.healthmeter.description")));
				}
			}
			
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				debug_support_links_array.put(getLinkJSON(bnd.getString("sdp.support.cookie.policy"), "/app#/support/cookie-policy", "cookie-policy-viewer", "cookie-ply left4", bnd.getString("sdp.support.cookie.policy.description")));
			}
			
			// The section object is created for any admin, so it is never empty here. For example,
			// an admin on a non-demo ServiceDesk build who is also an organization admin gets 6
			// links.
			debug_support = new JSONObject();
			debug_support.put("links", debug_support_links_array);
		}
		return debug_support;
	}

	public static JSONObject getApplicationStatusCheck(HttpServletRequest request, SDResourceBundle bnd, boolean isSDAdmin) throws Exception
	{
		JSONObject application_status_check = null;
		// Access is granted to holders of SDAdmin or of the container role SDSiteAdmin, and only
		// on unrebranded builds; everyone else gets null.
		if (!SDDataManager.getInstance().isRebranded() && (isSDAdmin || request.isUserInRole("SDSiteAdmin")))
		{
			JSONArray application_status_check_array = new JSONArray();
			// These links pass a null description, so their objects carry no "description" key.
			application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.count"), "javascript:NewWindow('/debug/TableDataCount.jsp', 'TableData', '700','650', 'yes', 'center');", "table_data_count", "community-forumlink", null));
			if (!ServiceDeskUtil.getInstance().isAssetBuild())
			{
				// The five per-request and per-requester checks each ask CheckStatus.jsp for 100
				// rows and are left out of asset builds. An asset build therefore shows 4 links
				// and any other build 9.
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.conver"), "/debug/CheckStatus.jsp?type=CONVERS&count=100", "conversation_count_per_request", "community-forumlink", null));
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.replies"), "/debug/CheckStatus.jsp?type=REPLIES&count=100", "reply_count_per_request", "community-forumlink", null));
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.requesterfiled"), "/debug/CheckStatus.jsp?type=REQUESTER_RAISED&count=100", "filed_request_count_per_requester", "community-forumlink", null));
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.repliessent"), "/debug/CheckStatus.jsp?type=REPLIES_SENT&count=100", "sent_reply_count_per_requester", "community-forumlink", null));
				application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.sdpstatus.timer"), "/debug/CheckStatus.jsp?type=TIMER&count=100", "timer_stop_count_per_requesrt", "community-forumlink", null));
			}
			application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.schedule.activity"), "javascript:NewWindow('/debug/ScheduleList.jsp', 'ScheduleList',  '900', '650',  'yes', 'center');", "scheduled_activities", "community-forumlink", null));
			application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.applicationstatus.cachestatistics.activity"), "javascript:NewWindow('/debug/CacheMonitor.jsp', 'CacheStatistics', '900', '650',  'yes', 'center');", "cache_monitor", "community-forumlink", null));
			application_status_check_array.put(getLinkJSON(bnd.getString("sdp.support.parser.serverlogparser"), "javascript:NewWindow('serverParse.do?parser=serverParser', 'ServerOutput', '900', '650', 'yes', 'center');", "serverlog_threaddump_parser", "community-forumlink", null));
			application_status_check = new JSONObject();
			// Unlike the other sections, this one also carries a localized "name" title next to
			// its links.
			application_status_check.put("name", bnd.getString("sdp.support.appstatuscheck.title"));
			application_status_check.put("links", application_status_check_array);
		}
		return application_status_check;
	}

	public static JSONObject getForumPage(SDResourceBundle bnd) throws Exception
	{
		JSONObject community = null;
		String displayName = bnd.getString("sdp.support.forumsposts");
		String forumUrl = bnd.getString("sdp.support.sd.forumlink");
		String loadingText = bnd.getString("sdp.support.sd.community");
		// Rebranded builds get null. Unrebranded asset builds swap in the asset label, forum URL
		// and loading text before the object is built.
		if (!SDDataManager.getInstance().isRebranded())
		{
			if (ServiceDeskUtil.getInstance().isAssetBuild())
			{
				displayName = bnd.getString("sdp.support.aeforumspots");
				forumUrl = bnd.getString("sdp.support.ae.forumlink");
				loadingText = bnd.getString("sdp.support.ae.community");
			}
			community = new JSONObject();
			community.put("id", "build_info");
			community.put("name", displayName);
			community.put("url", forumUrl);
			community.put("icon_class", "community-build-info");
			community.put("loading_text", loadingText);
		}
		return community;
	}

	public static JSONObject getTollFreeContact(SDResourceBundle bnd) throws Exception
	{
		JSONObject contact = null;
		if (!SDDataManager.getInstance().isRebranded())
		{
			// The "url" field holds the text of the bundle key sdp.about.tollfree rather than a
			// web address.
			contact = getLinkJSON(bnd.getString("sdp.support.telephone"), bnd.getString("sdp.about.tollfree"), "telephone_number", "telephone", bnd.getString("sdp.support.telephone.description"));
		}
		return contact;
	}

	public static JSONObject getBuildInfo(SDResourceBundle bnd) throws Exception
	{
		JSONObject buildInfo = null;
		// Rebranded builds get null, so version details are shown only for unrebranded products.
		if (!SDDataManager.getInstance().isRebranded())
		{
			buildInfo = new JSONObject();
			buildInfo.put("id", "build_info");
			buildInfo.put("name", bnd.getString("sdp.support.buildinfo"));
			// Asset builds read their latest-version details from a fixed script URL, while others
			// take it from the bundle.
			if (!ServiceDeskUtil.getInstance().isAssetBuild())
			{
				buildInfo.put("url", bnd.getString("sdp.support.latestversion.details"));
			}
			else
			{
				buildInfo.put("url", "https://local.vendor.example/products/asset-explorer/scripts/AEInfo.js");
			}
			buildInfo.put("icon_class", "community-build-info");
			// The version and build numbers come from SDDataManager at call time, not from the
			// bundle.
			buildInfo.put("product_version", SDDataManager.getInstance().getReleaseNumber());
			buildInfo.put("build_no", SDDataManager.getInstance().getBuildNumber());
		}
		return buildInfo;
	}
}
