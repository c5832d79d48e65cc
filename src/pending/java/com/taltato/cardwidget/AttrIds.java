package com.taltato.cardwidget;

/**
 * Attribute resource ids. The fields are static but not final, so they are not compile-time
 * constants: readers get the current value at run time, and they cannot serve as switch case
 * labels.
 */
public abstract class AttrIds {
  /**
   * Declaration order and the numbers in the names do not follow value order. For example,
   * attrId39 is one above attrId52, and attrId27 holds the smallest value. Look a value up by
   * name, never by position.
   */
  public static int attrId39 = 2130969005;
  
  public static int attrId02 = 2130969042;
  
  public static int attrId03 = 2130969043;
  
  public static int attrId04 = 2130969044;
  
  public static int attrId05 = 2130969045;
  
  public static int attrId06 = 2130969046;
  
  public static int attrId07 = 2130969057;
  
  public static int attrId08 = 2130969058;
  
  public static int attrId09 = 2130969059;
  
  public static int attrId10 = 2130969060;
  
  public static int attrId11 = 2130969061;
  
  public static int attrId12 = 2130969062;
  
  public static int attrId13 = 2130969063;
  
  public static int attrId14 = 2130969064;
  
  public static int attrId15 = 2130969216;
  
  public static int attrId16 = 2130969217;
  
  public static int attrId17 = 2130969218;
  
  public static int attrId18 = 2130969219;
  
  public static int attrId19 = 2130969223;
  
  public static int attrId20 = 2130969247;
  
  public static int attrId21 = 2130969280;
  
  public static int attrId22 = 2130969286;
  
  public static int attrId23 = 2130969329;
  
  public static int attrId24 = 2130969404;
  
  public static int attrId25 = 2130969455;
  
  public static int attrId26 = 2130969519;
  
  /**
   * Several values here reappear inside the Styleables arrays; for example, attrId27 is the first
   * entry of styleable02. Changing a field here does not update those arrays.
   */
  public static int attrId27 = 2130968660;
  
  public static int attrId53 = 2130969600;
  
  public static int attrId28 = 2130968661;
  
  public static int attrId54 = 2130969601;
  
  public static int attrId29 = 2130968662;
  
  public static int attrId55 = 2130969602;
  
  public static int attrId30 = 2130968663;
  
  public static int attrId56 = 2130969613;
  
  public static int attrId31 = 2130968664;
  
  public static int attrId57 = 2130969649;
  
  public static int attrId32 = 2130968665;
  
  public static int attrId58 = 2130969650;
  
  public static int attrId33 = 2130968666;
  
  public static int attrId59 = 2130969651;
  
  public static int attrId34 = 2130968672;
  
  public static int attrId60 = 2130969690;
  
  public static int attrId35 = 2130968673;
  
  public static int attrId61 = 2130969709;
  
  public static int attrId36 = 2130968674;
  
  public static int attrId62 = 2130969712;
  
  public static int attrId37 = 2130968675;
  
  public static int attrId63 = 2130969724;
  
  public static int attrId38 = 2130968676;
  
  public static int attrId64 = 2130969725;
  
  public static int attrId01 = 2130968680;
  
  public static int attrId65 = 2130969739;
  
  public static int attrId40 = 2130968682;
  
  public static int attrId66 = 2130969765;
  
  public static int attrId41 = 2130968728;
  
  public static int attrId67 = 2130970045;
  
  public static int attrId42 = 2130968812;
  
  public static int attrId68 = 2130970050;
  
  public static int attrId43 = 2130968862;
  
  public static int attrId69 = 2130970093;
  
  public static int attrId44 = 2130968863;
  
  public static int attrId70 = 2130970101;
  
  public static int attrId45 = 2130968867;
  
  public static int attrId46 = 2130968949;
  
  public static int attrId47 = 2130968951;
  
  public static int attrId48 = 2130968952;
  
  public static int attrId49 = 2130968962;
  
  public static int attrId50 = 2130968963;
  
  public static int attrId51 = 2130968996;
  
  public static int attrId52 = 2130969004;
}
