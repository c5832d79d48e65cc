/*
 * Holds four consecutive int values, 2131820552 to 2131820555, in mutable static fields.
 */
package com.taltato.cardwidget;

public abstract class StringIds {
  public static int stringId1 = 2131820552;
  
  public static int stringId2 = 2131820553;
  
  public static int stringId3 = 2131820554;
  
  public static int stringId4 = 2131820555;
}
