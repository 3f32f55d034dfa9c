package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.NumberFormat;

public class DoubleFormat {
    /**
     * Pass the Double object for formatting with the given
     * maximum and minimum digits after decimal point.
     * Use <code>formatD</code> if the return value is needed
     * to be a Double instance.
     *
     */
    public static String format(Double d, int maxf, int minf) {
      if(d == null)d = new Double(0);
      // The default locale sets grouping and decimal marks. In English, 1234.5 with max 3 and min
      // 2 gives "1,234.50".
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(maxf);
      nf.setMinimumFractionDigits(minf);
      return nf.format(d);
    }
    
    /**
     * Just like <code>format(Double d)</code>
     */
    public static String format(String dbl, int maxf, int minf) {
      Double d = null;
      if(dbl == null)d = new Double(0);
      else d = new Double(dbl);
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(maxf);
      nf.setMinimumFractionDigits(minf);
      return nf.format(d);
    }
    
/**
 * Just like <code>format(Double d)</code>,
 * but returns the formatted Double instance.
 * @param d
 * @return Double d
 */    
    public static Double formatD(Double d, int maxf, int minf) {
      if(d == null)d = new Double(0);
      try{
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(maxf);
        nf.setMinimumFractionDigits(minf);
        // Formatting and parsing back rounds to maxf digits: 2.3456 with max 2 gives 2.35. If
        // parsing fails, the unrounded input is returned.
        return new Double((nf.parse(nf.format(d))).doubleValue());
      }catch(Exception e){
        e.printStackTrace();
        return d;
      }
    }
    /**
     * Add a comma separator to the given  double string
     * Returns the given string unchanged, if it is not a number
     * @return String
     *
     */
    public static String format(String str)throws Exception{
          Double d = null;
          if(str == null)d = new Double(0);
          else {
            try{
                d = new Double(str);
            }catch(Exception e){
               e.printStackTrace();
               // Text that is not a number comes back unchanged.
               return str;
            }

          }
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed());
          // Setting a minimum above the maximum raises the maximum. If fewer than 2 places are
          // configured, 2 are still shown.
          nf.setMinimumFractionDigits(DefaultReportCustomizer.getMinPrecision());
          return nf.format(d);
    }
}
