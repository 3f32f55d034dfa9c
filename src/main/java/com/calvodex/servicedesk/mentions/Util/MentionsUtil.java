/*
 * Converts mention markup in comment HTML between three forms: spans carrying mention-type and
 * mention attributes, a map of mention values grouped by type, and "@[type:value]" shorthand text.
 * parseMentions and filterNewMentions read and compare span maps; parseShortHandMentions expands
 * shorthand into spans; removeMentions, updateMention and their wrappers rewrite spans with Jsoup.
 * Those rewriters return only the parsed body's inner HTML, not a full document. The single
 * instance holds no state between calls.
 */
package com.calvodex.servicedesk.mentions.Util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class MentionsUtil {

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static MentionsUtil mentionsUtil = null;

    public static MentionsUtil getInstance() throws Exception {
        if (mentionsUtil == null) {
            mentionsUtil = new MentionsUtil();
        }
        return mentionsUtil;
    }

    /**
     * Groups the values of every span that has a mention attribute by its mention-type. Each value
     * is kept once per type, in document order; for example, spans user/5, user/5 and
     * placeholder/x give {user:[5], placeholder:[x]}.
     */
    public Map<String, List<String>> parseMentions(String comment) {

        Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
        Document commentDoc = Jsoup.parse(comment);
        Elements elements = commentDoc.select("span[mention]");
        for (Element element : elements) {
            String type = element.attr("mention-type");
            String val = element.attr("mention");
            if (returnMap.get(type) == null) {
                returnMap.put(type, new ArrayList<String>());
            }
            if (!returnMap.get(type).contains(val)) {
                returnMap.get(type).add(val);
            }
        }
        return returnMap;
    }

    /**
     * The mentions of newMentions that oldMentions does not hold, by mention-type; a type left
     * with none is dropped.
     */
    public Map<String, List<String>> filterNewMentions(Map<String, List<String>> oldMentions, Map<String, List<String>> newMentions) {
        Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : newMentions.entrySet()) {
            // Copies the list so newMentions is left unchanged. For example, old {user:[1,2]} and
            // new {user:[2,3], placeholder:[a]} give {user:[3], placeholder:[a]}.
            List<String> added = new ArrayList<String>(entry.getValue());
            if (oldMentions.get(entry.getKey()) != null) {
                added.removeAll(oldMentions.get(entry.getKey()));
            }
            if (!added.isEmpty()) {
                returnMap.put(entry.getKey(), added);
            }
        }
        return returnMap;
    }

    public String parseShortHandMentions(String comment) throws Exception {
        try{
        // Group 1 is the text between "@[" and the next "]", which cannot be empty. The matcher
        // keeps scanning the original input even though comment is reassigned below.
        Matcher m = Pattern.compile("@\\[([^]]+)\\]").matcher(comment);
        while (m.find()) {
            String str = m.group(1);
            String mentionType;
            String mention;
            String mentionTag = null;
            // Text without a colon is treated as a placeholder name. Otherwise it is split at the
            // first colon, so "user:12:3" gives the mention "12:3", which then fails the Long
            // parse.
            if(!str.contains(":")){
                mentionType = "placeholder";
                mention = str;
            }else{
                mentionType = str.substring(0, str.indexOf(":")); //Type: value
                mention = str.substring(str.indexOf(":") + 1); //MentionId: value
            }
            // An unknown type or a non-numeric user id stops the loop early, returning comment
            // with any earlier replacements already applied.
            if (!isValidMentionType(mentionType)) {
                return comment;
            }
            String style = "style='color: rgb(26, 110, 189);'";
            if (mentionType.equals("user")) {
                Long userId;
                try {
                    userId = Long.parseLong(mention);
                } catch (Exception e) {
                    return comment;
                }
                String username = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(userId));
                // If no user name is found, no tag is built and the shorthand stays as plain text.
                if (username != null) {
                    mentionTag = "<span mention-type="+ mentionType +" mention="+ mention +" "+ style +">@"+ username +"</span>";
                }
            } else {
                String encodedMention = XSSEncoder.getInstance().encodeHTML(mention);
                mentionTag = "<span mention-type="+ mentionType +" mention=\""+ encodedMention +"\" "+ style +">@"+ encodedMention +"</span>";
            }
            if (mentionTag != null) {
                // Replaces every copy of this shorthand at once, so later matches of the same text
                // find nothing left to replace.
                comment = comment.replace("@[" + m.group(1) + "]",mentionTag);
            }
        }
        }catch (Exception e){
            // On any exception, the comment is returned with whatever replacements were made
            // before the failure.
            e.printStackTrace();
        }
        return comment;
    }

    private boolean isValidMentionType(String mentionType) {
        String[] validMentionTypes = {"user", "placeholder"};
        return Arrays.asList(validMentionTypes).contains(mentionType);
    }

    // Replaces matching mention spans with their shorthand text form
    public String removeMentions(String comment,Map<String, List<String>> mentionsMap){
        // A null or empty map returns the input as is, without passing it through Jsoup.
        if(mentionsMap!= null && !mentionsMap.isEmpty()) {
            Iterator iter= mentionsMap.entrySet().iterator();
            Document commentDoc = Jsoup.parse(comment);
            while( iter.hasNext()){
                Map.Entry pair= (Map.Entry) iter.next();
                String key= pair.getKey().toString();
                if(pair.getValue() != null && ((List)pair.getValue()).size() >0) {
                    for (Object mentionValue : (List) pair.getValue()) {
                        String value = String.valueOf(mentionValue);
                        // Matches only spans whose type and value both equal this entry exactly.
                        String selector = "span[mention-type=\"" + key + "\"][mention=\"" + value + "\"]";
                        Elements elements = commentDoc.select(selector);
                        for (Element element : elements) {
                            String text= element.attr("mention");
                            // Produces shorthand that parseShortHandMentions can expand again; for
                            // example, a span with user/42 becomes "@[user:42]".
                            Node n=new TextNode("@["+key+":"+text+"]",element.baseUri());
                            element.replaceWith(n);
                        }
                    }
                }
            }

            return commentDoc.body().html();
        }
        return comment;
    }

    public String removeUserMentions(String comment, List<String> userIdsToRemove){
        // Wraps the ids as the single "user" entry that removeMentions expects.
        Map mentionsMap=new HashMap();
        mentionsMap.put("user",  userIdsToRemove);
        return removeMentions(comment, mentionsMap);
    }

    /**
     * Every span matching prevType and prevId is retyped, and its contents are replaced by "@"
     * plus name. When nothing matches, the comment still comes back reparsed as body HTML.
     */
    public String updateMention(String comment, String prevType, String prevId, String newType, String newId, String name){
        Document commentDoc = Jsoup.parse(comment);
        String selector = "span[mention-type=\"" + prevType + "\"][mention=\"" + prevId + "\"]";
        Elements elements = commentDoc.select(selector);
        for (Element element : elements) {
            element.attr("mention-type", newType);
            element.attr("mention", newId);
            element.text("@" + name);
        }
        return commentDoc.body().html();
    }

    public String replaceWithUser(String comment,  String type, String placeholder, Long id) throws Exception{
        // A null id leaves the comment unchanged. Otherwise the matching placeholder span is
        // turned into a user mention that shows that user's name.
        if (id == null) {
            return comment;
        }
        return updateMention(comment, type, placeholder, "user", id.toString(), HdServiceDeskUtil.getInstance().getUserName(id));
    }


}
