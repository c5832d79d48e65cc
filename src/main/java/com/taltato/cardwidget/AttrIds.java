/*
 * Holds named int values as public static fields of an abstract class with no methods, so callers
 * read them as AttrIds.name without an instance. The fields are not final, so Java does not inline
 * them into callers, and any code can reassign one at run time; later reads see the new value.
 * Each value here appears exactly once across the Styleables arrays, which lets a value be matched
 * to its slot there.
 */
package com.taltato.cardwidget;

public abstract class AttrIds {
  /**
   * Declaration order and the numbers in the names do not follow value order. For example,
   * currentDayShape is one above currentDayColor, and animBatteryEnter holds the smallest value.
   * Look a value up by name, never by position.
   */
  public static int currentDayShape = 2130969005;
  
  /**
   * attrId02 to attrId06 are five consecutive values, 2130969042 to 2130969046, and fill the last
   * five slots of styleable03 in the same order.
   */
  public static int attrId02 = 2130969042;
  
  public static int attrId03 = 2130969043;
  
  public static int attrId04 = 2130969044;
  
  public static int attrId05 = 2130969045;
  
  public static int attrId06 = 2130969046;
  
  /**
   * attrId07 to attrId14 run from 2130969057 to 2130969064 and are exactly styleable05, index 0 to
   * 7, in the same order.
   */
  public static int attrId07 = 2130969057;
  
  public static int attrId08 = 2130969058;
  
  public static int attrId09 = 2130969059;
  
  public static int attrId10 = 2130969060;
  
  public static int attrId11 = 2130969061;
  
  public static int attrId12 = 2130969062;
  
  public static int attrId13 = 2130969063;
  
  public static int attrId14 = 2130969064;
  
  public static int goalNotReachedColor = 2130969216;
  
  public static int goalNotReachedShape = 2130969217;
  
  public static int goalReachedColor = 2130969218;
  
  public static int goalReachedShape = 2130969219;
  
  public static int guideNotifAuth = 2130969223;
  
  public static int human = 2130969247;
  
  public static int isAod = 2130969280;
  
  public static int isSupportAod = 2130969286;
  
  public static int layoutCornerRadius = 2130969329;
  
  public static int leftCircleColor = 2130969404;
  
  public static int lowBatteryLevelColor = 2130969455;
  
  public static int attrId26 = 2130969519;
  
  /**
   * Several values here reappear inside the Styleables arrays; for example, animBatteryEnter is the
   * first entry of styleable02. Changing a field here does not update those arrays.
   */
  public static int animBatteryEnter = 2130968660;
  
  public static int noDataDes = 2130969600;
  
  public static int animBatteryExit = 2130968661;
  
  public static int noPermissionDes = 2130969601;
  
  public static int animChargingEnter = 2130968662;
  
  public static int normalLevelColor = 2130969602;
  
  public static int animChargingExit = 2130968663;
  
  public static int openMusicTip = 2130969613;
  
  public static int animDeviceEnter = 2130968664;
  
  public static int permissionBgDrawable = 2130969649;
  
  public static int animDeviceExit = 2130968665;
  
  public static int permissionStr = 2130969650;
  
  public static int attrId33 = 2130968666;
  
  public static int permissionTvColor = 2130969651;
  
  public static int aodPermissionDrawable = 2130968672;
  
  public static int powerSaveDrawable = 2130969690;
  
  /**
   * attrId35 to attrId38 (2130968673 to 2130968676) make up the whole of styleable01, while
   * attrId61 to attrId63, declared between them, belong to styleable09.
   */
  public static int attrId35 = 2130968673;
  
  public static int attrId61 = 2130969709;
  
  public static int attrId36 = 2130968674;
  
  public static int attrId62 = 2130969712;
  
  public static int attrId37 = 2130968675;
  
  public static int attrId63 = 2130969724;
  
  public static int attrId38 = 2130968676;
  
  public static int reachGoalAnimRes = 2130969725;
  
  public static int attrId01 = 2130968680;
  
  public static int rightDotColor = 2130969739;
  
  public static int attrId40 = 2130968682;
  
  public static int sevenDayAverageDes = 2130969765;
  
  public static int batteryLevelTvColor = 2130968728;
  
  public static int totalTodayDes = 2130970045;
  
  public static int chargingDrawable = 2130968812;
  
  public static int attrId68 = 2130970050;
  
  public static int attrId43 = 2130968862;
  
  public static int walkingAnimRes = 2130970093;
  
  public static int attrId44 = 2130968863;
  
  public static int weeklyDesColor = 2130970101;
  
  public static int attrId45 = 2130968867;
  
  public static int attrId46 = 2130968949;
  
  public static int commonTextColor = 2130968951;
  
  public static int attrId48 = 2130968952;
  
  public static int containerCornerRadius = 2130968962;
  
  public static int containerUiType = 2130968963;
  
  /**
   * cornersRadius is the only entry of styleable10, just as layoutCornerRadius is the only entry
   * of styleable11.
   */
  public static int cornersRadius = 2130968996;
  
  /**
   * In styleable08, which is ascending, currentDayColor is at index 2 and currentDayShape at index
   * 3, because no other value there falls between them.
   */
  public static int currentDayColor = 2130969004;
}
