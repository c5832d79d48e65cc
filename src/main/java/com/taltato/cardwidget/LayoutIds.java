/*
 * Holds eleven named int values in mutable public static fields; layoutId01 to layoutId03 form a
 * short run (2131558446, 2131558447, 2131558449) before the values jump ahead.
 */
package com.taltato.cardwidget;

public abstract class LayoutIds {
  public static int layoutId01 = 2131558446;
  
  public static int layoutId02 = 2131558447;
  
  public static int layoutId03 = 2131558449;
  
  public static int layoutId04 = 2131558515;
  
  public static int layoutId05 = 2131558593;
  
  public static int layoutId06 = 2131558594;
  
  public static int layoutId07 = 2131558595;
  
  public static int layoutId08 = 2131558645;
  
  public static int layoutId09 = 2131558646;
  
  public static int layoutId10 = 2131558647;
  
  public static int layoutId11 = 2131558649;
}
