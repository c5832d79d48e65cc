/*
 * Groups AttrIds values into int arrays, each in ascending numeric order, with every AttrIds value
 * in exactly one array; for example, styleable04 holds containerCornerRadius, guideNotifAuth and
 * openMusicTip. The arrays and the fields holding them are public and not final, so any code can
 * replace an array or change an entry.
 */
package com.taltato.cardwidget;

public abstract class Styleables {
  public static int[] styleable01 = new int[] { 2130968673, 2130968674, 2130968675, 2130968676 };
  
  public static int[] styleable02 = new int[] { 
      2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968672, 2130968728, 
      2130968812, 2130969280, 2130969455, 2130969602, 2130969649, 2130969650, 2130969651, 2130969690 };
  
  public static int[] styleable03 = new int[] { 
      2130968666, 2130968680, 2130968682, 2130968952, 2130969042, 2130969043, 2130969044, 2130969045, 
      2130969046 };
  
  public static int[] styleable04 = new int[] { 2130968962, 2130969223, 2130969613 };
  
  public static int[] styleable05 = new int[] { 
      2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064 };
  
  /**
   * Its single value, 2130969726, matches no AttrIds field; it is one above reachGoalAnimRes,
   * which sits in styleable08.
   */
  public static int[] styleable06 = new int[] { 2130969726 };
  
  public static int[] styleable07 = new int[] { 2130968862, 2130968863, 2130968867 };
  
  public static int[] styleable08 = new int[] { 
      2130968951, 2130968963, 2130969004, 2130969005, 2130969216, 2130969217, 2130969218, 2130969219, 
      2130969247, 2130969286, 2130969404, 2130969600, 2130969601, 2130969725, 2130969739, 2130969765, 
      2130970045, 2130970093, 2130970101 };
  
  public static int[] styleable09 = new int[] { 2130968949, 2130969519, 2130969709, 2130969712, 2130969724, 2130970050 };
  
  public static int[] styleable10 = new int[] { 2130968996 };
  
  public static int[] styleable11 = new int[] { 2130969329 };
}
