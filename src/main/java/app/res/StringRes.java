/*
 * Holds fifteen integer string-resource IDs in public static fields. None of them is final, so any
 * code may reassign them at runtime, and readers then see whatever value was last stored.
 */
package app.res;

public abstract class StringRes {
   public static int  textRes1 = 2131886841;
   public static int  textRes2 = 2131886842;
   public static int  textRes3 = 2131886843;
   public static int  textRes4 = 2131886844;
   public static int  textRes5 = 2131886845;
   public static int  textRes6 = 2131886846;
   public static int  textRes7 = 2131886847;
   public static int  textRes8 = 2131886848;
   public static int  textRes9 = 2131886850;
   public static int  textRes10 = 2131886851;
   public static int  textRes11 = 2131886852;
   public static int  textRes12 = 2131886853;
   public static int  textRes13 = 2131886854;
   public static int  textRes14 = 2131886855;
   public static int  textRes15 = 2131886856;
}
