/*
 * Rewrites and inspects HTML bodies with jsoup, mostly through their img tags.
 * processInlineMediaUrls turns inline image sources into site-relative paths and records each kept
 * source, plus any token from its query string, into maps the caller supplies. It also strips
 * sources that resolve outside the inline images folder. The other methods list inline image
 * sources, trim image URLs down to their inline part, disable links to a given URL, or reduce HTML
 * to plain text. Most edits are string replacements on the original text; link disabling instead
 * returns the re-serialised jsoup document.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
    /**
     * Holds the most recently created instance; getInstance builds a new one on every call.
     */
    private static HtmlParser parser = null;

    public static HtmlParser getInstance() throws Exception {
        parser = new HtmlParser();
        return parser;
    }

    /**
     * Parsing is used only to find img tags. The content string itself is changed with replace
     * calls, so every occurrence of a matched URL in the text is rewritten, not just the one in
     * the tag. inlineURLs receives the source path mapped to its data-video-id (null unless it
     * starts with /api/v3/), and imgSrcVsToken receives the source path mapped to its token.
     */
    public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> imgSrcVsToken) throws Exception{
        Document htmlDoc = Jsoup.parse(content);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for(Element image : imageElements) {
            // A src counts here only when it starts with /api/v3/ or /inlineimages/ but not
            // /inlineimages/ze/. Any other src becomes null and is retried below as an absolute
            // URL.
            String imageSrc = (!image.attr("src").startsWith("/api/v3/") && !image.attr("src").startsWith("/inlineimages/")) || image.attr("src").startsWith("/inlineimages/ze/") ? null : image.attr("src");
            String videoSrc = image.attr("data-video-id").startsWith("/api/v3/") ? image.attr("data-video-id") : null;
            if(imageSrc != null && imageSrc.contains("?")) {
                String imageSrcCopy = imageSrc;
                // The token is everything after the first '=', so /inlineimages/a.png?key=XYZ
                // gives token XYZ and path /inlineimages/a.png. The second replace covers the same
                // URL written with &amp; in the HTML.
                String imgToken = imageSrc.substring(imageSrc.indexOf("=")+1);
                imageSrc = imageSrc.replace((imageSrc.substring(imageSrc.indexOf("?"))),"");
                content = content.replace(imageSrcCopy,imageSrc);
                content = content.replace(imageSrcCopy.replace("&", "&amp;"),imageSrc);
                imgSrcVsToken.put(imageSrc,imgToken);
            }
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
            		// The source is resolved against the parent of the working directory and
            		// canonicalised, so .. segments collapse before the prefix test. Only paths
            		// under the root's inlineimages folder ending in gif, png, jpeg, jpg or bmp
            		// are recorded; any other path is removed from the content and left out of the
            		// maps.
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
     * Matching is loose: any src containing 'inline' (which already covers 'inlineimages') or
     * '/api/v3/' is collected, in document order.
     */
    public ArrayList<String> getInlineImageUrls(String content) {

        ArrayList<String> locations = new ArrayList<>();
        Document htmlDoc = Jsoup.parse(content);
        Elements images = htmlDoc.getElementsByTag("img");
        for (Element image : images) {
            String src = image.attr("src");
            if(src.indexOf("inlineimages") >= 0 || src.indexOf("inline") >= 0 || src.contains("/api/v3/")) {
                //This is inline image.
                locations.add(src);
            }
        }

        return locations;
    }

    public String fixImageUrls(String contents) {

        Document htmlDoc = Jsoup.parse(contents);
        Elements images = htmlDoc.getElementsByTag("img");

        logger.log(Level.FINE, "Source : {0}", new Object[] {contents});
        for (Element image : images) {
            String src = image.attr("src");
            if (src.indexOf("inline") > 0) {
                String str = src.substring(src.indexOf("inline") - 1);
                contents = contents.replace(src, str);
            }
        }

        logger.log(Level.FINE, "Corrected : {0}", new Object[] {contents});
        return contents;
    }
    
    /**
     * Links whose href contains hrefUrl lose the href and get grey underlined styling appended to
     * any existing style. The whole document is returned, including the html and body wrapper that
     * jsoup adds.
     */
    public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) {
        
        Document htmlDoc = Jsoup.parse(htmlContent);
        Elements links = htmlDoc.select("a[href]");
        
        for(Element link : links) {
            logger.log(Level.FINE, "Link : {0}", link);
            if(link.attr("href").contains(hrefUrl)) {
                link.removeAttr("href");
                final StringBuilder attr = new StringBuilder(link.attr("style"));
                final String colorAttr = "color:grey;";
                attr.append(colorAttr);
                final String underline = "text-decoration:underline;";
                attr.append(underline);
                link.attr("style",attr.toString());
                logger.log(Level.FINE, "hrefurl modified Link : {0}", link);
            }
        }
        
        return htmlDoc.html();
    }
    /**
     * text() collapses all whitespace, so line breaks are lost; the variant below keeps them.
     */
    public String getPlainTextFromHtml(String htmlContent){
    	return Jsoup.parse(htmlContent).text();
    }

    /**
     * The text of the HTML with its line breaks kept: a new line for each &lt;br&gt; and after each
     * paragraph, heading, list item, table row and block.
     */
    public String getPlainTextFromHtmlWithNewLine(String htmlContent){
    	if (htmlContent == null) {
    		return "";
    	}
    	// Line breaks are inserted as text before cleaning, because a whitelist of none strips
    	// every tag. Pretty printing is off so the inserted newlines survive, and entities are
    	// then unescaped to plain characters.
    	String html = htmlContent.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n");
    	String text = Jsoup.clean(html, "", org.jsoup.safety.Whitelist.none(), new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false));
    	return org.jsoup.parser.Parser.unescapeEntities(text, false).trim();
    }
}
