// Stand-in for the RSS library's writer (com.adventnet.rss.feeder.RssFeedCreator): the channel as an RSS 2.0
// document. Texts are written as given: the callers escape them for XML.
package com.adventnet.rss.feeder;

import com.adventnet.rss.impl.Channel;
import com.adventnet.rss.impl.Item;

public class RssFeedCreator {
    public StringBuffer createRssFeed(Channel channel) {
        StringBuffer feed = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        element(feed, "title", channel.getTitle());
        for (Object object : channel.getItems()) {
            Item item = (Item) object;
            feed.append("<item>\n");
            element(feed, "title", item.getTitle());
            if (item.getLink() != null) {
                element(feed, "link", item.getLink().toString());
            }
            element(feed, "description", item.getDescription());
            if (item.getGuid() != null) {
                feed.append("<guid isPermaLink=\"").append(item.isPermaLink()).append("\">").append(item.getGuid())
                        .append("</guid>\n");
            }
            feed.append("</item>\n");
        }
        return feed.append("</channel>\n</rss>\n");
    }

    private static void element(StringBuffer feed, String name, String text) {
        if (text != null) {
            feed.append('<').append(name).append('>').append(text).append("</").append(name).append(">\n");
        }
    }
}
