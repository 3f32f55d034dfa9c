/*
 * Stores form input as a JavaBean made of two raw HashMaps and a long run of String properties,
 * grouped by accessor name into udfName, UDF_CHAR, UDF_LONG, UDF_DOUBLE, UDF_DATE, UDF_COST and
 * the matching GUDF groups. Each property has one field, one setter and one getter, and no method
 * reads or changes any other field. Properties therefore share no state and can be set in any
 * order. Values are kept exactly as given: nothing is parsed, trimmed or checked, even where a
 * name ends in LONG, DOUBLE, DATE or COST. clone copies the whole form through the superclass and
 * returns null if that copy throws.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * Implementing Cloneable matters if super.clone in clone reaches Object.clone, which throws
 * CloneNotSupportedException for classes without this marker interface. Every property below is
 * exposed only through public accessors, so tools that find properties by getter and setter names
 * see them while the private fields stay hidden.
 */
public class UDFForm extends ActionForm implements Cloneable{
	  /**
	   * Starts as an empty map rather than null, so getWorkOrderUDFMap returns null only after
	   * setWorkOrderUDFMap(null). The raw type puts no limit on the keys and values stored.
	   */
	  private HashMap workOrderUDFMap = new HashMap();
	  public HashMap getWorkOrderUDFMap()
	{
		// Returns the live map, not a copy, so a caller that puts or removes entries changes this
		// form directly.
		return workOrderUDFMap;
	}
	public void setWorkOrderUDFMap(HashMap workOrderUDFMap)
	{
		// Replaces the reference without copying, so later edits the caller makes to its own map
		// show up here. Null is accepted and stored.
		this.workOrderUDFMap=workOrderUDFMap;
	}
	
	/**
	 * A second map independent of workOrderUDFMap; no code in this class copies entries between
	 * them or keeps them in step, and it also starts empty rather than null.
	 */
	private HashMap udfMap = new HashMap ();
	
	public HashMap getUdfMap()
	{
		// Same sharing rule as getWorkOrderUDFMap: the caller receives the stored map itself.
		return udfMap;
	}
	public void setUdfMap(HashMap udfMap)
	{
		this.udfMap=udfMap;
	}

	

/**
 * Start of the udfName properties, numbered 1 to 44 with no gaps. Under JavaBeans naming,
 * getUdfName1 and setUdfName1 form a property called udfName1, because only the first letter after
 * get or set is lowercased.
 */
private String udfName1  = null;
public String getUdfName1()
{
	// Returns null until a setter has been called, because every field here is initialized to
	// null.
	return udfName1;
}
public void setUdfName1(String udfName1)
{
	// Stores the reference as given; an empty string stays empty and is not turned into null, so
	// callers that test for a missing value must check both.
	this.udfName1=udfName1;
}

/**
 * Same contract as udfName1. For example, setUdfName2("A") followed by getUdfName2() returns "A",
 * and udfName1 and udfName3 are unaffected.
 */
private String udfName2 = null;
public String getUdfName2()
{
	return udfName2;
}
public void setUdfName2(String udfName2)
{
	this.udfName2=udfName2;
}

private String udfName3  = null;
public String getUdfName3()
{
	return udfName3;
}
public void setUdfName3(String udfName3)
{
	this.udfName3=udfName3;
}

private String udfName4  = null;
public String getUdfName4()
{
	return udfName4;
}
public void setUdfName4(String udfName4)
{
	this.udfName4=udfName4;
}

private String udfName5  = null;
public String getUdfName5()
{
	return udfName5;
}
public void setUdfName5(String udfName5)
{
	this.udfName5=udfName5;
}

private String udfName6  = null;
public String getUdfName6()
{
	return udfName6;
}
public void setUdfName6(String udfName6)
{
	this.udfName6=udfName6;
}

private String udfName7  = null;
public String getUdfName7()
{
	return udfName7;
}
public void setUdfName7(String udfName7)
{
	this.udfName7=udfName7;
}

private String udfName8  = null;
public String getUdfName8()
{
	return udfName8;
}
public void setUdfName8(String udfName8)
{
	this.udfName8=udfName8;
}

private String udfName9  = null;
public String getUdfName9()
{
	return udfName9;
}
public void setUdfName9(String udfName9)
{
	this.udfName9=udfName9;
}

/**
 * The getter and setter names must keep the same number and spelling; a mismatch such as
 * getUdfName10 paired with setUdfname10 would split the pair into two read-only and write-only
 * properties for bean introspection.
 */
private String udfName10  = null;
public String getUdfName10()
{
	return udfName10;
}
public void setUdfName10(String udfName10)
{
	this.udfName10=udfName10;
}

private String udfName11 = null;
public String getUdfName11()
{
	return udfName11;
}
public void setUdfName11(String udfName11)
{
	this.udfName11=udfName11;
}

private String udfName12  = null;
public String getUdfName12()
{
	return udfName12;
}
public void setUdfName12(String udfName12)
{
	this.udfName12=udfName12;
}

private String udfName13  = null;
public String getUdfName13()
{
	return udfName13;
}
public void setUdfName13(String udfName13)
{
	this.udfName13=udfName13;
}

private String udfName14  = null;
public String getUdfName14()
{
	return udfName14;
}
public void setUdfName14(String udfName14)
{
	this.udfName14=udfName14;
}

private String udfName15  = null;
public String getUdfName15()
{
	return udfName15;
}
public void setUdfName15(String udfName15)
{
	this.udfName15=udfName15;
}
/**
 * The spacing around this block differs from the ones above, but the contract is the same: a null
 * start, plain storage and plain return.
 */
private String udfName16  = null;
public String getUdfName16()
{
	return udfName16;
}
public void setUdfName16(String udfName16)
{
	this.udfName16=udfName16;
}
private String udfName17  = null;
public String getUdfName17()
{
	return udfName17;
}
public void setUdfName17(String udfName17)
{
	this.udfName17=udfName17;
}

private String udfName18  = null;
public String getUdfName18()
{
	return udfName18;
}
public void setUdfName18(String udfName18)
{
	this.udfName18=udfName18;
}

private String udfName19  = null;
public String getUdfName19()
{
	return udfName19;
}
public void setUdfName19(String udfName19)
{
	this.udfName19=udfName19;
}

private String udfName20  = null;
public String getUdfName20()
{
	return udfName20;
}
public void setUdfName20(String udfName20)
{
	this.udfName20=udfName20;
}

private String udfName21  = null;
public String getUdfName21()
{
	return udfName21;
}
public void setUdfName21(String udfName21)
{
	this.udfName21=udfName21;
}

private String udfName22  = null;
public String getUdfName22()
{
	return udfName22;
}
public void setUdfName22(String udfName22)
{
	this.udfName22=udfName22;
}

private String udfName23  = null;
public String getUdfName23()
{
	return udfName23;
}
public void setUdfName23(String udfName23)
{
	this.udfName23=udfName23;
}
private String udfName24  = null;
public String getUdfName24()
{
	return udfName24;
}
public void setUdfName24(String udfName24)
{
	this.udfName24=udfName24;
}
private String udfName25  = null;
public String getUdfName25()
{
	return udfName25;
}
public void setUdfName25(String udfName25)
{
	this.udfName25=udfName25;
}
private String udfName26  = null;
public String getUdfName26()
{
	return udfName26;
}
public void setUdfName26(String udfName26)
{
	this.udfName26=udfName26;
}
private String udfName27  = null;
public String getUdfName27()
{
	return udfName27;
}
public void setUdfName27(String udfName27)
{
	this.udfName27=udfName27;
}
private String udfName28  = null;
public String getUdfName28()
{
	return udfName28;
}
public void setUdfName28(String udfName28)
{
	this.udfName28=udfName28;
}
private String udfName29  = null;
public String getUdfName29()
{
	return udfName29;
}
public void setUdfName29(String udfName29)
{
	this.udfName29=udfName29;
}
private String udfName30  = null;
public String getUdfName30()
{
	return udfName30;
}
public void setUdfName30(String udfName30)
{
	this.udfName30=udfName30;
}
private String udfName31  = null;
public String getUdfName31()
{
	return udfName31;
}
public void setUdfName31(String udfName31)
{
	this.udfName31=udfName31;
}
private String udfName32  = null;
public String getUdfName32()
{
	return udfName32;
}
public void setUdfName32(String udfName32)
{
	this.udfName32=udfName32;
}
private String udfName33  = null;
public String getUdfName33()
{
	return udfName33;
}
public void setUdfName33(String udfName33)
{
	this.udfName33=udfName33;
}
private String udfName34  = null;
public String getUdfName34()
{
	return udfName34;
}
public void setUdfName34(String udfName34)
{
	this.udfName34=udfName34;
}
private String udfName35  = null;
public String getUdfName35()
{
	return udfName35;
}
public void setUdfName35(String udfName35)
{
	this.udfName35=udfName35;
}
private String udfName36  = null;
public String getUdfName36()
{
	return udfName36;
}
public void setUdfName36(String udfName36)
{
	this.udfName36=udfName36;
}
private String udfName37  = null;
public String getUdfName37()
{
	return udfName37;
}
public void setUdfName37(String udfName37)
{
	this.udfName37=udfName37;
}
private String udfName38  = null;
public String getUdfName38()
{
	return udfName38;
}
public void setUdfName38(String udfName38)
{
	this.udfName38=udfName38;
}
private String udfName39  = null;
public String getUdfName39()
{
	return udfName39;
}
public void setUdfName39(String udfName39)
{
	this.udfName39=udfName39;
}
private String udfName40  = null;
/**
 * The udfName sequence continues through 44, and each number has its own field.
 */
public String getUdfName40()
{
	return udfName40;
}
public void setUdfName40(String udfName40)
{
	this.udfName40=udfName40;
}
private String udfName41  = null;
public String getUdfName41()
{
	return udfName41;
}
public void setUdfName41(String udfName41)
{
	this.udfName41=udfName41;
}
private String udfName42  = null;
public String getUdfName42()
{
	return udfName42;
}
public void setUdfName42(String udfName42)
{
	this.udfName42=udfName42;
}
private String udfName43  = null;
public String getUdfName43()
{
	return udfName43;
}
public void setUdfName43(String udfName43)
{
	this.udfName43=udfName43;
}
private String udfName44  = null;
public String getUdfName44()
{
	return udfName44;
}
public void setUdfName44(String udfName44)
{
	this.udfName44=udfName44;
}

/**
 * Start of the UDF_CHAR properties, numbered 1 to 24. Because the text after get or set begins
 * with two capital letters, JavaBeans introspection keeps the property name as UDF_CHAR1 instead
 * of lowercasing its first letter.
 */
private String udf_char1 = null;
/**
 * In this group the setter is declared before the getter. Declaration order has no effect on how
 * the pair is found, since only the method names and types matter.
 */
public void setUDF_CHAR1(String udf_char1)
{
	this.udf_char1=udf_char1;
}
public String getUDF_CHAR1()
{
	return udf_char1 ;
}

private String udf_char2 = null;
public void setUDF_CHAR2(String udf_char2)
{
	this.udf_char2=udf_char2;
}
public String getUDF_CHAR2()
{
	return udf_char2 ;
}

private String udf_char3 = null;
public void setUDF_CHAR3(String udf_char3)
{
	this.udf_char3=udf_char3;
}
public String getUDF_CHAR3()
{
	return udf_char3 ;
}

private String udf_char4 = null;
public void setUDF_CHAR4(String udf_char4)
{
	this.udf_char4=udf_char4;
}
public String getUDF_CHAR4()
{
	return udf_char4 ;
}
private String udf_char5 = null;
public void setUDF_CHAR5(String udf_char5)
{
	this.udf_char5=udf_char5;
}
public String getUDF_CHAR5()
{
	return udf_char5 ;
}
private String udf_char6 = null;
public void setUDF_CHAR6(String udf_char6)
{
	this.udf_char6=udf_char6;
}
public String getUDF_CHAR6()
{
	return udf_char6 ;
}
private String udf_char7 = null;
public void setUDF_CHAR7(String udf_char7)
{
	this.udf_char7=udf_char7;
}
public String getUDF_CHAR7()
{
	return udf_char7 ;
}
private String udf_char8 = null;
public void setUDF_CHAR8(String udf_char8)
{
	this.udf_char8=udf_char8;
}
public String getUDF_CHAR8()
{
	return udf_char8 ;
}
private String udf_char9 = null;
public void setUDF_CHAR9(String udf_char9)
{
	this.udf_char9=udf_char9;
}
public String getUDF_CHAR9()
{
	return udf_char9 ;
}
private String udf_char10 = null;
public void setUDF_CHAR10(String udf_char10)
{
	this.udf_char10=udf_char10;
}
public String getUDF_CHAR10()
{
	return udf_char10 ;
}	
	
/**
 * The spacing around the null initializer differs here, but the behaviour is the same.
 */
private String udf_char11= null;
public void setUDF_CHAR11(String udf_char11)
{
	this.udf_char11=udf_char11;
}
public String getUDF_CHAR11()
{
	return udf_char11 ;
}
private String udf_char12 = null;
public void setUDF_CHAR12(String udf_char12)
{
	this.udf_char12=udf_char12;
}
public String getUDF_CHAR12()
{
	return udf_char12 ;
}
/**
 * The field name drops the underscore from here on (udfchar13), but the accessors are still named
 * UDF_CHAR13. Bean access follows accessor names, so renaming a private field is invisible to
 * name-based access, while renaming an accessor is not.
 */
private String udfchar13  = null;
public void setUDF_CHAR13(String udfchar13)
{
	this.udfchar13=udfchar13;
}
public String getUDF_CHAR13()
{
	return udfchar13 ;
}
private String udfchar14  = null;
public void setUDF_CHAR14(String udfchar14)
{
	this.udfchar14=udfchar14;
}
public String getUDF_CHAR14()
{
	return udfchar14 ;
}
private String udfchar15 = null;
public void setUDF_CHAR15(String udfchar15)
{
	this.udfchar15=udfchar15;
}
public String getUDF_CHAR15()
{
	return udfchar15 ;
}
private String udfchar16  = null;
public void setUDF_CHAR16(String udfchar16)
{
	this.udfchar16=udfchar16;
}
public String getUDF_CHAR16()
{
	return udfchar16 ;
}
private String udfchar17  = null;
public void setUDF_CHAR17(String udfchar17)
{
	this.udfchar17=udfchar17;
}
public String getUDF_CHAR17()
{
	return udfchar17 ;
}
private String udfchar18  = null;
public void setUDF_CHAR18(String udfchar18)
{
	this.udfchar18=udfchar18;
}
public String getUDF_CHAR18()
{
	return udfchar18 ;
}
private String udfchar19  = null;
public void setUDF_CHAR19(String udfchar19)
{
	this.udfchar19=udfchar19;
}
public String getUDF_CHAR19()
{
	return udfchar19 ;
}
private String udfchar20  = null;
public void setUDF_CHAR20(String udfchar20)
{
	this.udfchar20=udfchar20;
}
public String getUDF_CHAR20()
{
	return udfchar20 ;
}
private String udfchar21  = null;
public void setUDF_CHAR21(String udfchar21)
{
	this.udfchar21=udfchar21;
}
public String getUDF_CHAR21()
{
	return udfchar21 ;
}
private String udfchar22  = null;
public void setUDF_CHAR22(String udfchar22)
{
	this.udfchar22=udfchar22;
}
public String getUDF_CHAR22()
{
	return udfchar22 ;
}
private String udfchar23  = null;
public void setUDF_CHAR23(String udfchar23)
{
	this.udfchar23=udfchar23;
}
public String getUDF_CHAR23()
{
	return udfchar23 ;
}
private String udfchar24  = null;
public void setUDF_CHAR24(String udfchar24)
{
	this.udfchar24=udfchar24;
}
public String getUDF_CHAR24()
{
	return udfchar24 ;
}

	
/**
 * Start of the UDF_LONG properties, numbered 1 to 10. They are stored as String, not long:
 * setUDF_LONG1("12a") stores "12a" unchanged, and no conversion error can arise in this class.
 */
private String udf_long1 = null;
public void setUDF_LONG1(String udf_long1)
{
	this.udf_long1=udf_long1;
}
public String getUDF_LONG1()
{
	return udf_long1 ;
}
private String udf_long2 = null;
public void setUDF_LONG2(String udf_long2)
{
	this.udf_long2=udf_long2;
}
public String getUDF_LONG2()
{
	return udf_long2 ;
}

private String udf_long3 = null;
public void setUDF_LONG3(String udf_long3)
{
	this.udf_long3=udf_long3;
}
public String getUDF_LONG3()
{
	return udf_long3 ;
}

private String udf_long4 = null;
public void setUDF_LONG4(String udf_long4)
{
	this.udf_long4=udf_long4;
}
public String getUDF_LONG4()
{
	return udf_long4 ;
}
/**
 * The field name loses its underscore from this number on (udflong5); as with UDF_CHAR13, the
 * property name comes from the accessors and stays UDF_LONG5.
 */
private String udflong5 = null;
public void setUDF_LONG5(String udflong5)
{
	this.udflong5=udflong5;
}
public String getUDF_LONG5()
{
	return udflong5 ;
}
private String udflong6 = null;
public void setUDF_LONG6(String udflong6)
{
	this.udflong6=udflong6;
}
public String getUDF_LONG6()
{
	return udflong6 ;
}
private String udflong7 = null;
public void setUDF_LONG7(String udflong7)
{
	this.udflong7=udflong7;
}
public String getUDF_LONG7()
{
	return udflong7 ;
}
private String udflong8 = null;
public void setUDF_LONG8(String udflong8)
{
	this.udflong8=udflong8;
}
public String getUDF_LONG8()
{
	return udflong8 ;
}
private String udflong9 = null;
public void setUDF_LONG9(String udflong9)
{
	this.udflong9=udflong9;
}
public String getUDF_LONG9()
{
	return udflong9 ;
}
private String udflong10 = null;
public void setUDF_LONG10(String udflong10)
{
	this.udflong10=udflong10;
}
public String getUDF_LONG10()
{
	return udflong10 ;
}
/**
 * Start of the UDF_DOUBLE properties, numbered 1 to 8. The text is kept verbatim, so "3.50" and
 * "3.5" stay different strings, and no rounding or locale handling happens here.
 */
private String udf_double1 = null; 
public void setUDF_DOUBLE1(String udf_double1)
{
	this.udf_double1=udf_double1;
}
public String getUDF_DOUBLE1()
{
	return udf_double1 ;
}

private String udf_double2 = null; 
public void setUDF_DOUBLE2(String udf_double2)
{
	this.udf_double2=udf_double2;
}
public String getUDF_DOUBLE2()
{
	return udf_double2 ;
}

private String udf_double3 = null; 
public void setUDF_DOUBLE3(String udf_double3)
{
	this.udf_double3=udf_double3;
}
public String getUDF_DOUBLE3()
{
	return udf_double3 ;
}

private String udf_double4 = null; 
public void setUDF_DOUBLE4(String udf_double4)
{
	this.udf_double4=udf_double4;
}
public String getUDF_DOUBLE4()
{
	return udf_double4 ;
}
/**
 * The field naming changes again at 5 (udfdouble5) while the accessors keep the UDF_DOUBLE
 * pattern.
 */
private String udfdouble5 = null; 
public void setUDF_DOUBLE5(String udfdouble5)
{
	this.udfdouble5=udfdouble5;
}
public String getUDF_DOUBLE5()
{
	return udfdouble5 ;
}
private String udfdouble6 = null; 
public void setUDF_DOUBLE6(String udfdouble6)
{
	this.udfdouble6=udfdouble6;
}
public String getUDF_DOUBLE6()
{
	return udfdouble6 ;
}
private String udfdouble7 = null; 
public void setUDF_DOUBLE7(String udfdouble7)
{
	this.udfdouble7=udfdouble7;
}
public String getUDF_DOUBLE7()
{
	return udfdouble7 ;
}
private String udfdouble8 = null; 
public void setUDF_DOUBLE8(String udfdouble8)
{
	this.udfdouble8=udfdouble8;
}
public String getUDF_DOUBLE8()
{
	return udfdouble8 ;
}
/**
 * Start of the UDF_DATE properties, numbered 1 to 10. They hold plain text in whatever format the
 * caller supplies, and no date format is applied or checked here.
 */
private String udf_date1 = null;
public void setUDF_DATE1(String udf_date1)
{
	this.udf_date1=udf_date1;
}
public String getUDF_DATE1()
{
	return udf_date1 ;
}

private String udf_date2 = null;
public void setUDF_DATE2(String udf_date2)
{
	this.udf_date2=udf_date2;
}
public String getUDF_DATE2()
{
	return udf_date2 ;
}
private String udf_date3 = null;
public void setUDF_DATE3(String udf_date3)
{
	this.udf_date3=udf_date3;
}
public String getUDF_DATE3()
{
	return udf_date3 ;
}
private String udf_date4 = null;
public void setUDF_DATE4(String udf_date4)
{
	this.udf_date4=udf_date4;
}
public String getUDF_DATE4()
{
	return udf_date4 ;
}
/**
 * The field naming switches to udfdate5 from here; the accessors stay UDF_DATE5 to UDF_DATE10.
 */
private String udfdate5 = null;
public void setUDF_DATE5(String udfdate5)
{
	this.udfdate5=udfdate5;
}
public String getUDF_DATE5()
{
	return udfdate5 ;
}
private String udfdate6 = null;
public void setUDF_DATE6(String udfdate6)
{
	this.udfdate6=udfdate6;
}
public String getUDF_DATE6()
{
	return udfdate6 ;
}
private String udfdate7 = null;
public void setUDF_DATE7(String udfdate7)
{
	this.udfdate7=udfdate7;
}
public String getUDF_DATE7()
{
	return udfdate7 ;
}
private String udfdate8 = null;
public void setUDF_DATE8(String udfdate8)
{
	this.udfdate8=udfdate8;
}
public String getUDF_DATE8()
{
	return udfdate8 ;
}
private String udfdate9 = null;
public void setUDF_DATE9(String udfdate9)
{
	this.udfdate9=udfdate9;
}
public String getUDF_DATE9()
{
	return udfdate9 ;
}
private String udfdate10 = null;
public void setUDF_DATE10(String udfdate10)
{
	this.udfdate10=udfdate10;
}
public String getUDF_DATE10()
{
	return udfdate10 ;
}
/**
 * Start of the UDF_COST properties, numbered 1 to 4, again stored as unparsed String; for example
 * "1,200.00" is kept with its comma.
 */
private String udfCost1 = null;
public void setUDF_COST1(String udfCost1)
{
	this.udfCost1=udfCost1;
}
public String getUDF_COST1()
{
	return udfCost1 ;
}
private String udfCost2 = null;
public void setUDF_COST2(String udfCost2)
{
	this.udfCost2=udfCost2;
}
public String getUDF_COST2()
{
	return udfCost2 ;
}
private String udfCost3 = null;
public void setUDF_COST3(String udfCost3)
{
	this.udfCost3=udfCost3;
}
public String getUDF_COST3()
{
	return udfCost3 ;
}
private String udfCost4 = null;
public void setUDF_COST4(String udfCost4)
{
	this.udfCost4=udfCost4;
}
/**
 * This is the last UDF_COST accessor. The GUDF groups that follow have no COST properties.
 */
public String getUDF_COST4()
{
	return udfCost4 ;
}
/**
 * Returns a copy typed as Object, so callers must cast it to UDFForm and must allow for a null
 * result.
 */
public Object clone()
{
		// Starts as null so that, when the copy fails, the return statement hands back null
		// instead of a partial object.
		UDFForm udfForm=null;
		   try
			{
				// Calls ActionForm's clone if it defines one, otherwise Object.clone. Object.clone
				// copies every field of this class at once, including the ones declared after this
				// method. That copy is shallow: the String values are shared, which is harmless
				// because strings are immutable, but the copy then holds the same two HashMaps, so
				// map edits through either form are seen by both.
				udfForm=(UDFForm)super.clone();
				
			}
			catch(Exception e)
			{
				// Any exception, including CloneNotSupportedException, is caught here. The message
				// goes to standard output and the stack trace to standard error, and nothing is
				// rethrown, so the failure reaches the caller only as a null return.
				System.out.println("Exception occuered while cloning of UDFForm");
				e.printStackTrace();
			}
			return udfForm;
	}

/**
 * Start of the GUDF_CHAR properties, numbered 1 to 24, a separate set of fields from UDF_CHAR:
 * setGUDF_CHAR1 never changes getUDF_CHAR1. Introspection keeps the name GUDF_CHAR1 because it
 * starts with two capitals.
 */
private String gudfchar1 = null;
public void setGUDF_CHAR1(String gudfchar1)
{
		this.gudfchar1=gudfchar1;
}
public String getGUDF_CHAR1()
{
		return gudfchar1 ;
}	
private String gudfchar2 = null;
public void setGUDF_CHAR2(String gudfchar2)
{
		this.gudfchar2=gudfchar2;
}
public String getGUDF_CHAR2()
{
		return gudfchar2 ;
}
private String gudfchar3 = null;
public void setGUDF_CHAR3(String gudfchar3)
{
		this.gudfchar3=gudfchar3;
}
public String getGUDF_CHAR3()
{
		return gudfchar3 ;
}
private String gudfchar4 = null;
public void setGUDF_CHAR4(String gudfchar4)
{
		this.gudfchar4=gudfchar4;
}
public String getGUDF_CHAR4()
{
		return gudfchar4 ;
}
private String gudfchar5 = null;
public void setGUDF_CHAR5(String gudfchar5)
{
		this.gudfchar5=gudfchar5;
}
public String getGUDF_CHAR5()
{
		return gudfchar5 ;
}
private String gudfchar6 = null;
public void setGUDF_CHAR6(String gudfchar6)
{
		this.gudfchar6=gudfchar6;
}
public String getGUDF_CHAR6()
{
		return gudfchar6 ;
}
private String gudfchar7 = null;
public void setGUDF_CHAR7(String gudfchar7)
{
		this.gudfchar7=gudfchar7;
}
public String getGUDF_CHAR7()
{
		return gudfchar7 ;
}
private String gudfchar8 = null;
public void setGUDF_CHAR8(String gudfchar8)
{
		this.gudfchar8=gudfchar8;
}
public String getGUDF_CHAR8()
{
		return gudfchar8 ;
}
private String gudfchar9 = null;
public void setGUDF_CHAR9(String gudfchar9)
{
		this.gudfchar9=gudfchar9;
}
public String getGUDF_CHAR9()
{
		return gudfchar9 ;
}
/**
 * The numbering runs on without gaps through 24, matching the size of the UDF_CHAR group.
 */
private String gudfchar10 = null;
public void setGUDF_CHAR10(String gudfchar10)
{
		this.gudfchar10=gudfchar10;
}
public String getGUDF_CHAR10()
{
		return gudfchar10 ;
}	
private String gudfchar11 = null;
public void setGUDF_CHAR11(String gudfchar11)
{
		this.gudfchar11=gudfchar11;
}
public String getGUDF_CHAR11()
{
		return gudfchar11 ;
}
private String gudfchar12 = null;
public void setGUDF_CHAR12(String gudfchar12)
{
		this.gudfchar12=gudfchar12;
}
public String getGUDF_CHAR12()
{
		return gudfchar12 ;
}
private String gudfchar13 = null;
public void setGUDF_CHAR13(String gudfchar13)
{
		this.gudfchar13=gudfchar13;
}
public String getGUDF_CHAR13()
{
		return gudfchar13 ;
}
private String gudfchar14 = null;
public void setGUDF_CHAR14(String gudfchar14)
{
		this.gudfchar14=gudfchar14;
}
public String getGUDF_CHAR14()
{
		return gudfchar14 ;
}
private String gudfchar15 = null;
public void setGUDF_CHAR15(String gudfchar15)
{
		this.gudfchar15=gudfchar15;
}
public String getGUDF_CHAR15()
{
		return gudfchar15 ;
}
private String gudfchar16 = null;
public void setGUDF_CHAR16(String gudfchar16)
{
		this.gudfchar16=gudfchar16;
}
public String getGUDF_CHAR16()
{
		return gudfchar16 ;
}
private String gudfchar17 = null;
public void setGUDF_CHAR17(String gudfchar17)
{
		this.gudfchar17=gudfchar17;
}
public String getGUDF_CHAR17()
{
		return gudfchar17 ;
}
private String gudfchar18 = null;
public void setGUDF_CHAR18(String gudfchar18)
{
		this.gudfchar18=gudfchar18;
}
public String getGUDF_CHAR18()
{
		return gudfchar18 ;
}
private String gudfchar19 = null;
public void setGUDF_CHAR19(String gudfchar19)
{
		this.gudfchar19=gudfchar19;
}
public String getGUDF_CHAR19()
{
		return gudfchar19 ;
}
private String gudfchar20 = null;
public void setGUDF_CHAR20(String gudfchar20)
{
		this.gudfchar20=gudfchar20;
}
public String getGUDF_CHAR20()
{
		return gudfchar20 ;
}
private String gudfchar21 = null;
public void setGUDF_CHAR21(String gudfchar21)
{
		this.gudfchar21=gudfchar21;
}
public String getGUDF_CHAR21()
{
		return gudfchar21 ;
}
private String gudfchar22 = null;
public void setGUDF_CHAR22(String gudfchar22)
{
		this.gudfchar22=gudfchar22;
}
public String getGUDF_CHAR22()
{
		return gudfchar22 ;
}
/**
 * The missing space before the equals sign has no effect; this field behaves like the others.
 */
private String gudfchar23= null;
public void setGUDF_CHAR23(String gudfchar23)
{
		this.gudfchar23=gudfchar23;
}
public String getGUDF_CHAR23()
{
		return gudfchar23 ;
}
private String gudfchar24 = null;
public void setGUDF_CHAR24(String gudfchar24)
{
		this.gudfchar24=gudfchar24;
}
public String getGUDF_CHAR24()
{
		return gudfchar24 ;
}	

/**
 * Start of the GUDF_LONG properties, numbered 1 to 8, two fewer than UDF_LONG. There is no
 * GUDF_LONG9 or GUDF_LONG10, so name-based access to those names finds no property on this class.
 */
private String gudflong1 = null;
public void setGUDF_LONG1(String gudflong1)
{
	// Like the other LONG properties, this stores text as given; numeric conversion does not
	// happen here.
	this.gudflong1=gudflong1;
}
public String getGUDF_LONG1()
{
	return gudflong1 ;
}
private String gudflong2 = null;
public void setGUDF_LONG2(String gudflong2)
{
	this.gudflong2=gudflong2;
}
public String getGUDF_LONG2()
{
	return gudflong2 ;
}
private String gudflong3 = null;
public void setGUDF_LONG3(String gudflong3)
{
	this.gudflong3=gudflong3;
}
public String getGUDF_LONG3()
{
	return gudflong3 ;
}
private String gudflong4 = null;
public void setGUDF_LONG4(String gudflong4)
{
	this.gudflong4=gudflong4;
}
public String getGUDF_LONG4()
{
	return gudflong4 ;
}
private String gudflong5 = null;
public void setGUDF_LONG5(String gudflong5)
{
	this.gudflong5=gudflong5;
}
public String getGUDF_LONG5()
{
	return gudflong5 ;
}
private String gudflong6 = null;
public void setGUDF_LONG6(String gudflong6)
{
	this.gudflong6=gudflong6;
}
public String getGUDF_LONG6()
{
	return gudflong6 ;
}
private String gudflong7 = null;
public void setGUDF_LONG7(String gudflong7)
{
	this.gudflong7=gudflong7;
}
public String getGUDF_LONG7()
{
	return gudflong7 ;
}
private String gudflong8 = null;
public void setGUDF_LONG8(String gudflong8)
{
	this.gudflong8=gudflong8;
}
public String getGUDF_LONG8()
{
	return gudflong8 ;
}
/**
 * Start of the GUDF_DOUBLE properties, numbered 1 to 8, the same count as UDF_DOUBLE. The field
 * naming drops its underscore from number 5 on, while the accessor names stay uniform.
 */
private String gudf_double1 = null; 
public void setGUDF_DOUBLE1(String gudf_double1)
{
	this.gudf_double1=gudf_double1;
}
public String getGUDF_DOUBLE1()
{
	return gudf_double1 ;
}

private String gudf_double2 = null; 
public void setGUDF_DOUBLE2(String gudf_double2)
{
	this.gudf_double2=gudf_double2;
}
public String getGUDF_DOUBLE2()
{
	return gudf_double2 ;
}

private String gudf_double3 = null; 
public void setGUDF_DOUBLE3(String gudf_double3)
{
	this.gudf_double3=gudf_double3;
}
public String getGUDF_DOUBLE3()
{
	return gudf_double3 ;
}

private String gudf_double4 = null; 
public void setGUDF_DOUBLE4(String gudf_double4)
{
	this.gudf_double4=gudf_double4;
}
public String getGUDF_DOUBLE4()
{
	return gudf_double4 ;
}
private String gudfdouble5 = null; 
public void setGUDF_DOUBLE5(String gudfdouble5)
{
	this.gudfdouble5=gudfdouble5;
}
public String getGUDF_DOUBLE5()
{
	return gudfdouble5 ;
}
private String gudfdouble6 = null; 
public void setGUDF_DOUBLE6(String gudfdouble6)
{
	this.gudfdouble6=gudfdouble6;
}
public String getGUDF_DOUBLE6()
{
	return gudfdouble6 ;
}
private String gudfdouble7 = null; 
public void setGUDF_DOUBLE7(String gudfdouble7)
{
	this.gudfdouble7=gudfdouble7;
}
public String getGUDF_DOUBLE7()
{
	return gudfdouble7 ;
}
private String gudfdouble8 = null; 
public void setGUDF_DOUBLE8(String gudfdouble8)
{
	this.gudfdouble8=gudfdouble8;
}
public String getGUDF_DOUBLE8()
{
	return gudfdouble8 ;
}
/**
 * Start of the GUDF_DATE properties, numbered 1 to 8, two fewer than UDF_DATE. Here every field
 * uses the gudfdate naming from 1 on.
 */
private String gudfdate1 = null;
public void setGUDF_DATE1(String gudfdate1)
{
	this.gudfdate1=gudfdate1;
}
public String getGUDF_DATE1()
{
	return gudfdate1 ;
}

private String gudfdate2 = null;
public void setGUDF_DATE2(String gudfdate2)
{
	this.gudfdate2=gudfdate2;
}
public String getGUDF_DATE2()
{
	return gudfdate2 ;
}
private String gudfdate3 = null;
public void setGUDF_DATE3(String gudfdate3)
{
	this.gudfdate3=gudfdate3;
}
public String getGUDF_DATE3()
{
	return gudfdate3 ;
}
private String gudfdate4 = null;
public void setGUDF_DATE4(String gudfdate4)
{
	this.gudfdate4=gudfdate4;
}
public String getGUDF_DATE4()
{
	return gudfdate4 ;
}
private String gudfdate5 = null;
public void setGUDF_DATE5(String gudfdate5)
{
	this.gudfdate5=gudfdate5;
}
public String getGUDF_DATE5()
{
	return gudfdate5 ;
}
private String gudfdate6 = null;
public void setGUDF_DATE6(String gudfdate6)
{
	this.gudfdate6=gudfdate6;
}
public String getGUDF_DATE6()
{
	return gudfdate6 ;
}
private String gudfdate7 = null;
public void setGUDF_DATE7(String gudfdate7)
{
	this.gudfdate7=gudfdate7;
}
public String getGUDF_DATE7()
{
	return gudfdate7 ;
}
private String gudfdate8 = null;
/**
 * This is the last property in the class. Any field added here is still covered by clone, because
 * super.clone copies all fields whatever their position in the source.
 */
public void setGUDF_DATE8(String gudfdate8)
{
	this.gudfdate8=gudfdate8;
}
public String getGUDF_DATE8()
{
	return gudfdate8 ;
}	

}
