/*
 * Holds fixed integer arrays, one per custom view or preference, plus index constants that pick a
 * position within them. Each constant named Group_attr is a position in the array named Group.
 * Within a group the indices run from 0 in alphabetical order of the suffix. The fields are
 * public, static and not final, so any code can reassign them, and the private constructor keeps
 * the class from being instantiated.
 */
package com.taltato.hearthstone;

public final class R$styleable {
    /**
     * Single-entry group: 0 is the only valid position in ButtonPreference, and the same holds for
     * Pedometer2x1Widget and TipsPreference below.
     */
    public static int ButtonPreference_about_icon = 0;
    /**
     * The four padding groups, for edit text, list, multi-list and switch preferences, share one
     * layout: Bottom 0, End 1, Start 2, Top 3, which matches their four-entry arrays.
     */
    public static int EditTextPaddingPreference_etPaddingBottom = 0;
    public static int EditTextPaddingPreference_etPaddingEnd = 1;
    public static int EditTextPaddingPreference_etPaddingStart = 2;
    public static int EditTextPaddingPreference_etPaddingTop = 3;
    /**
     * LineNumberIndicator_pointRadius is 3, which selects the fourth of the five entries in
     * LineNumberIndicator.
     */
    public static int LineNumberIndicator_pointCount = 0;
    public static int LineNumberIndicator_pointDefaultColor = 1;
    public static int LineNumberIndicator_pointInterval = 2;
    public static int LineNumberIndicator_pointRadius = 3;
    public static int LineNumberIndicator_pointSelectColor = 4;
    public static int ListPaddingPreference_listPaddingBottom = 0;
    public static int ListPaddingPreference_listPaddingEnd = 1;
    public static int ListPaddingPreference_listPaddingStart = 2;
    public static int ListPaddingPreference_listPaddingTop = 3;
    public static int MultiListPaddingPreference_mListPaddingBottom = 0;
    public static int MultiListPaddingPreference_mListPaddingEnd = 1;
    public static int MultiListPaddingPreference_mListPaddingStart = 2;
    public static int MultiListPaddingPreference_mListPaddingTop = 3;
    public static int Pedometer2x1Widget_isAod = 0;
    /**
     * Indices 0 to 7 cover the eight entries of PedometerCalendarView, with pdWeeklyDesColor
     * reading the last one.
     */
    public static int PedometerCalendarView_pdCalendarContainerUiType = 0;
    public static int PedometerCalendarView_pdCurrentDayColor = 1;
    public static int PedometerCalendarView_pdCurrentDayShape = 2;
    public static int PedometerCalendarView_pdGoalNotReachedColor = 3;
    public static int PedometerCalendarView_pdGoalNotReachedShape = 4;
    public static int PedometerCalendarView_pdGoalReachedColor = 5;
    public static int PedometerCalendarView_pdGoalReachedShape = 6;
    public static int PedometerCalendarView_pdWeeklyDesColor = 7;
    /**
     * The largest group: indices 0 to 18 map onto the nineteen entries of
     * PluginPedometerContainer, so pluginWeeklyDesColor at 18 reads the final entry.
     */
    public static int PluginPedometerContainer_pluginCommonTextColor = 0;
    public static int PluginPedometerContainer_pluginContainerUiType = 1;
    public static int PluginPedometerContainer_pluginCurrentDayColor = 2;
    public static int PluginPedometerContainer_pluginCurrentDayShape = 3;
    public static int PluginPedometerContainer_pluginGoalNotReachedColor = 4;
    public static int PluginPedometerContainer_pluginGoalNotReachedShape = 5;
    public static int PluginPedometerContainer_pluginGoalReachedColor = 6;
    public static int PluginPedometerContainer_pluginGoalReachedShape = 7;
    public static int PluginPedometerContainer_pluginHuman = 8;
    public static int PluginPedometerContainer_pluginIsSupportAod = 9;
    public static int PluginPedometerContainer_pluginLeftCircleColor = 10;
    public static int PluginPedometerContainer_pluginNoDataDes = 11;
    public static int PluginPedometerContainer_pluginNoPermissionDes = 12;
    public static int PluginPedometerContainer_pluginReachGoalAnimRes = 13;
    public static int PluginPedometerContainer_pluginRightDotColor = 14;
    public static int PluginPedometerContainer_pluginSevenDayAverageDes = 15;
    public static int PluginPedometerContainer_pluginTotalTodayDes = 16;
    public static int PluginPedometerContainer_pluginWalkingAnimRes = 17;
    public static int PluginPedometerContainer_pluginWeeklyDesColor = 18;
    /**
     * SettingPreference_icon at 1 picks the second of SettingPreference's two entries.
     */
    public static int SettingPreference_checked = 0;
    public static int SettingPreference_icon = 1;
    /**
     * ShareProgressView indices 0 to 5 match its six-entry array.
     */
    public static int ShareProgressView_shareCommonTextColor = 0;
    public static int ShareProgressView_shareHumanIcon = 1;
    public static int ShareProgressView_shareLeftCircleColor = 2;
    public static int ShareProgressView_shareProgressContainerUiType = 3;
    public static int ShareProgressView_shareProgressIsSupportAod = 4;
    public static int ShareProgressView_shareRightDotColor = 5;
    /**
     * StickContainer indices run from 0 to 8 over nine entries; userAvatarWidth at 8 is the last
     * one.
     */
    public static int StickContainer_canDrag = 0;
    public static int StickContainer_corner = 1;
    public static int StickContainer_showUserAvatar = 2;
    public static int StickContainer_stickerHeight = 3;
    public static int StickContainer_stickerWidth = 4;
    public static int StickContainer_userAvatarHeight = 5;
    public static int StickContainer_userAvatarMarginBottom = 6;
    public static int StickContainer_userAvatarMarginEnd = 7;
    public static int StickContainer_userAvatarWidth = 8;
    public static int SwitchPaddingPreference_switchPaddingBottom = 0;
    public static int SwitchPaddingPreference_switchPaddingEnd = 1;
    public static int SwitchPaddingPreference_switchPaddingStart = 2;
    public static int SwitchPaddingPreference_switchPaddingTop = 3;
    /**
     * TextPreference_summarySize is 4, so it selects TextPreference[4], the fifth of eight
     * entries.
     */
    public static int TextPreference_layoutPaddingLeft = 0;
    public static int TextPreference_layoutPaddingTop = 1;
    public static int TextPreference_summaryColor = 2;
    public static int TextPreference_summaryFont = 3;
    public static int TextPreference_summarySize = 4;
    public static int TextPreference_textColor = 5;
    public static int TextPreference_titleFont = 6;
    public static int TextPreference_titleSize = 7;
    public static int TipsPreference_tips = 0;
    /**
     * The arrays follow. Each array is sized to its group's index count, and its entries are
     * listed in ascending order, so index order and value order agree.
     */
    public static int[] ButtonPreference = {2130968604};
    public static int[] EditTextPaddingPreference = {2130969122, 2130969123, 2130969124, 2130969125};
    public static int[] LineNumberIndicator = {2130969679, 2130969680, 2130969681, 2130969682, 2130969683};
    public static int[] ListPaddingPreference = {2130969419, 2130969420, 2130969421, 2130969422};
    public static int[] MultiListPaddingPreference = {2130969456, 2130969457, 2130969458, 2130969459};
    public static int[] Pedometer2x1Widget = {2130969280};
    public static int[] PedometerCalendarView = {2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644};
    /**
     * Nineteen consecutive values, one for each PluginPedometerContainer index.
     */
    public static int[] PluginPedometerContainer = {2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969678};
    public static int[] SettingPreference = {2130968818, 2130969248};
    public static int[] ShareProgressView = {2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783};
    /**
     * Unlike most groups, the StickContainer values are not consecutive, so an index cannot be
     * derived from a value by subtracting the first entry.
     */
    public static int[] StickContainer = {2130968781, 2130968984, 2130969799, 2130969852, 2130969853, 2130970079, 2130970080, 2130970081, 2130970082};
    public static int[] SwitchPaddingPreference = {2130969879, 2130969880, 2130969881, 2130969882};
    public static int[] TextPreference = {2130969333, 2130969334, 2130969872, 2130969873, 2130969876, 2130969965, 2130970022, 2130970030};
    public static int[] TipsPreference = {2130970017};

    private R$styleable() {
    }
}
