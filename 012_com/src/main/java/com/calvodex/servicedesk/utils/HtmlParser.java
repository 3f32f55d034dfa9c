/*
 * Rewrites img and anchor markup in rich-text HTML and extracts plain text. Every method parses
 * its input with Jsoup to find elements. processInlineMediaUrls and fixImageUrls then edit the
 * input string by literal text replacement. removeImageAPIURLs (only when it removed something)
 * and disableClickableActionForAnchorTag return Jsoup's re-serialized document instead.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {
    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
    private static HtmlParser parser = null;

    /**
     * Returns a new instance on each call.
     */
    public static HtmlParser getInstance() throws Exception {
        parser = new HtmlParser();
        return parser;
    }

    /**
     * Fills both caller-supplied maps in place. inlineURLs maps each accepted image path to its
     * data-video-id, which is null unless that id is itself an /api/v3/ path. imgSrcVsToken maps
     * the path to the token cut from its query. Replacements hit every occurrence of the text in
     * content, not only the src attribute.
     */
    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> imgSrcVsToken) throws Exception{
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for(Element image : imageElements) {
            // Only relative /api/v3/ or /inlineimages/ paths outside /inlineimages/ze/ pass here;
            // absolute URLs are handled by the branch below.
            String imageSrc = (!image.attr("src").startsWith("/api/v3/") && !image.attr("src").startsWith("/inlineimages/")) || image.attr("src").startsWith("/inlineimages/ze/") ? null : image.attr("src");
            String videoSrc = image.attr("data-video-id").startsWith("/api/v3/") ? image.attr("data-video-id") : null;
            if(imageSrc != null && imageSrc.contains("?")) {
                String imageSrcCopy = imageSrc;
                // The token is the text after the first '=' and the path is the text before '?'.
                // For example, /api/v3/a.png?key=T records token T, and content loses ?key=T.
                String imgToken = imageSrc.substring(imageSrc.indexOf("=")+1);
                imageSrc = imageSrc.replace((imageSrc.substring(imageSrc.indexOf("?"))),"");
                content = content.replace(imageSrcCopy,imageSrc);
                imgSrcVsToken.put(imageSrc,imgToken);
            }
            // An absolute URL whose path qualifies is cut down to that path. A token is recorded
            // only when the query contains key=. A src that java.net.URL cannot parse is logged
            // and skipped.
            if(imageSrc == null &&  !image.attr("src").startsWith("/inlineimages/ze/")) {
                String imageURL = image.attr("src");
                try {
                    URL url = new URL(imageURL);
                    if((url.getPath().startsWith("/api/v3/") || url.getPath().startsWith("/inlineimages/")) && !url.getPath().startsWith("/inlineimages/ze/")) {
                        content = content.replace(imageURL, url.getPath());
                        imageSrc = url.getPath();
                        if(url.getQuery() != null && url.getQuery().contains("key=")) {
                            imgSrcVsToken.put(imageSrc, url.getQuery().substring(url.getQuery().indexOf("=") + 1));
                        }
                    }
                } catch (MalformedURLException exception) {
                    logger.log(Level.SEVERE, "Unexpected error occurred in parsing the inline image url - " + imageURL, exception);
                }
            }
            if(imageSrc != null) {
            	if(imageSrc.startsWith("/inlineimages/")) {
            		// An inline-image path is prefixed with '..' and resolved from the working
            		// directory. Its canonical form must lie inside rootDir/inlineimages/ and end
            		// in a listed image extension. Otherwise the path text is erased from content
            		// and not recorded.
            		String inlineImagesPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + File.separator + "inlineimages" + File.separator;
            		String filePath = ".." + File.separator + imageSrc;
                    String fullPath = new File(filePath).getCanonicalPath();
                    if(fullPath.startsWith(inlineImagesPath) && (filePath.endsWith(".gif") || filePath.endsWith(".png") || filePath.endsWith(".jpeg") || filePath.endsWith(".jpg") || filePath.endsWith(".bmp"))) {
                    	inlineURLs.put(imageSrc, videoSrc);
                    }
                    else {
                    	content = content.replace(imageSrc, "");
                    }
            	} 
            	else {
            		inlineURLs.put(imageSrc, videoSrc);
            	}
            }
        }
		return content;
    }

    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs) throws Exception{
        return processInlineMediaUrls(content, inlineURLs, new HashMap<>());
    }

    /**
     * Deletes each img whose src starts with /api/v3/, either directly or as the path of an
     * absolute URL; sources that cannot be parsed as URLs are kept.
     */
    public String  removeImageAPIURLs(String content){
        boolean returnModifiedContent = false;
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for(Element image : imageElements) {
            boolean isV3APIURL = image.attr("src").startsWith("/api/v3/");
            if(!isV3APIURL) {
                try {
                    URL uri = new URL(image.attr("src"));
                    String path = uri.getPath();
                    if (path.startsWith("/api/v3/")) {
                        isV3APIURL = true;
                    }
                } catch (MalformedURLException e) {    }
            }
            if(isV3APIURL) {
                image.remove();
                returnModifiedContent = true;
            }
        }
        // When nothing was removed, the input comes back exactly as given. Otherwise Jsoup's
        // output is returned with newlines removed, including the html, head and body wrappers
        // Jsoup adds.
        if(returnModifiedContent) {
            content = htmlDoc.toString().replace("\n","");
        }
        return content;
    }
    
     /**
      * First trims the host off any source containing 'inline'. Then, only when path is non-null,
      * swaps /api/v3/ sources for the static URL that InlineImageUtil builds. Pattern.quote makes
      * the source match literal.
      */
     public String fixImageUrls(String content, String path) throws Exception {
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        logger.log(Level.FINE, "Source : {0}", new Object[]{content});
        for(Element image:imageElements){
            String imageSrc = image.attr("src");
            if(imageSrc.indexOf("inline") > 0)
            {
                String correctedSrc = imageSrc.substring(imageSrc.indexOf("inline")-1);
                content = content.replaceAll(Pattern.quote(imageSrc),correctedSrc);
            }
            if(path == null) { continue; }
            if(imageSrc.startsWith("/api/v3/")) {
                String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
                content = content.replaceAll(Pattern.quote(imageSrc), imageUrl);
            }
            else if(imageSrc.indexOf("/api/v3/") > 0)
            {
                // The API path is taken from the absolute URL, but the full original src is what
                // gets replaced; a src that is not a valid URL throws out of the method.
                URL src = new URL(imageSrc);
                imageSrc = src.getPath();
                String imageUrl = InlineImageUtil.getInstance().convertAPIToStaticUrl(imageSrc, path);
                content = content.replaceAll(Pattern.quote(image.attr("src")),imageUrl);
            }
        }
        logger.log(Level.FINE, "Corrected : {0}", new Object[] {content});
            return content;
    }
     
     /**
      * Strips href from each anchor whose href contains hrefUrl, which must be non-null because
      * String.contains rejects null. Grey, underlined styling is appended after any existing
      * style.
      */
     public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl){
         Document htmlDoc = Jsoup.parse(htmlContent);
         Elements links = htmlDoc.select("a[href]");
         for (Element link : links) {
             logger.log(Level.FINE, "Link : ", link);
               
  	    if(link.attr("href").contains(hrefUrl)){
              	link.removeAttr("href");
              	StringBuilder attr=new StringBuilder(link.attr("style"));
              	String colorAttr = "color:grey;";
              	attr.append(colorAttr);
              	String underline = "text-decoration:underline;";
              	attr.append(underline);
              	link.attr("style",attr.toString());
                       
              	logger.log(Level.FINE, "hrefurl modified Link : ", link);
  	    }
         }
         return htmlDoc.html();
     }
     
    public String getPlainTextFromHtml(String content) {
		return Jsoup.parse(content).text();
    }
}
