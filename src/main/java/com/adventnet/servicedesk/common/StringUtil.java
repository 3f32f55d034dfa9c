/*
 * Gathers string helpers used across the service desk. They join vectors and arrays into
 * comma-separated or quoted lists, split strings into vectors, build SQL LIKE patterns, strip or
 * trim HTML text, rewrite notification content, and filter HTML through AntiSamy. A static
 * initialiser loads one AntiSamy policy from the conf directory under SDDataManager's root
 * directory and creates one shared scanner; getCleanHTML depends on both and escapes the text
 * instead when scanning throws. The class has no instance fields, so every method works only on
 * its arguments and those two static fields.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;

public class StringUtil
{
    private static Logger logger = Logger.getLogger(StringUtil.class.getName());
    /**
     * Created lazily by getInstance. No instance state exists, so which instance a caller receives
     * does not change any result.
     */
    private static StringUtil stringUtil= null;
    /**
     * Set once by the static block. It stays null if loading the policy file throws.
     */
    private static Policy policy = null;
    /**
     * Scanner shared by every getCleanHTML call. It stays null if the static block throws before
     * reaching its creation.
     */
    private static AntiSamy as = null; 
    public static StringUtil getInstance()
    {
       if (stringUtil == null)
       {
            stringUtil = new StringUtil();
       }
       
       return stringUtil;
    }

    /**
     * Runs once when the class loads. A failure, such as a missing policy file, is only printed,
     * so later getCleanHTML calls throw inside their try and fall back to escaping.
     */
    static
    {
    	try
    	{
    		 // The root directory is concatenated directly with "conf", so it must already end
    		 // with a separator. A root of "base/" gives "base/conf/antisamy-sdp-policy.xml".
    		 String policyFileLocation = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"antisamy-sdp-policy.xml";
             policy = Policy.getInstance(policyFileLocation);
             as = new AntiSamy();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Trims each element and joins the elements with commas; an Object[] element is first joined
     * with commas itself. For example, ["a ", {1, 2}] gives "a,1,2". An empty vector gives "", and
     * a null element throws NullPointerException at toString.
     */
    public String makeString(Vector v)
    {
        String Str = "";
        String el = "";
        Object[] elemArray = null;
        for (int i=0; i<v.size(); i++)
        {
            // An array's first item is converted with toString and later items are appended by
            // string concatenation. An empty array contributes "" but still gets its separating
            // comma.
            if(v.elementAt(i) instanceof Object[]){
                elemArray = (Object[])v.elementAt(i);
                el = "";
                for(int j=0 ; j<elemArray.length ; j++){
                    if(el.equals("")){
                        el = elemArray[j].toString();
                    }
                    else{
                        el +=","+elemArray[j];
                    }
                }
            }
            else{
                el = v.elementAt(i).toString();
            }

            if(el != null){
                el = el.trim();
                // Only the element at the last index goes without a trailing comma.
                if(i == (v.size()-1))
                {
                    Str = Str +el ;
                }
                else
                {
                    Str = Str +el + "," ;
                }
            }
        }
        return (Str);
    }

    /**
     * Wraps each trimmed element in s and separates the wrapped elements with commas. For example,
     * ["a", "b"] with "'" gives "'a','b'". Every element must be a String, or the cast throws
     * ClassCastException.
     */
    public String makeString (Vector v, String s)
    {
        String Str = "";
        String el = "";
       for (int i=0; i<v.size(); i++)
        {
            el = (String)v.elementAt(i);
            el = el.trim();
            if(i == (v.size()-1))
            {
                  Str = Str + s + el + s;
            }
            else
            {
                  Str = Str + s + el + s + "," ;
            }
        }
      return Str;
    }

     /**
      * Removes line breaks, div and p tags, escaped angle brackets, the nbsp entity and the U+00A0
      * character, then tests whether only whitespace remains. For example, "<p>&nbsp;</p><br>"
      * returns true, while "<span></span>" returns false because other tags are kept. A null
      * argument throws NullPointerException.
      */
     public boolean isHtmlAreaEmpty(String htmlString){
        htmlString = htmlString.replace("<br />", "");
        htmlString = htmlString.replace("<br>", ""); 
        // The first alternative needs at least one character after "div", so a plain "<div>" is
        // matched by the second alternative. Any tag whose name starts with "div" is also removed.
        htmlString = htmlString.replaceAll("<div[^>]+?>|<div>|</div>", "");
        htmlString = htmlString.replaceAll("<p[^>]+?>|<p>|</p>", "");
        // Only the entity text goes, not what lies between the entities, so "&lt;b&gt;" leaves "b"
        // and the area counts as non-empty.
        htmlString = htmlString.replace("&lt;", ""); //&lt; - '<'
        htmlString = htmlString.replace("&gt;", ""); //&gt; - '>'
        htmlString = htmlString.replace("&nbsp;", ""); //&nbsp - empty space
        htmlString = htmlString.replaceAll("\u00A0", ""); //non-breaking space character
        if("".equals(htmlString.trim()))
            return true;
        else 
            return false;
    }

    /**
     * Works like makeString(Vector), but s separates both the items of an array element and the
     * elements themselves. For example, ["a", {1, 2}] with "|" gives "a|1|2". Elements that are
     * not arrays must be Strings.
     */
    public String makeSeparatedString (Vector v, String s)
    {
        String Str = "";
        String el = "";
        Object[] elemArray = null;
        for (int i=0; i<v.size(); i++)
        {
            if(v.elementAt(i) instanceof Object[]){
                elemArray = (Object[])v.elementAt(i);
                el = "";
                for(int j=0 ; j<elemArray.length ; j++){
                    if(el.equals("")){
                        el = elemArray[j].toString();
                    }
                    else{
                        el +=s+elemArray[j];
                    }
                }
            }
            else{
                el = (String)v.elementAt(i);
            }


            el = el.trim();
            if(i == (v.size()-1))
            {
                Str = Str +el ;
            }
            else
            {
                Str = Str +el + s;
            }
        }
        return Str;
    }

    /**
     * Wraps and joins elements as makeString(Vector, String) does, but stops after index offSet,
     * inclusive. For example, ["a", "b", "c"] with "'" and offSet 1 gives "'a','b'". A negative
     * offSet, or one at or beyond the last index, covers the whole vector.
     */
    public String makeString (Vector v, String s, int offSet)
    {
        String Str = "";
        String el = "";
        for (int i=0; i<v.size(); i++) 
        {
            el = (String)v.elementAt(i);
            el = el.trim();
            if(i == (v.size()-1) || i == offSet)
            {
                  Str = Str + s + el + s;
            }
            else
            {
                  Str = Str + s + el + s + "," ;
            }
            // Stops after index offSet, inclusive, with no comma after that element.
            if ( i == offSet )
            {
                break;
            }
        }
        return Str;
    }

    /**
     * Wraps the elements from startIndex up to, but not including, endIndex. A comma follows each
     * of them unless it is the vector's final element, so ["a", "b", "c"] with 0 and 2 gives
     * "'a','b',". An index outside the vector throws ArrayIndexOutOfBoundsException.
     */
    public String makeString (Vector v, String s, int startIndex, int endIndex)
    {
        String Str = "";
        String el = "";
        for (int i=startIndex; i<endIndex; i++) 
        {
            el = (String)v.elementAt(i);
            el = el.trim();
            if(i == (v.size()-1))
            {
                  Str = Str + s + el + s;
            }
            else
            {
                  Str = Str + s + el + s + "," ;
            }

        }
        return Str;
    }

    /**
     * The array has one slot per element and each slot holds the trimmed toString of its element.
     * A null element throws NullPointerException.
     */
    public String[] makeStringArray(Vector v)
    {
        int size = v.size();
        String[] Str = new String[size];
        String el = "";
        for (int i=0; i<v.size(); i++)
        {
            el = v.elementAt(i).toString();
            el = el.trim();
            Str[i] = el;
        }
        return Str;
    }

    /**
     * Each element is cast to Long, so any other type throws ClassCastException. Null elements
     * stay null in the result.
     */
    public Long[] makeLongArray(Vector v)
    {
        int size = v.size();
        Long[] Str = new Long[size];
        Long el = null;
        for (int i=0; i<v.size(); i++)
        {
            el = (Long)v.elementAt(i);
            Str[i] = el;
        }

        return Str;
    }

    /**
     * sep is a regular expression, so "1,2,3" with "," gives [1, 2, 3], but a pipe separator must
     * be passed as "\\|". Empty middle pieces, spaces or an empty list throw
     * NumberFormatException; trailing empty pieces are dropped by split.
     */
    public Long[] makeLongArray(String list,String sep){
        String strBuf[] = list.split(sep);
        int size = strBuf.length;
        Long[] longArr = new Long[size];

        for(int i=0;i<size;i++){
            longArr[i] = Long.parseLong(strBuf[i]);
        }
        return longArr;
    }

    /**
     * The match is exact and case-sensitive. A null entry in src throws NullPointerException
     * before any later entry is checked.
     */
    public boolean hasString(String[] src,String toCheck){
        for(int i=0;i<src.length;i++){
          if(src[i].equals(toCheck)){
            return true;
          }
        }
        return false;
    }

    /**
     * When toRemove is present, every equal entry is skipped, but the result is only one slot
     * shorter than src. Two matches in a three-entry array leave the last slot null. When toRemove
     * is absent, the same array instance is returned.
     */
    public String[] removeStrFromArray(String[] src,String toRemove){
        String[] dest = null;
        if(hasString(src,toRemove)){
          dest =new String[src.length-1];
          int j=0;
            for(int i=0;i<src.length;i++){
              if(!src[i].equals(toRemove)){
                dest[j] = src[i];
                j++;
              }
            }
        }
        else{
            dest = src;
        }
        return dest;
    }

    /**
     * Turns each value into a LIKE pattern by type, quotes it with s and joins the results with ",
     * ". For example, ["ab"] with "Like" and "'" gives " '%ab%' ". An unknown type leaves the
     * values as they are.
     */
    public String makeString(String[] sa, String type, String s)
    {
        /* String type will have Starts-With,... */
        String Str = "";
        for (int i=0; i<sa.length; i++)
        {
           if(type.equals("Starts-With"))
           {
                // Writes back into the caller's array, so sa holds the patterns after the call
                // returns.
                sa[i] = sa[i] + "%";
           }
           else if (type.equals("Ends-With"))
           {
                sa[i] = "%" + sa[i];
           }
           else if (type.equals("Like"))
           {
                sa[i] = "%" + sa[i] + "%";
           }

            if(i == (sa.length-1))
            {
                  Str = Str + " " + s + sa[i] + s + " " ;
            }
            else
            {
                  Str = Str + " " + s + sa[i] + s + ", ";
            }
        }
        return Str;
    }

    /**
     * Builds the same patterns as the array overload, but works on a local copy, so the vector's
     * elements are left unchanged. Elements must be Strings.
     */
    public String makeString(Vector v,String type, String s)
    {
        /* String type will have Starts-With,... */
        String Str = "";
        String en = "";
        for (int i=0; i<v.size(); i++)
        {
            en = (String) v.elementAt(i);
            if (type.equals("Starts-With"))
           {
                en = en + "%";
           }
           else if (type.equals("Ends-With"))
           {
                en = "%" + en;
           }
           else if (type.equals("Like"))
           {
                en = "%" + en + "%";
           }
            if(i == (v.size()-1))
            {
                  Str = Str + " " + s + en + s + " " ;
            }
            else
            {
                  Str = Str + " " + s + en + s + ", ";
            }
        }
        return Str;
    }

    /**
     * Applies one pattern to a single value. For example, "ab" with "Ends-With" gives "%ab", and
     * an unknown type returns str unchanged.
     */
    public String makeString(String str, String type)
    {
       /* String type will have Starts-With,... */
           if (type.equals("Starts-With"))
           {
                str = str + "%";
           }
           else if (type.equals("Ends-With"))
           {
                str = "%" + str;
           }
           else if (type.equals("Like"))
           {
                str = "%" + str + "%";
           }

      return str;
    }

    /**
     * Quotes and comma-joins the entries without trimming or adding spaces. For example, ["a",
     * "b"] with "\"" gives "\"a\",\"b\"".
     */
    public String makeString(String[] sa, String s)
    {
        String Str = "";
        for (int i=0; i<sa.length; i++)
        {
            if(i == (sa.length - 1))
            {
                  Str = Str + s + sa[i] + s;
            }
            else
            {
                  Str = Str + s + sa[i] + s + "," ;
            }
        }
      return Str;
    }


    /**
     * Joins the entries with commas without trimming them. An empty array gives "".
     */
    public String makeString(String[] sa)
    {
        String Str = "";
        for (int i=0; i<sa.length; i++)
        {
            if(i == (sa.length - 1))
            {
                  Str = Str  + sa[i];
            }
            else
            {
                  Str = Str  + sa[i] + "," ;
            }
        }
      return Str;
    }

   
    /**
     * StringTokenizer treats every character in tok as a delimiter and skips empty runs between
     * delimiters. So "a, b,,c" with "," gives [a, b, c], but "a, ,b" gives [a, "", b], because the
     * lone space becomes empty only after trimming.
     */
    public Vector makeVector(String s, String tok)
    {
        Vector v = new Vector();
        String eachToken = null;
        StringTokenizer stok = new StringTokenizer(s,tok);
        while(stok.hasMoreTokens())
        {
            eachToken = stok.nextToken();
            if(eachToken != null){
                eachToken = eachToken.trim();
                v.addElement(eachToken);
            }
        }
       return v;
    }

    /**
     * With wantToAdd, each trimmed token is wrapped in str, so "a,b" with "," and "'" gives ['a',
     * 'b']. Otherwise every occurrence of str is removed through replaceSomeString.
     */
    public Vector makeVector(String s, String tok, String str, boolean wantToAdd)
    {
        Vector v = new Vector();
        String eachToken = null;
        StringTokenizer stok = new StringTokenizer(s,tok);
        while(stok.hasMoreTokens())
        {
            eachToken = stok.nextToken();
            if(eachToken != null){
                eachToken = eachToken.trim();
                try
                {
                    if(wantToAdd)
                    {
                    eachToken = str+eachToken+str;
                    }
                    else
                    {
                        eachToken = replaceSomeString(eachToken,str,"");
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception "+e);
                    e.printStackTrace();
                }
                v.addElement(eachToken);
            }
        }
       return v;
    }

    /**
     * Drops the first skipIndex tokens, so "x,y,z" with 1 gives [y, z]. A skipIndex of zero or
     * below keeps every token.
     */
    public Vector makeVector(String s, String tok, int skipIndex)
    {
        Vector v = new Vector();
        String eachToken = null;
        StringTokenizer stok = new StringTokenizer(s,tok);
        int i= 0;
        while(stok.hasMoreTokens())
        {
            eachToken = stok.nextToken();
            if(eachToken != null){
                eachToken = eachToken.trim();
                if( i >= skipIndex)
                    v.addElement(eachToken);
                i++;
            }
        }
       return v;
    }

    /**
     * Escapes < and > and turns double quotes into spaces. & is left alone, so existing entities
     * pass through unchanged. For example, a<"b" becomes "a&lt; b ".
     */
    private String replaceSpecialChars(String s)
     {
       // st and c are parallel arrays: '<' becomes "&lt;", '>' becomes "&gt;", and '"' becomes a
       // space.
       String[] st={"&lt;","&gt;"," "};
       StringBuffer str = new StringBuffer();
       str.delete(0,str.length());
       int startIndex;
       char[] c={'<','>','"'};
       str.append(s);
        int j=0;
       while(j<st.length)
       {
           startIndex=0;
           while(s.indexOf(c[j],startIndex)!=-1)
           {
               startIndex=s.indexOf(c[j],startIndex);
               str=str.replace(startIndex, startIndex+1, st[j]);
               // s is refreshed after each replacement so that indexOf positions line up with the
               // buffer. Since no replacement text contains the character being searched for, each
               // inner loop ends.
               s=str.toString();
               startIndex++;
           }
           j++;
       }
       return str.toString();
    }


    /**
     * Under an MSP license this uses String.replaceAll, so toBeReplaced is a regular expression
     * and $ or \ in toReplace have special meaning. Otherwise the replacement below is literal.
     */
    public String replaceSomeString(String s,String toBeReplaced,String toReplace) throws Exception
     {
       int startIndex;
       if(ServiceDeskUtil.getInstance().isMSPLicense()){
            return s.replaceAll(toBeReplaced,toReplace);
       }
       StringBuffer str = new StringBuffer();
       str.delete(0,str.length());
       startIndex=0;
       str.append(s);
       int lastIndex=0;
       // The last occurrence is looked up again in the current text on every pass, and the loop
       // stops after replacing it. For example, "a-b-c" with "-" and "+" replaces index 1, then
       // index 3, and returns "a+b+c".
       while(s.indexOf(toBeReplaced,startIndex)!=-1)
       {
           lastIndex=s.lastIndexOf(toBeReplaced);
           startIndex=s.indexOf(toBeReplaced,startIndex);
           str=str.replace(startIndex,startIndex+toBeReplaced.length(),toReplace);
           s=str.toString();
           if(lastIndex==startIndex)
           {
               break;
           }
           else
           {
               // Scanning resumes past the inserted text, so a replacement that contains the
               // target is not scanned again.
               startIndex=startIndex+toReplace.length();
           }
           System.out.println("startIndex " + startIndex);
       }
       return str.toString();
    }

    /**
     * Compares each character's code with charToRemove and copies the runs between matches. For
     * example, "a,b,c" with 44 gives "abc".
     */
    public String removeChar(int charToRemove,String fileStr)
     {
       int i=0;
       int ascii=0;
       int j=0;

       StringBuffer str = new StringBuffer();
        while(i<fileStr.length())
        {
            ascii = fileStr.charAt(i);
            if(ascii == charToRemove)
            {

                str.append(fileStr.substring(j,i));
                j=i+1;
            }
            i++;
        }
            // j stays 0 only when no character matched, because a match at index 0 sets it to 1.
            // In that case the whole string is copied.
            if(j!=0)
            {
                str.append(fileStr.substring(j));
            }
            else
            {
                str.append(fileStr);
            }
        return str.toString();
    }

    /**
     * Uses the same segment copying as the int overload, comparing characters directly.
     */
    public String removeChar(char charToRemove,String fileStr)
     {
       int j=0;

       StringBuffer str = new StringBuffer();
       for (int i=0; i<fileStr.length(); i++)
       {
           char ascii = fileStr.charAt(i);
            if(ascii == charToRemove)
            {
                str.append(fileStr.substring(j,i));
                j=i+1;
            }
        }
            if(j!=0)
            {
                str.append(fileStr.substring(j));
            }
            else
            {
                str.append(fileStr);
            }
        return str.toString();

    }


    /**
     * A null string returns null, and a noOfChars below 1 turns trimming off.
     */
    public String getTrimmedString(String origStr, int noOfChars)
    {
        if (origStr == null)
            return null;
        if (noOfChars < 1)
            return origStr;

        if (origStr.length() <= noOfChars)
            return origStr;

        // Strings longer than noOfChars are cut and get "..." appended, so the result can be
        // three characters longer than noOfChars: "abcdef" with 5 gives "abcde...".
        return  origStr.substring(0,  noOfChars) + "...";
    }

    /**
     * A missing subject becomes "", and a missing noOfChars becomes 20. A limit below 3 makes
     * substring's end negative, so with "2" a three-character subject throws inside the try and is
     * returned untrimmed.
     */
    public String getSubject(Properties p)
    {
        String sub = p.getProperty("subject");
        if (sub==null)
        {
            sub = "";
        }

        sub = replaceSpecialChars(sub);

        String noOfChars = p.getProperty("noOfChars");
        if (noOfChars == null)
        {
            noOfChars = "20";
        }

        try
        {
            // The limit counts the escaped text, so "&lt;" counts as four characters. Longer
            // subjects keep noOfChars - 3 characters plus "...": a 25-character subject with the
            // default 20 keeps 17 characters, 20 in all. A non-numeric noOfChars returns the
            // escaped subject untrimmed.
            if(sub.length()<=Integer.parseInt(noOfChars))
            {
                 return sub;
            }
            else
            {
                return  sub.substring(0,Integer.parseInt(noOfChars) - 3) + "...";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return sub;
        }
    }

    /**
	 * This method takes the message and checks if any of the prefixes is present then it returns the message with a leading single quote
	 */
	public String replaceVulnarableChar(String text)
	{
		if (text != null)
		{
			String trimmedText = text.trim();
			// Text of one character, after trimming, is returned unchanged, so a lone "=" is not
			// prefixed. The quote is added in front of the untrimmed text, so " +1" becomes "'
			// +1".
			if (trimmedText.length() > 1)
			{
				List<String> vulnerableList = getVulnerableList();
				for (String string : vulnerableList)
				{
					if (trimmedText.startsWith(string))
					{
						return "'" + text;
					}
				}
			}
		}
		return text;
	}
		/**
		 * This method returns the list with specific prefixes
		 * @return the ArrayList 
		 */
		private ArrayList<String> getVulnerableList() {
			// A new list is built on every call, so callers cannot change the prefixes other
			// callers see.
			ArrayList<String> vulnerableList = new ArrayList<String>();
			vulnerableList.add("@");
			vulnerableList.add("+");
			vulnerableList.add("-");
			vulnerableList.add("=");
			return vulnerableList;
		}
    	/**
    	 * For Reports, "<br />" becomes a newline, opening div tags are removed and the prefix
    	 * check runs before any other tag is stripped. The value then goes through the general
    	 * overload.
    	 */
    	public String getUnHTMLTrimmedString(String stringInDB, int max ,String module)
	{
		if("Reports".equals(module))//no i18n
		{
			stringInDB = stringInDB.replace("<br />", "\n");
			stringInDB = stringInDB.replace("<div>", "");
			stringInDB = replaceVulnarableChar(stringInDB);
		}
		return getUnHTMLTrimmedString(stringInDB, max);
	}
    /**
     * Removes style blocks, turns "<br>" into " \n", then walks from each '<' to the next '>' and
     * keeps only the text between tags. For example, "<b>Hi</b> all" with Max 0 gives "Hi all",
     * returned without trimming.
     */
    public String getUnHTMLTrimmedString(String stringInDB, int Max)
    {
        logger.log(Level.FINEST,"getTrimmedString : {0}",stringInDB);
        String htmlMailContent = stringInDB;
        // The case-insensitive pattern removes one block per pass. The loop stops when a pass
        // changes nothing, for example when "</style>" only comes before "<style", because the
        // markers are then present but never match.
        while((htmlMailContent.contains("<style") && htmlMailContent.contains("</style>"))||(htmlMailContent.contains("<STYLE") && htmlMailContent.contains("</STYLE>")))
        {
            String stripped = htmlMailContent.replaceAll("(?ims)(<style(.*?)\\</style>)"," ");
            if(stripped.equals(htmlMailContent))
            {
                break;
            }
            htmlMailContent = stripped;
        }
        stringInDB = htmlMailContent;
        // Only the exact lowercase "<br>" becomes a line break. "<br />" and other forms are
        // dropped like any other tag.
        stringInDB = stringInDB.replaceAll("<br>", " \n");
        String str = "";
        int startTag=stringInDB.indexOf("<");
        logger.log(Level.FINEST,"getTrimmedString :  startTag : {0}",startTag);
        if(startTag == -1)
        {
            logger.log(Level.FINE,"returning");
            return  getTrimmedString(stringInDB,Max);
        }
        logger.log(Level.FINEST,"getTrimmedString :  str {0}",str);
        str += stringInDB.substring(0,startTag);
        logger.log(Level.FINEST,"getTrimmedString -- :  str {0}",str);
        while(true)
        {
            int endTag=stringInDB.indexOf(">",startTag);
            logger.log(Level.FINEST,"getTrimmedString :  endTag {0}",endTag);
            int nextStartTag=0;
            // When no '>' follows startTag, endTag is -1, so the next '<' is searched for from
            // just after the stray '<'.
            if(endTag>startTag)
            {
                nextStartTag=stringInDB.indexOf("<",endTag);
            }
            else
            {
                nextStartTag=stringInDB.indexOf("<",startTag+1);
            }
            logger.log(Level.FINEST,"getTrimmedString :  nextStartTag {0}",nextStartTag);
            // Reached after the last tag. The trailing text is appended and the result is trimmed.
            if(nextStartTag==-1 && endTag>=0)
            {
                str+=stringInDB.substring(endTag+1,stringInDB.length());
                logger.log(Level.FINE,"before returning getTrimmedString : +++ str {0}",str);
                return  getTrimmedString(str,Max);
            }
            else
            {
                // A final '<' without any '>' after it keeps the text that follows it but drops
                // the '<' itself.
                if(nextStartTag==-1 && endTag==-1)
                {
                    str+=stringInDB.substring(startTag+1,stringInDB.length());
                    return  getTrimmedString(str,Max);
                }
            }

            // When the current '<' has no matching '>', the text from just after it up to the next
            // '<' is kept.
            str+=stringInDB.substring(endTag>startTag ? endTag+1 : startTag+1,nextStartTag);
            // With a positive Max, the walk stops as soon as the collected text is longer than
            // Max, so the rest is never scanned. getTrimmedString then cuts the text to Max and
            // adds "...".
            if(Max > 0)
            {
                if((str.length())>Max)
                {
                    logger.log(Level.FINE,"string length more than 100. returning getTrimmedString : +++ str {0}",str);
                    return  getTrimmedString(str,Max);
                }
            }

            logger.log(Level.FINEST,"getTrimmedString : +++  str {0}",str);
            startTag=nextStartTag;
        }
    }
    
	/**
	* Strips the URL prefix in front of link variables such as $RequestLink, $ChangeLink,
	* $ProjectLink, $TaskLink or $SurveyLink inside the href attributes of a notification description
	* @param str description to be parsed
	* @return the parsed description
	*/

    public static String removeJunkInNotification(String str)
    {
        try
        {
            logger.log(Level.FINE,"Description string to be parsed : {0}",str);
            if(str == null)
            {
                return null;
            }
            try
            {
                String finalString = "";
                int i = 0;
                // Markers at index 0 are ignored because each check needs an index above 0.
                while(str.indexOf("/$RequestLink") > 0 || str.indexOf("/$RequestCloseLink") > 0 || str.indexOf("/$ChangeLink") > 0 || str.indexOf("/$NonLoginLink") > 0 || str.indexOf("/$ApprovalLink") > 0 || str.indexOf("/$ProjectLink") > 0 || str.indexOf("/$MileStoneLink") > 0 || str.indexOf("/$AssociatedLink") > 0 || str.indexOf("/$TaskLink") > 0 || str.indexOf("/$SolutionLink") > 0 || str.indexOf("/$SurveyLink") > 0 || str.indexOf("/$EntityLink") > 0 || str.indexOf("/$Recommend_Template_Link") > 0)
                {
                    // When several markers are present, the first one found in this fixed order is
                    // handled, not the earliest in the text. EntityLink is checked before
                    // NonLoginLink.
                    i = str.indexOf("/$RequestLink");
                    if(i < 0) {
                    i = str.indexOf("/$RequestCloseLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$ChangeLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$EntityLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$NonLoginLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$ApprovalLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$ProjectLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$MileStoneLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$AssociatedLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$TaskLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$SolutionLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$SurveyLink");
                    }
                    if(i < 0) {
                    i = str.indexOf("/$Recommend_Template_Link");
                    }
                    if(i < 0) {
                    return str;
                    }
                    // Stepping past the slash puts the slash into str1, so the slash is removed
                    // along with the prefix and this marker cannot be matched again.
                    i++;
                    String str1 = str.substring(0,i);
                    String str2 = str.substring(i,str.length());
                    int j = str1.lastIndexOf("href=\"");
                    if(j < 0) {
                        logger.log(Level.INFO,"$RequestLink is not properly configured in the notification description with href link.");
                        // str is left unchanged, so another pass would find the same link again
                        break;
                    }
                    else
                    {
                        // The text between the last href=" and the marker is removed only when it
                        // contains no space. For example, href="abc/$TaskLink" becomes
                        // href="$TaskLink". A space suggests the href belongs to an earlier
                        // attribute.
                        String str3 = str1.substring(j+6,str1.length());
                        if(str3.indexOf(" ") == -1) {
                            String str4 = str.substring(0,j+6);
                            finalString = str4+str2;
                            str = finalString;
                            logger.log(Level.FINE,"Description string to be returned : {0}",finalString);
                        }
                        else
                        {
                            logger.log(Level.INFO,"$RequestLink is properly configured with href link in the notification description.");
                            // str is left unchanged, so another pass would find the same link again
                            break;
                        }
                    }
                }
                return str;
            }
            catch(Exception e)
            {
              logger.log(Level.SEVERE,"Exception while parsing for unwanted text in description field.", e);
            }
            return str;
        }
        catch(Exception e)
        {
          logger.log(Level.SEVERE,"Exception while parsing for unwanted text in description field.", e);
        }
        return str;
    }
    /**
     * This method is to remove the ms related html comments
     * @param htmlMailContent
     * @return String htmlMailContent
     * @throws Exception
     */
    public String removeMSHtmlComment(String htmlMailContent) throws Exception {
    	
    	// The contains checks only gate each replacement, so a mixed-case opener such as "<!--[If
    	// !mso" skips it even though the pattern ignores case. The lazy match removes each block
    	// up to the nearest "[endif]-->".
    	if((htmlMailContent.contains("<!--[if !mso") && htmlMailContent.contains("[endif]-->")) || (htmlMailContent.contains("<!--[IF !MSO") && htmlMailContent.contains("[ENDIF]-->"))){
    		htmlMailContent = htmlMailContent.replaceAll("((?ims)<!--\\[if !mso)(.*?)\\[endif\\]-->","");
        }
        if((htmlMailContent.contains("<!--[if gte mso") && htmlMailContent.contains("[endif]-->")) || (htmlMailContent.contains("<!--[IF GTE MSO") && htmlMailContent.contains("[ENDIF]-->"))){
    		htmlMailContent = htmlMailContent.replaceAll("(?ims)<!--\\[if gte mso(.*?)\\[endif\\]-->","");
        }
        if(htmlMailContent.contains("&lt;!--") && htmlMailContent.contains("--&gt;")){
        	// Also removes comments that were already entity-escaped, from "&lt;!--" to the
        	// nearest "--&gt;".
        	htmlMailContent = htmlMailContent.replaceAll("(?ims)\\&lt;!--(.*?)--\\&gt;","");
        }
        // In the replacement text "\\[" is a literal "[", so each remaining "<!--[" becomes "<!--
        // [".
        htmlMailContent = htmlMailContent.replaceAll("<!--\\[", "<!-- \\[");
        return htmlMailContent;
    }
    //This method will remove the duplicate strings in a string which are delimited by a specific string.
    public String removeDuplicateString(String text,String delimiter)
    {
        try
        {
            if(text==null || "".equals(text) || delimiter==null || "".equals(delimiter))
            {
                return text;
            }
            // delimiter is a regular expression. HashSet drops duplicates but keeps no order, and
            // its toString gives "[a, b]".
            String[] array=text.split(delimiter);
            List list = Arrays.asList(array);
            HashSet<String> set = new HashSet<String>(list);
            String toRet= set.toString();
            // Removing every space also removes spaces inside entries, and the result is always
            // joined with commas whatever delimiter was given. For example, "b;a;b" with ";" gives
            // "a,b" or "b,a".
            String newStr=toRet.replaceAll(" ","");
            int len=newStr.length();
            newStr = newStr.substring(1, len-1); 
            return newStr;
        }
        catch(Exception ex)
        {
           logger.log(Level.INFO,"Exception while removing the duplicate string form "+text+" with delimiter "+delimiter+". The exception is "+ex);
           return text;
        }
    }

    /**
     * Returns true for null, for blank text and for "null" after trimming. The "null" match is
     * case-sensitive.
     */
    public Boolean EqualsNULL(String str) {
        if(str != null && !str.trim().equals("null") && !str.trim().equals(""))
            return false;
        else
            return true;
    }
     public String getCleanHTML(String content) {
        
        try
        {
            logger.log(Level.FINE,"Content before AntiSamy processing {0}",content); 
            if(content == null)
            return null;
            // The timing is used only for the FINE log entry.
            long startTime = System.currentTimeMillis();
            // Scans with the shared policy using the SAX parser and returns AntiSamy's cleaned
            // markup.
            CleanResults cr = as.scan(content, policy, AntiSamy.SAX);
            String cleanContent = cr.getCleanHTML();
            long endTime=System.currentTimeMillis();
            logger.log(Level.FINE,"Content after AntiSamy processing {0} ",cleanContent); 
            logger.log(Level.FINE,"Time taken for processing content {0} ms",(endTime-startTime));
            return cleanContent;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Reached when scanning throws, including when the static initialiser failed. The content
        // is then fully entity-escaped rather than filtered, e.g. <b> becomes &lt;b&gt;.
        return escapeHtmlText(content);
    }

    /**
     * Each character is escaped on its own, so order does not matter: "a&b" gives "a&amp;b". A
     * null argument throws NullPointerException, but getCleanHTML returns null before that can
     * happen.
     */
    private static String escapeHtmlText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;//No I18N
                case '<': sb.append("&lt;"); break;//No I18N
                case '>': sb.append("&gt;"); break;//No I18N
                case '"': sb.append("&quot;"); break;//No I18N
                case '\'': sb.append("&#39;"); break;//No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * A null entry in l throws NullPointerException. A null s returns false as long as every entry
     * is non-null.
     */
    public boolean containsCaseInsensitive(String s, List<String> l){
        for (String string : l){
            if (string.equalsIgnoreCase(s)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Null-safe equality using cs1.equals, so a String and a StringBuilder holding the same
     * characters compare false.
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        return cs1 == null ? cs2 == null : cs1.equals(cs2);
    }
	
	/**
	 * Long.parseLong accepts "+5", but rejects " 5", "1.0", null and values outside the long
	 * range.
	 */
	public static boolean isNumeric(String str)
    {
        boolean isValid = true;
        try
        {
            Long.parseLong(str);
        }
        catch(Exception ex) {
            isValid = false;
        }
        return isValid;
    }
	
	/**
	 * Null entries stay null. A non-numeric entry throws NumberFormatException out of the method.
	 */
	public static Long[] getAsLongArray(AbstractList<String> aList)
    {
        int aListSZ = aList.size();
        Long[] longValues = new Long[aListSZ];
        for (int i = 0; i < aListSZ; i++)
        {
            String str = aList.get(i);
            if(str != null)
            {
                longValues[i] = Long.valueOf(str);
            }
            else
            {
                longValues[i] = null;
            }
        }
        return longValues;
    }
    
	// Replace $variable with values
	public String replaceNotificationVariable (String content, Object value, String variable) throws Exception{
		// quoteReplacement keeps $ and \ in the value literal. The \b after the name stops "$Id"
		// from matching inside "$Identity". For example, "No. $Id." with Id and 42 gives "No.
		// 42.".
		if (value != null){
			String replacement = Matcher.quoteReplacement(value.toString());
			content = content.replaceAll("\\$"+variable+"\\b", replacement);
		}
		else
		{
			// A null value removes every occurrence of the variable. The variable name is put into
			// the pattern as written, so it must not hold regex metacharacters.
			content = content.replaceAll("\\$"+variable+"\\b", "");
		}
		return content;
	}
	
	//Escapes double quotes in the value as &quot;
	public Object escapeQuoteInValue(Object value) { 
		// A non-null value is returned as a String, not as its original type.
		if (value != null){
			value = value.toString().replace("\"", "&quot;");
			}
		return value;
	}
        
        public Integer toInt(String str, Integer defaultValue) {
            try {
                // Integer.valueOf(null) throws NumberFormatException, so null, " 5" and
                // non-numeric text all return defaultValue.
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

    public int getIndex(String mainString, String subString, String occurrence, String index)
    {
        int position = -1;
        // subString is a case-insensitive regular expression. "first" returns the first match, and
        // any other occurrence value returns the last. "start" gives the match start, and any
        // other index value gives its exclusive end. For example, "abcabc" with "b", "last" and
        // "start" gives 4, and no match gives -1.
        Pattern p = Pattern.compile(subString, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mainString);
     
        while (m.find()) 
        {
            position = "start".equalsIgnoreCase(index) ? m.start() : m.end();
            if ("first".equalsIgnoreCase(occurrence))
             {
                break;
            }
        }
        
         return position;
    }
    // This method is used to sort the ArrayList of HashMap by the "text" value
    public void sortListOfHashmaps (ArrayList list)
    {
        // Sorts the list in place by each map's "text" value in case-sensitive String order. A
        // missing "text" value throws NullPointerException.
        Collections.sort(list, new Comparator<HashMap>() {
         @Override
         public int compare(HashMap a, HashMap b){
           String valA = new String();
           String valB = new String();
           valA = (String)a.get("text");
           valB = (String)b.get("text");
           return valA.compareTo(valB);
        } });
    }
    
    public String replaceSpecialCharactersInFileName(String fileName)
    {
        // Keeps only the part after the last backslash. Forward slashes are replaced below rather
        // than split on, so "dir\\a,b?.txt" gives "a_b_.txt".
        if(fileName.indexOf("\\") >=0 )
        {
            int idx = fileName.lastIndexOf("\\");
            fileName = fileName.substring(idx+1, fileName.length());
        }
        
        fileName = fileName.replaceAll(",", "_");//No i18N
        fileName = fileName.replaceAll("'", "_");//No i18N
        fileName = fileName.replaceAll("\"", "_");//No i18N
        fileName = fileName.replaceAll("&", "_");//No i18N
        fileName = fileName.replace("<", "_");//No i18N
        fileName = fileName.replace(">", "_");//No i18N
        fileName = fileName.replace("/", "_");//No i18N
        fileName = fileName.replace(":", "_");//No i18N
        fileName = fileName.replace("|", "_");//No i18N
        fileName = fileName.replace("?", "_");//No i18N
        fileName = fileName.replace("*", "_");//No i18N
        
        return fileName;
    }
    
    public static String getUtf16(String value) {
	if(value != null) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            int codepoint = value.charAt(i);
            buffer.append(0 <= codepoint && codepoint < 128 ? (char) codepoint : String.format("\\u%04x", codepoint));//No I18N
        }
        return buffer.toString();
       
      }
      return null;
      }
    public Document getStringBasedOnJSOUPPrettyPrint(Document document, boolean needFormat ) throws Exception{
    	try {
			if(document != null){
				// Changes the given document's output settings and returns that same document. A
				// null document is returned as null.
				document.outputSettings().prettyPrint(needFormat);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while formatting document object");
			e.printStackTrace();
		}
		return document;
    }    
    
}
