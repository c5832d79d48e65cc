/*
 * Holds seven named int values in public static, non-final fields; drawableId4 to drawableId7 are
 * consecutive, from 2131231380 to 2131231383.
 */
package com.taltato.cardwidget;

public abstract class DrawableIds {
  public static int drawableId1 = 2131230840;
  
  public static int drawableId2 = 2131230965;
  
  public static int drawableId3 = 2131231378;
  
  public static int drawableId4 = 2131231380;
  
  public static int drawableId5 = 2131231381;
  
  public static int drawableId6 = 2131231382;
  
  public static int drawableId7 = 2131231383;
}
