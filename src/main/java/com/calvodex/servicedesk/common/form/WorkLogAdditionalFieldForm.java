/*
 * Holds forty-four optional values as strings, each with a getter, a setter and a display getter.
 * Every setter accepts an Object. It stores a String, or the decimal text of a Long, and leaves
 * the field unchanged for null or any other type. The fields split into three groups by how they
 * treat the empty string: ten turn it into null, ten ignore it, and the other twenty-four store it
 * as given. The ten that ignore it are also the fields whose display getters parse the stored text
 * as a long and format it through ServiceDeskUtil; the other display getters return the raw value.
 * toJSON exports the raw stored strings and never the display forms.
 */
package com.calvodex.servicedesk.common.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import org.json.JSONObject;

/**
 * Instances are plain mutable holders with no synchronisation. Every field declared here is a
 * String, so a field-by-field copy made through Cloneable shares only immutable values.
 */
public class WorkLogAdditionalFieldForm extends SDPBaseForm implements Cloneable {

    /**
     * Starts as null, and getUdfName1 returns null until a setter stores a String or a Long. For
     * this field null means either never set or cleared, because setUdfName1 maps "" to null.
     */
    private String udfName1 = null;

    /**
     * Returns the stored text as it is, with no conversion or formatting.
     */
    public String getUdfName1() {
        return this.udfName1;
    }

    /**
     * Takes an Object so that one setter serves callers passing either text or a Long. A String is
     * stored, except "", which clears the field to null. A Long is stored as decimal text, so
     * setUdfName1(42L) leaves "42". Null and any other type, such as an Integer 7, match neither
     * branch and keep the previous value.
     */
    public void setUdfName1(Object udfName1) {
        if (udfName1 instanceof String) {
            // The instanceof test also rules out null, because null is never an instance of
            // String, so this branch needs no separate null check.
            this.udfName1 = "".equals(udfName1)? null : (String) udfName1;
        }
        else if (udfName1 != null && udfName1 instanceof Long) {
            // Long.toString gives plain decimal text such as "-7", so the getter always hands back
            // a String whatever type was passed in.
            this.udfName1 = ((Long) udfName1).toString();
        }
    }
    /**
     * For this group the display form is the stored value itself, and unlike the time fields'
     * display getters this method never throws.
     */
    public String getDisp_UdfName1(){
        return this.getUdfName1();
    }
    /**
     * Second of the fields that store "" as null.
     */
    private String udfName2 = null;

    public String getUdfName2() {
        return this.udfName2;
    }

    /**
     * Same rules as setUdfName1: "" becomes null, a Long becomes decimal text, and anything else
     * is ignored.
     */
    public void setUdfName2(Object udfName2) {
        if (udfName2 instanceof String) {
            this.udfName2 = "".equals(udfName2)? null : (String) udfName2;
        }
        else if (udfName2 != null && udfName2 instanceof Long) {
            this.udfName2 = ((Long) udfName2).toString();
        }
    }
    public String getDisp_UdfName2(){
        return this.getUdfName2();
    }
    private String udfName3 = null;

    public String getUdfName3() {
        return this.udfName3;
    }

    /**
     * Unlike setUdfName1, this setter stores a String exactly as passed. setUdfName3("") therefore
     * leaves "" rather than null, and getDisp_UdfName3 returns "" too. A Long still becomes
     * decimal text, and null or other types keep the old value.
     */
    public void setUdfName3(Object udfName3) {
        if (udfName3 != null && udfName3 instanceof String) {
            this.udfName3 = (String) udfName3;
        }
        else if (udfName3 != null && udfName3 instanceof Long) {
            this.udfName3 = ((Long) udfName3).toString();
        }
    }
    public String getDisp_UdfName3(){
        return this.getUdfName3();
    }
    private String udfName4 = null;

    public String getUdfName4() {
        return this.udfName4;
    }

    /**
     * Same pass-through rules as setUdfName3, which cover udfName3 through udfName8.
     */
    public void setUdfName4(Object udfName4) {
        if (udfName4 != null && udfName4 instanceof String) {
            this.udfName4 = (String) udfName4;
        }
        else if (udfName4 != null && udfName4 instanceof Long) {
            this.udfName4 = ((Long) udfName4).toString();
        }
    }
    public String getDisp_UdfName4(){
        return this.getUdfName4();
    }
    private String udfName5 = null;

    public String getUdfName5() {
        return this.udfName5;
    }

    public void setUdfName5(Object udfName5) {
        if (udfName5 != null && udfName5 instanceof String) {
            this.udfName5 = (String) udfName5;
        }
        else if (udfName5 != null && udfName5 instanceof Long) {
            this.udfName5 = ((Long) udfName5).toString();
        }
    }
    public String getDisp_UdfName5(){
        return this.getUdfName5();
    }
    private String udfName6 = null;

    public String getUdfName6() {
        return this.udfName6;
    }

    public void setUdfName6(Object udfName6) {
        if (udfName6 != null && udfName6 instanceof String) {
            this.udfName6 = (String) udfName6;
        }
        else if (udfName6 != null && udfName6 instanceof Long) {
            this.udfName6 = ((Long) udfName6).toString();
        }
    }
    /**
     * Returns whatever setUdfName6 stored, so an empty string shows as empty rather than null.
     */
    public String getDisp_UdfName6(){
        return this.getUdfName6();
    }
    private String udfName7 = null;

    public String getUdfName7() {
        return this.udfName7;
    }

    public void setUdfName7(Object udfName7) {
        if (udfName7 != null && udfName7 instanceof String) {
            this.udfName7 = (String) udfName7;
        }
        else if (udfName7 != null && udfName7 instanceof Long) {
            this.udfName7 = ((Long) udfName7).toString();
        }
    }
    public String getDisp_UdfName7(){
        return this.getUdfName7();
    }
    private String udfName8 = null;

    public String getUdfName8() {
        return this.udfName8;
    }

    public void setUdfName8(Object udfName8) {
        if (udfName8 != null && udfName8 instanceof String) {
            this.udfName8 = (String) udfName8;
        }
        else if (udfName8 != null && udfName8 instanceof Long) {
            this.udfName8 = ((Long) udfName8).toString();
        }
    }
    public String getDisp_UdfName8(){
        return this.getUdfName8();
    }
    /**
     * Holds decimal text that getDisp_UdfName9 parses as a long, although the setter accepts any
     * non-empty String.
     */
    private String udfName9 = null;

    public String getUdfName9() {
        return this.udfName9;
    }

    /**
     * An empty String is skipped rather than cleared, so once the field is set it cannot return to
     * null. For example, with "5000" stored, setUdfName9("") leaves "5000". Only a non-empty
     * String or a Long changes the field.
     */
    public void setUdfName9(Object udfName9) {
        if (udfName9 != null && udfName9 instanceof String && !"".equals(udfName9)) {
            this.udfName9 = (String) udfName9;
        }
        else if (udfName9 != null && udfName9 instanceof Long) {
            // A Long is stored as its decimal text, the same form that new Long in
            // getDisp_UdfName9 parses back.
            this.udfName9 = ((Long) udfName9).toString();
        }
    }
    /**
     * Returns null while the field is unset. Otherwise it turns the stored text back into a Long
     * and passes it to ServiceDeskUtil.getTimeAsString, along with the current user id from the
     * ServiceDeskUtil instance and "-". Text that is not a decimal long, such as "abc" or "12.5",
     * makes new Long throw NumberFormatException, which this method passes on to its caller.
     */
    public String getDisp_UdfName9() throws Exception {
         if (udfName9 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName9), "-");
    }
    private String udfName10 = null;

    public String getUdfName10() {
        return this.udfName10;
    }

    /**
     * Follows the time-field rules of setUdfName9: "" is ignored, a non-empty String is stored as
     * is, and a Long is stored as decimal text.
     */
    public void setUdfName10(Object udfName10) {
        if (udfName10 != null && udfName10 instanceof String && !"".equals(udfName10)) {
            this.udfName10 = (String) udfName10;
        }
        else if (udfName10 != null && udfName10 instanceof Long && !"".equals(udfName10) && !"0".equals(udfName10)) {
            this.udfName10 = ((Long) udfName10).toString();
        }
    }
    /**
     * Formats the same way as getDisp_UdfName9. The user id is fetched from
     * ServiceDeskUtil.getInstance() on every call rather than kept in the form.
     */
    public String getDisp_UdfName10() throws Exception {
         if (udfName10 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName10), "-");
    }
    private String udfName11 = null;

    public String getUdfName11() {
        return this.udfName11;
    }

    /**
     * udfName11 and udfName12 return to the empty-to-null rules of setUdfName1.
     */
    public void setUdfName11(Object udfName11) {
        if (udfName11 instanceof String) {
            this.udfName11 = "".equals(udfName11)? null : (String) udfName11;
        }
        else if (udfName11 != null && udfName11 instanceof Long) {
            this.udfName11 = ((Long) udfName11).toString();
        }
    }
    public String getDisp_UdfName11(){
        return this.getUdfName11();
    }
    private String udfName12 = null;

    public String getUdfName12() {
        return this.udfName12;
    }

    public void setUdfName12(Object udfName12) {
        if (udfName12 instanceof String) {
            this.udfName12 = "".equals(udfName12)? null : (String) udfName12;
        }
        else if (udfName12 != null && udfName12 instanceof Long) {
            this.udfName12 = ((Long) udfName12).toString();
        }
    }
    public String getDisp_UdfName12(){
        return this.getUdfName12();
    }
    private String udfName13 = null;

    public String getUdfName13() {
        return this.udfName13;
    }

    /**
     * udfName13 through udfName18 store any String unchanged, "" included, and display it raw.
     */
    public void setUdfName13(Object udfName13) {
        if (udfName13 != null && udfName13 instanceof String) {
            this.udfName13 = (String) udfName13;
        }
        else if (udfName13 != null && udfName13 instanceof Long) {
            this.udfName13 = ((Long) udfName13).toString();
        }
    }
    public String getDisp_UdfName13(){
        return this.getUdfName13();
    }
    private String udfName14 = null;

    public String getUdfName14() {
        return this.udfName14;
    }

    public void setUdfName14(Object udfName14) {
        if (udfName14 != null && udfName14 instanceof String) {
            this.udfName14 = (String) udfName14;
        }
        else if (udfName14 != null && udfName14 instanceof Long) {
            this.udfName14 = ((Long) udfName14).toString();
        }
    }
    public String getDisp_UdfName14(){
        return this.getUdfName14();
    }
    private String udfName15 = null;

    public String getUdfName15() {
        return this.udfName15;
    }

    public void setUdfName15(Object udfName15) {
        if (udfName15 != null && udfName15 instanceof String) {
            this.udfName15 = (String) udfName15;
        }
        else if (udfName15 != null && udfName15 instanceof Long) {
            this.udfName15 = ((Long) udfName15).toString();
        }
    }
    public String getDisp_UdfName15(){
        return this.getUdfName15();
    }
    private String udfName16 = null;

    public String getUdfName16() {
        return this.udfName16;
    }

    public void setUdfName16(Object udfName16) {
        if (udfName16 != null && udfName16 instanceof String) {
            this.udfName16 = (String) udfName16;
        }
        else if (udfName16 != null && udfName16 instanceof Long) {
            this.udfName16 = ((Long) udfName16).toString();
        }
    }
    public String getDisp_UdfName16(){
        // Display and stored value are identical here, so the two getters can be used
        // interchangeably.
        return this.getUdfName16();
    }
    private String udfName17 = null;

    public String getUdfName17() {
        return this.udfName17;
    }

    public void setUdfName17(Object udfName17) {
        if (udfName17 != null && udfName17 instanceof String) {
            this.udfName17 = (String) udfName17;
        }
        else if (udfName17 != null && udfName17 instanceof Long) {
            this.udfName17 = ((Long) udfName17).toString();
        }
    }
    public String getDisp_UdfName17(){
        return this.getUdfName17();
    }
    private String udfName18 = null;

    public String getUdfName18() {
        return this.udfName18;
    }

    public void setUdfName18(Object udfName18) {
        if (udfName18 != null && udfName18 instanceof String) {
            this.udfName18 = (String) udfName18;
        }
        else if (udfName18 != null && udfName18 instanceof Long) {
            this.udfName18 = ((Long) udfName18).toString();
        }
    }
    public String getDisp_UdfName18(){
        return this.getUdfName18();
    }
    private String udfName19 = null;

    public String getUdfName19() {
        return this.udfName19;
    }

    /**
     * udfName19 and udfName20 are time fields again. An empty String leaves the previous value, so
     * this setter can overwrite the field but never clear it.
     */
    public void setUdfName19(Object udfName19) {
        if (udfName19 != null && udfName19 instanceof String && !"".equals(udfName19)) {
            this.udfName19 = (String) udfName19;
        }
        else if (udfName19 != null && udfName19 instanceof Long && !"".equals(udfName19) && !"0".equals(udfName19)) {
            this.udfName19 = ((Long) udfName19).toString();
        }
    }
    /**
     * The null check comes before new Long because parsing null would throw NumberFormatException
     * instead of giving an empty display.
     */
    public String getDisp_UdfName19() throws Exception {
         if (udfName19 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName19), "-");
    }
    private String udfName20 = null;

    public String getUdfName20() {
        return this.udfName20;
    }

    public void setUdfName20(Object udfName20) {
        if (udfName20 != null && udfName20 instanceof String && !"".equals(udfName20)) {
            this.udfName20 = (String) udfName20;
        }
        else if (udfName20 != null && udfName20 instanceof Long && !"".equals(udfName20) && !"0".equals(udfName20)) {
            this.udfName20 = ((Long) udfName20).toString();
        }
    }
    public String getDisp_UdfName20() throws Exception {
         if (udfName20 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName20), "-");
    }
    private String udfName21 = null;

    public String getUdfName21() {
        return this.udfName21;
    }

    /**
     * udfName21 through udfName32 keep the pass-through rules, storing "" as given and ignoring
     * null.
     */
    public void setUdfName21(Object udfName21) {
        if (udfName21 != null && udfName21 instanceof String) {
            this.udfName21 = (String) udfName21;
        }
        else if (udfName21 != null && udfName21 instanceof Long) {
            this.udfName21 = ((Long) udfName21).toString();
        }
    }
    public String getDisp_UdfName21(){
        return this.getUdfName21();
    }
    private String udfName22 = null;

    public String getUdfName22() {
        return this.udfName22;
    }

    public void setUdfName22(Object udfName22) {
        if (udfName22 != null && udfName22 instanceof String) {
            this.udfName22 = (String) udfName22;
        }
        else if (udfName22 != null && udfName22 instanceof Long) {
            this.udfName22 = ((Long) udfName22).toString();
        }
    }
    public String getDisp_UdfName22(){
        return this.getUdfName22();
    }
    private String udfName23 = null;

    public String getUdfName23() {
        return this.udfName23;
    }

    public void setUdfName23(Object udfName23) {
        if (udfName23 != null && udfName23 instanceof String) {
            this.udfName23 = (String) udfName23;
        }
        else if (udfName23 != null && udfName23 instanceof Long) {
            this.udfName23 = ((Long) udfName23).toString();
        }
    }
    public String getDisp_UdfName23(){
        return this.getUdfName23();
    }
    private String udfName24 = null;

    public String getUdfName24() {
        return this.udfName24;
    }

    /**
     * As with setUdfName3, a Long such as 0L is stored as "0", and a later String overwrites it.
     */
    public void setUdfName24(Object udfName24) {
        if (udfName24 != null && udfName24 instanceof String) {
            this.udfName24 = (String) udfName24;
        }
        else if (udfName24 != null && udfName24 instanceof Long) {
            this.udfName24 = ((Long) udfName24).toString();
        }
    }
    public String getDisp_UdfName24(){
        return this.getUdfName24();
    }
    private String udfName25 = null;

    public String getUdfName25() {
        return this.udfName25;
    }

    public void setUdfName25(Object udfName25) {
        if (udfName25 != null && udfName25 instanceof String) {
            this.udfName25 = (String) udfName25;
        }
        else if (udfName25 != null && udfName25 instanceof Long) {
            this.udfName25 = ((Long) udfName25).toString();
        }
    }
    public String getDisp_UdfName25(){
        return this.getUdfName25();
    }
    private String udfName26 = null;

    public String getUdfName26() {
        return this.udfName26;
    }

    public void setUdfName26(Object udfName26) {
        if (udfName26 != null && udfName26 instanceof String) {
            this.udfName26 = (String) udfName26;
        }
        else if (udfName26 != null && udfName26 instanceof Long) {
            this.udfName26 = ((Long) udfName26).toString();
        }
    }
    public String getDisp_UdfName26(){
        return this.getUdfName26();
    }
    private String udfName27 = null;

    public String getUdfName27() {
        return this.udfName27;
    }

    public void setUdfName27(Object udfName27) {
        if (udfName27 != null && udfName27 instanceof String) {
            this.udfName27 = (String) udfName27;
        }
        else if (udfName27 != null && udfName27 instanceof Long) {
            this.udfName27 = ((Long) udfName27).toString();
        }
    }
    public String getDisp_UdfName27(){
        return this.getUdfName27();
    }
    private String udfName28 = null;

    public String getUdfName28() {
        return this.udfName28;
    }

    /**
     * Passing null does not reset this field; only another String or Long replaces the stored
     * text.
     */
    public void setUdfName28(Object udfName28) {
        if (udfName28 != null && udfName28 instanceof String) {
            this.udfName28 = (String) udfName28;
        }
        else if (udfName28 != null && udfName28 instanceof Long) {
            this.udfName28 = ((Long) udfName28).toString();
        }
    }
    public String getDisp_UdfName28(){
        return this.getUdfName28();
    }
    private String udfName29 = null;

    public String getUdfName29() {
        return this.udfName29;
    }

    public void setUdfName29(Object udfName29) {
        if (udfName29 != null && udfName29 instanceof String) {
            this.udfName29 = (String) udfName29;
        }
        else if (udfName29 != null && udfName29 instanceof Long) {
            this.udfName29 = ((Long) udfName29).toString();
        }
    }
    public String getDisp_UdfName29(){
        return this.getUdfName29();
    }
    private String udfName30 = null;

    public String getUdfName30() {
        return this.udfName30;
    }

    public void setUdfName30(Object udfName30) {
        if (udfName30 != null && udfName30 instanceof String) {
            this.udfName30 = (String) udfName30;
        }
        else if (udfName30 != null && udfName30 instanceof Long) {
            this.udfName30 = ((Long) udfName30).toString();
        }
    }
    public String getDisp_UdfName30(){
        return this.getUdfName30();
    }
    private String udfName31 = null;

    public String getUdfName31() {
        return this.udfName31;
    }

    public void setUdfName31(Object udfName31) {
        if (udfName31 != null && udfName31 instanceof String) {
            this.udfName31 = (String) udfName31;
        }
        else if (udfName31 != null && udfName31 instanceof Long) {
            this.udfName31 = ((Long) udfName31).toString();
        }
    }
    /**
     * Returns the raw stored text without any formatting.
     */
    public String getDisp_UdfName31(){
        return this.getUdfName31();
    }
    private String udfName32 = null;

    public String getUdfName32() {
        return this.udfName32;
    }

    public void setUdfName32(Object udfName32) {
        if (udfName32 != null && udfName32 instanceof String) {
            this.udfName32 = (String) udfName32;
        }
        else if (udfName32 != null && udfName32 instanceof Long) {
            this.udfName32 = ((Long) udfName32).toString();
        }
    }
    public String getDisp_UdfName32(){
        return this.getUdfName32();
    }
    private String udfName33 = null;

    public String getUdfName33() {
        return this.udfName33;
    }

    /**
     * udfName33 through udfName36 form the longest run of time fields and share the setter rules
     * of setUdfName9.
     */
    public void setUdfName33(Object udfName33) {
        if (udfName33 != null && udfName33 instanceof String && !"".equals(udfName33)) {
            this.udfName33 = (String) udfName33;
        }
        else if (udfName33 != null && udfName33 instanceof Long && !"".equals(udfName33) && !"0".equals(udfName33)) {
            this.udfName33 = ((Long) udfName33).toString();
        }
    }
    /**
     * Parses and formats the same way as getDisp_UdfName9. Callers of any time-field display
     * getter must handle Exception, while the plain getters never throw.
     */
    public String getDisp_UdfName33() throws Exception {
         if (udfName33 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName33), "-");
    }
    private String udfName34 = null;

    public String getUdfName34() {
        return this.udfName34;
    }

    public void setUdfName34(Object udfName34) {
        if (udfName34 != null && udfName34 instanceof String && !"".equals(udfName34)) {
            this.udfName34 = (String) udfName34;
        }
        else if (udfName34 != null && udfName34 instanceof Long && !"".equals(udfName34) && !"0".equals(udfName34)) {
            this.udfName34 = ((Long) udfName34).toString();
        }
    }
    public String getDisp_UdfName34() throws Exception {
         if (udfName34 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName34), "-");
    }
    private String udfName35 = null;

    public String getUdfName35() {
        return this.udfName35;
    }

    public void setUdfName35(Object udfName35) {
        if (udfName35 != null && udfName35 instanceof String && !"".equals(udfName35)) {
            this.udfName35 = (String) udfName35;
        }
        else if (udfName35 != null && udfName35 instanceof Long && !"".equals(udfName35) && !"0".equals(udfName35)) {
            this.udfName35 = ((Long) udfName35).toString();
        }
    }
    public String getDisp_UdfName35() throws Exception {
         if (udfName35 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName35), "-");
    }
    private String udfName36 = null;

    public String getUdfName36() {
        return this.udfName36;
    }

    public void setUdfName36(Object udfName36) {
        if (udfName36 != null && udfName36 instanceof String && !"".equals(udfName36)) {
            this.udfName36 = (String) udfName36;
        }
        else if (udfName36 != null && udfName36 instanceof Long && !"".equals(udfName36) && !"0".equals(udfName36)) {
            this.udfName36 = ((Long) udfName36).toString();
        }
    }
    public String getDisp_UdfName36() throws Exception {
         if (udfName36 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName36), "-");
    }
    private String udfName37 = null;

    public String getUdfName37() {
        return this.udfName37;
    }

    public void setUdfName37(Object udfName37) {
        // udfName37 through udfName42 map "" to null like setUdfName1. After setUdfName37(""),
        // toJSON therefore leaves this key out instead of writing an empty string.
        if (udfName37 instanceof String) {
            this.udfName37 = "".equals(udfName37)? null : (String) udfName37;
        }
        else if (udfName37 != null && udfName37 instanceof Long) {
            this.udfName37 = ((Long) udfName37).toString();
        }
    }
    public String getDisp_UdfName37(){
        return this.getUdfName37();
    }
    private String udfName38 = null;

    public String getUdfName38() {
        return this.udfName38;
    }

    public void setUdfName38(Object udfName38) {
        if (udfName38 instanceof String) {
            this.udfName38 = "".equals(udfName38)? null : (String) udfName38;
        }
        else if (udfName38 != null && udfName38 instanceof Long) {
            this.udfName38 = ((Long) udfName38).toString();
        }
    }
    public String getDisp_UdfName38(){
        return this.getUdfName38();
    }
    private String udfName39 = null;

    public String getUdfName39() {
        return this.udfName39;
    }

    public void setUdfName39(Object udfName39) {
        if (udfName39 instanceof String) {
            this.udfName39 = "".equals(udfName39)? null : (String) udfName39;
        }
        else if (udfName39 != null && udfName39 instanceof Long) {
            this.udfName39 = ((Long) udfName39).toString();
        }
    }
    public String getDisp_UdfName39(){
        return this.getUdfName39();
    }
    private String udfName40 = null;

    public String getUdfName40() {
        return this.udfName40;
    }

    public void setUdfName40(Object udfName40) {
        // A Long here is stored as decimal text but displayed raw, with no time formatting.
        if (udfName40 instanceof String) {
            this.udfName40 = "".equals(udfName40)? null : (String) udfName40;
        }
        else if (udfName40 != null && udfName40 instanceof Long) {
            this.udfName40 = ((Long) udfName40).toString();
        }
    }
    public String getDisp_UdfName40(){
        return this.getUdfName40();
    }
    private String udfName41 = null;

    public String getUdfName41() {
        return this.udfName41;
    }

    public void setUdfName41(Object udfName41) {
        if (udfName41 instanceof String) {
            this.udfName41 = "".equals(udfName41)? null : (String) udfName41;
        }
        else if (udfName41 != null && udfName41 instanceof Long) {
            this.udfName41 = ((Long) udfName41).toString();
        }
    }
    public String getDisp_UdfName41(){
        return this.getUdfName41();
    }
    private String udfName42 = null;

    public String getUdfName42() {
        return this.udfName42;
    }

    public void setUdfName42(Object udfName42) {
        if (udfName42 instanceof String) {
            this.udfName42 = "".equals(udfName42)? null : (String) udfName42;
        }
        else if (udfName42 != null && udfName42 instanceof Long) {
            this.udfName42 = ((Long) udfName42).toString();
        }
    }
    public String getDisp_UdfName42(){
        return this.getUdfName42();
    }
    private String udfName43 = null;

    public String getUdfName43() {
        return this.udfName43;
    }

    public void setUdfName43(Object udfName43) {
        // The last two fields, udfName43 and udfName44, are time fields with the same setter rules
        // as setUdfName9.
        if (udfName43 != null && udfName43 instanceof String && !"".equals(udfName43)) {
            this.udfName43 = (String) udfName43;
        }
        else if (udfName43 != null && udfName43 instanceof Long && !"".equals(udfName43) && !"0".equals(udfName43)) {
            this.udfName43 = ((Long) udfName43).toString();
        }
    }
    /**
     * Any non-numeric text stored earlier surfaces here as NumberFormatException, because the
     * setter never checks the format.
     */
    public String getDisp_UdfName43() throws Exception {
         if (udfName43 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName43), "-");
    }
    private String udfName44 = null;

    public String getUdfName44() {
        return this.udfName44;
    }

    public void setUdfName44(Object udfName44) {
        if (udfName44 != null && udfName44 instanceof String && !"".equals(udfName44)) {
            this.udfName44 = (String) udfName44;
        }
        else if (udfName44 != null && udfName44 instanceof Long && !"".equals(udfName44) && !"0".equals(udfName44)) {
            this.udfName44 = ((Long) udfName44).toString();
        }
    }
    public String getDisp_UdfName44() throws Exception {
         if (udfName44 == null) {
             return null;
         }
         return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(udfName44), "-");
    }

    /**
     * Copies the raw stored strings, not the display forms, under keys that match the field names,
     * so time fields come out as decimal text. org.json's put with a null value removes the key,
     * so unset fields are missing from the result rather than present as JSON null. A field
     * holding "" is written as "". Each call builds a new object, so changes made to it do not
     * reach the form.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        // Keys are added in field order, but JSONObject does not keep insertion order, so readers
        // must look values up by key.
        json.put("udfName1", this.udfName1);
        json.put("udfName2", this.udfName2);
        json.put("udfName3", this.udfName3);
        json.put("udfName4", this.udfName4);
        json.put("udfName5", this.udfName5);
        json.put("udfName6", this.udfName6);
        json.put("udfName7", this.udfName7);
        json.put("udfName8", this.udfName8);
        // udfName9 is exported as stored, for example "5000", without going through
        // getDisp_UdfName9. As a result toJSON never calls ServiceDeskUtil and does not fail on
        // non-numeric text.
        json.put("udfName9", this.udfName9);
        json.put("udfName10", this.udfName10);
        json.put("udfName11", this.udfName11);
        json.put("udfName12", this.udfName12);
        json.put("udfName13", this.udfName13);
        json.put("udfName14", this.udfName14);
        json.put("udfName15", this.udfName15);
        json.put("udfName16", this.udfName16);
        json.put("udfName17", this.udfName17);
        json.put("udfName18", this.udfName18);
        json.put("udfName19", this.udfName19);
        json.put("udfName20", this.udfName20);
        json.put("udfName21", this.udfName21);
        json.put("udfName22", this.udfName22);
        json.put("udfName23", this.udfName23);
        json.put("udfName24", this.udfName24);
        json.put("udfName25", this.udfName25);
        json.put("udfName26", this.udfName26);
        json.put("udfName27", this.udfName27);
        json.put("udfName28", this.udfName28);
        json.put("udfName29", this.udfName29);
        json.put("udfName30", this.udfName30);
        json.put("udfName31", this.udfName31);
        json.put("udfName32", this.udfName32);
        json.put("udfName33", this.udfName33);
        json.put("udfName34", this.udfName34);
        json.put("udfName35", this.udfName35);
        json.put("udfName36", this.udfName36);
        json.put("udfName37", this.udfName37);
        json.put("udfName38", this.udfName38);
        json.put("udfName39", this.udfName39);
        json.put("udfName40", this.udfName40);
        json.put("udfName41", this.udfName41);
        json.put("udfName42", this.udfName42);
        json.put("udfName43", this.udfName43);
        // The final key, so every one of the forty-four fields has a matching put above.
        json.put("udfName44", this.udfName44);
        return json;
    }
}
