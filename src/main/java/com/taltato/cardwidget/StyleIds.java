/*
 * Holds four named int values; styleId3 and styleId4 are consecutive, and styleId2 is two below
 * styleId3.
 */
package com.taltato.cardwidget;

public abstract class StyleIds {
  public static int styleId1 = 2131886803;
  
  public static int styleId2 = 2131887392;
  
  public static int styleId3 = 2131887394;
  
  public static int styleId4 = 2131887395;
}
