/*
 * Holds three named int values in mutable public static fields.
 */
package com.taltato.cardwidget;

public abstract class ColorIds {
  public static int colorId1 = 2131099754;
  
  public static int colorId2 = 2131099762;
  
  public static int colorId3 = 2131099766;
}
