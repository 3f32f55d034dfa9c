// Stand-in for the Zoho Labs sentence detector (com.zlabs.ml.textanalysis.sentencedetection.SentenceDetectorQuery):
// splits the text into sentences with the JDK's sentence BreakIterator.
package com.zlabs.ml.textanalysis.sentencedetection;

import java.text.BreakIterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class SentenceDetectorQuery {
    private final String text;

    public SentenceDetectorQuery(String text) {
        this.text = text;
    }

    public QueryResult getQueryResult() {
        BreakIterator sentences = BreakIterator.getSentenceInstance(Locale.ENGLISH);
        sentences.setText(text);
        StringBuilder lines = new StringBuilder();
        for (int start = sentences.first(), end = sentences.next(); end != BreakIterator.DONE; start = end, end = sentences.next()) {
            String sentence = text.substring(start, end).trim();
            if (!sentence.isEmpty()) {
                lines.append(lines.length() == 0 ? "" : "\n").append(sentence);
            }
        }
        LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();
        resultMap.put(text, lines.toString());
        return new QueryResult(resultMap);
    }
}
