/*
 * Holds integer identifiers for style and theme resources, passed wherever Android expects a style
 * or theme ID, such as setTheme, a ContextThemeWrapper, or the defStyleRes argument of a view
 * constructor. The fields are static but not final, so callers read each value at run time instead
 * of having it inlined as a compile-time constant.
 */
package com.taltato.hearthstone;

public final class R$style {
    /**
     * A style ID resolves to a set of attribute values, and a view or dialog given it takes those
     * values unless its layout sets the same attributes directly.
     */
    public static int AppPreferenceThemeOverlay = 2131951627;
    public static int AppSwitchPreference = 2131951628;
    public static int ConfigActivity = 2131951911;
    public static int CountdownDatePicker = 2131951912;
    public static int CountdownSettingDesc = 2131951913;
    public static int CountdownSettingTitle = 2131951914;
    public static int CountdownSettingTitleWithMultiLine = 2131951915;
    public static int CustomDatePickerCancelButton = 2131951916;
    public static int CustomDatePickerConfirmButton = 2131951917;
    public static int CustomDatePickerCurrentDate = 2131951918;
    public static int CustomDatePickerHeaderDivider = 2131951919;
    public static int CustomDatePickerHeaderLayout = 2131951920;
    public static int CustomDatePickerSelectedDate = 2131951921;
    public static int CustomDatePickerToggleButton = 2131951922;
    public static int DatePickerHeaderTextAppearance = 2131951923;
    public static int DatePickerTitleTextAppearance = 2131951924;
    public static int EDMAlertDialog = 2131951925;
    public static int EDMDatePicker = 2131951926;
    public static int EDMNoCornerAlertDialog = 2131951927;
    /**
     * Underscores in these field names can stand for dots in the style's resource name, because
     * dotted resource names appear in Java with underscores.
     */
    public static int HomeSettings_CollapsedToolbarTitle = 2131951928;
    public static int HomeSettings_CollapsingToolbar = 2131951929;
    public static int HomeSettings_ExpandedToolbarTitle = 2131951930;
    public static int LightDialogTheme = 2131951935;
    public static int MyBottomSheetStyle = 2131951957;
    public static int NegativeButtonStyle = 2131951962;
    public static int PositiveButtonStyle = 2131951981;
    public static int PreferenceSubTitleStyle = 2131952009;
    public static int PreferenceTitleStyle = 2131952014;
    public static int QuickLookBigTextStyle = 2131952015;
    public static int QuickLookCardTextStyle = 2131952016;
    public static int QuickLookSettings_SwitchStyle = 2131952017;
    public static int QuickLookShadowTextStyle = 2131952018;
    public static int QuickLookSmallTextStyle = 2131952019;
    public static int RadioButtonStyle = 2131952020;
    public static int ScreenTimeSelectTimeDialogStyle = 2131952038;
    public static int ShapeAppearance_App_MediumComponent = 2131952039;
    public static int BrareFenButtonStyle = 2131952102;
    public static int BrareFenDynamicButtonStyle = 2131952103;
    public static int BrareFenReactButtonStyle = 2131952104;
    public static int SwitchCompat_SettingsLib = 2131952105;
    /**
     * A theme ID affects an activity only when applied before its views are inflated, for example
     * by calling setTheme ahead of setContentView.
     */
    public static int Theme_BaseActivity = 2131952254;
    public static int Theme_CompassSettingsActivity = 2131952255;
    public static int Theme_CountdownSettingActivity = 2131952256;
    public static int Theme_CustomAppearAnim = 2131952257;
    public static int Theme_CustomAppearBottomAnim = 2131952258;
    public static int Theme_NoWiredStrapInNavigationBar = 2131952344;
    public static int Theme_NothingCardLab_AppBarOverlay = 2131952345;
    public static int Theme_NothingCardLab_PopupOverlay = 2131952346;
    public static int Theme_NothingShareCard_Dialog = 2131952347;
    public static int Theme_NothingShareCard_TransparentDialog = 2131952348;
    public static int Theme_NothingShareCard_TransparentDialog_Settings = 2131952349;
    public static int Theme_PedometerSettingsActivity = 2131952350;
    public static int Theme_PhotoSelectActivity = 2131952351;
    public static int Theme_PhotoSettingActivity = 2131952352;
    public static int Theme_PhotoShowActivity = 2131952353;
    public static int Theme_QuickSettingsActivity = 2131952354;
    public static int Theme_ScreenTimeSettingsActivity = 2131952355;
    public static int Theme_Transparent = 2131952356;
    /**
     * A dialog style ID can be passed as the theme argument of a Dialog or AlertDialog.Builder
     * constructor, which wraps the context so the dialog's views resolve attributes from it.
     */
    public static int TimePickerDialogStyle = 2131952471;
    public static int WeatherSettings_SwitchStyle = 2131952472;
    public static int WidgetConfig_CategoryStyle = 2131952858;
    public static int WidgetConfig_DialogPreferenceStyle = 2131952859;
    public static int WidgetConfig_PreferenceCategoryStyle = 2131952860;
    public static int WidgetConfig_PreferenceTheme = 2131952861;
    public static int WidgetConfig_SwitchPreferenceStyle = 2131952862;
    public static int WidgetConfigDialogButtonStyle = 2131952863;
    /**
     * An ID value belongs to the resource table of the build it came from, and a copy saved to
     * disk may point elsewhere after the app is rebuilt.
     */
    public static int Widget_NothingCardService_CheckboxStyle = 2131952856;

    /**
     * The private constructor blocks instances, leaving the class as a holder of static fields
     * only.
     */
    private R$style() {
    }
}
