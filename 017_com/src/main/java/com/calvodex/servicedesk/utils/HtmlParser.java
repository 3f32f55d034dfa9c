package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());
    private static HtmlParser parser = null;

    public static HtmlParser getInstance() throws Exception {
        parser = new HtmlParser();
        return parser;
    }

    public ArrayList<String> getInlineImageUrls(String content) {

        ArrayList<String> locations = new ArrayList<>();
        Document htmlDoc = Jsoup.parse(content);
        Elements images = htmlDoc.getElementsByTag("img");
        for (Element image : images) {
            String src = image.attr("src");
            // Jsoup returns an empty string for a missing src, so such images never match. Any src
            // containing "inline" qualifies, which already takes in "inlineimages".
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
            // Uses "> 0", so a src that starts with "inline" is left unchanged.
            if (src.indexOf("inline") > 0) {
                String str = src.substring(src.indexOf("inline") - 1);
                // Plain text replace on the raw input, so every copy of this src anywhere in the
                // content changes, not only the one in this tag.
                contents = contents.replace(src, str);
            }
        }

        logger.log(Level.FINE, "Corrected : {0}", new Object[] {contents});
        return contents;
    }
    
    /**
     * Links whose href contains hrefUrl lose their href and get grey underlined styling appended
     * to their own style. The result is Jsoup's re-serialized document.
     */
    public String disableClickableActionForAnchorTag(String htmlContent, String hrefUrl) {
        
        Document htmlDoc = Jsoup.parse(htmlContent);
        Elements links = htmlDoc.select("a[href]");
        
        for(Element link : links) {
            logger.log(Level.FINE, "Link : ", link);
            if(link.attr("href").contains(hrefUrl)) {
                link.removeAttr("href");
                final StringBuilder attr = new StringBuilder(link.attr("style"));
                final String colorAttr = "color:grey;";
                attr.append(colorAttr);
                final String underline = "text-decoration:underline;";
                attr.append(underline);
                link.attr("style",attr.toString());
                logger.log(Level.FINE, "hrefurl modified Link : ", link);
            }
        }
        
        return htmlDoc.html();
    }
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
    	String html = htmlContent.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n");
    	String text = Jsoup.clean(html, "", org.jsoup.safety.Whitelist.none(), new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false));
    	return org.jsoup.parser.Parser.unescapeEntities(text, false).trim();
    }
}
