/*
 * Holds named int values in public static, non-final fields, each readable and reassignable as
 * ViewIds.name without an instance.
 */
package com.taltato.cardwidget;

public abstract class ViewIds {
  /**
   * viewId01 is not the smallest value: it is one above viewId52, and viewId27, at 2131361812, is
   * the smallest. Sorted by value, the series run viewId27 to viewId52, then viewId01 to viewId26,
   * then viewId53 to viewId56.
   */
  public static int viewId01 = 2131362338;
  
  public static int viewId02 = 2131362374;
  
  public static int viewId03 = 2131362375;
  
  public static int viewId04 = 2131362376;
  
  public static int viewId05 = 2131362377;
  
  public static int viewId06 = 2131362378;
  
  public static int viewId07 = 2131362380;
  
  public static int viewId08 = 2131362381;
  
  public static int viewId09 = 2131362382;
  
  public static int viewId10 = 2131362383;
  
  public static int viewId11 = 2131362453;
  
  public static int viewId12 = 2131362454;
  
  public static int viewId13 = 2131362456;
  
  public static int viewId14 = 2131362458;
  
  public static int viewId15 = 2131362467;
  
  public static int viewId16 = 2131362468;
  
  public static int viewId17 = 2131362469;
  
  public static int viewId18 = 2131362523;
  
  public static int viewId19 = 2131362552;
  
  public static int viewId20 = 2131362561;
  
  public static int viewId21 = 2131362562;
  
  public static int viewId22 = 2131362563;
  
  public static int viewId23 = 2131362610;
  
  public static int viewId24 = 2131362673;
  
  public static int viewId25 = 2131362674;
  
  public static int viewId26 = 2131362675;
  
  /**
   * From here, viewId27 to viewId52 alternate in declaration with viewId53 to viewId56, yet within
   * each series the values still rise in name order.
   */
  public static int viewId27 = 2131361812;
  
  public static int viewId53 = 2131362697;
  
  public static int viewId28 = 2131361897;
  
  public static int viewId54 = 2131362698;
  
  public static int viewId29 = 2131361901;
  
  public static int viewId55 = 2131362767;
  
  /**
   * viewId30 to viewId36 are seven consecutive values, 2131361912 to 2131361918.
   */
  public static int viewId30 = 2131361912;
  
  public static int viewId56 = 2131362797;
  
  public static int viewId31 = 2131361913;
  
  public static int viewId32 = 2131361914;
  
  public static int viewId33 = 2131361915;
  
  public static int viewId34 = 2131361916;
  
  public static int viewId35 = 2131361917;
  
  public static int viewId36 = 2131361918;
  
  public static int viewId37 = 2131362177;
  
  /**
   * viewId38 to viewId43 are six consecutive values, 2131362218 to 2131362223.
   */
  public static int viewId38 = 2131362218;
  
  public static int viewId39 = 2131362219;
  
  public static int viewId40 = 2131362220;
  
  public static int viewId41 = 2131362221;
  
  public static int viewId42 = 2131362222;
  
  public static int viewId43 = 2131362223;
  
  public static int viewId44 = 2131362232;
  
  public static int viewId45 = 2131362261;
  
  public static int viewId46 = 2131362262;
  
  public static int viewId47 = 2131362290;
  
  public static int viewId48 = 2131362294;
  
  public static int viewId49 = 2131362332;
  
  public static int viewId50 = 2131362333;
  
  public static int viewId51 = 2131362336;
  
  public static int viewId52 = 2131362337;
}
