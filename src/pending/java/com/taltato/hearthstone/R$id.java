/*
 * Maps each view id name used in the app's layouts to the int that Android view lookups use, so
 * code can find a view by name without writing its number. The class is a flat list of public
 * static int fields plus a private constructor, so nothing shares state beyond these fields and no
 * call order is needed. Every value shares the top sixteen bits 0x7f0a, and the low sixteen bits
 * rise strictly in the same order as the field names are sorted. The numbers have gaps between
 * them, so an id can only be read from its own field, never worked out from a neighbour.
 */
package com.taltato.hearthstone;

/**
 * Holds the view id constants for the com.taltato.hearthstone package. Each field's name matches a
 * view id name used in the layouts, and its value is the int that View.findViewById and View.getId
 * use. The fields are static and not final, so they are not compile-time constants. Java does not
 * inline them at the call site: every use reads the field at run time, and a field cannot appear
 * as a case label in a switch. Compare ids with if/else chains instead.
 */
public final class R$id {
  /**
   * With the high byte 0x7f below 0x80, the int is positive: 0x7f0a003b is 2131361851 in decimal,
   * the form that logs and debuggers print. Every field here shares the 0x7f0a prefix, so every id
   * is positive and none can equal View.NO_ID, which is -1.
   */
  public static int action_bar = 0x7f0a003b;

  /**
   * Neighbouring names are not neighbouring numbers: action_bar is 0x7f0a003b and analog_clock is
   * 0x7f0a005c, 0x21 or 33 apart. The next two fields follow one step at a time, so offsets that
   * work in one place fail in another.
   */
  public static int analog_clock = 0x7f0a005c;

  /**
   * analog_clock_style_bold is analog_clock plus one and analog_clock_style_scale is plus two.
   * That only holds because the names sort next to each other, so read each field rather than
   * adding to analog_clock.
   */
  public static int analog_clock_style_bold = 0x7f0a005d;

  public static int analog_clock_style_scale = 0x7f0a005e;

  public static int anim_root_view = 0x7f0a0060;

  public static int aod = 0x7f0a0065;

  public static int app_bar = 0x7f0a0066;

  public static int author = 0x7f0a006c;

  /**
   * The three avatar skeleton ids run 0x7f0a0073, 0x74, 0x75. Each layout view that uses one of
   * these names resolves to a different int, so code that looks up all three gets three separate
   * views.
   */
  public static int avatar_skeleton1 = 0x7f0a0073;

  public static int avatar_skeleton2 = 0x7f0a0074;

  public static int avatar_skeleton3 = 0x7f0a0075;

  public static int battery_view = 0x7f0a007a;

  public static int bg_chatgpt = 0x7f0a0082;

  public static int bottomDsp = 0x7f0a0086;

  public static int bt_camera = 0x7f0a008c;

  public static int bt_photo = 0x7f0a008d;

  public static int bt_react = 0x7f0a008e;

  public static int bt_share = 0x7f0a008f;

  /**
   * btn1, btn2, btn3 and btn_retry take 0x90 to 0x93 in that order, because a digit sorts before
   * an underscore in character codes. btn_retry is not a fourth numbered button, even though btn3
   * plus one equals it.
   */
  public static int btn1 = 0x7f0a0090;

  public static int btn2 = 0x7f0a0091;

  public static int btn3 = 0x7f0a0092;

  public static int btn_retry = 0x7f0a0093;

  public static int buttonWidget = 0x7f0a0096;

  public static int calendar_sticker = 0x7f0a0098;

  public static int category_item = 0x7f0a009d;

  public static int cb_item = 0x7f0a009e;

  public static int chatgpt_container = 0x7f0a00a7;

  public static int chatgpt_page_indicator = 0x7f0a00a8;

  public static int chatgpt_type_image = 0x7f0a00a9;

  public static int chatgpt_type_text = 0x7f0a00aa;

  public static int chatgpt_type_voice = 0x7f0a00ab;

  public static int chatgpt_viewpager = 0x7f0a00ac;

  public static int checkStatus = 0x7f0a00ad;

  public static int circle = 0x7f0a00b1;

  public static int city_list = 0x7f0a00b3;

  public static int cl_chatGpt = 0x7f0a00b4;

  public static int cl_history_dialog = 0x7f0a00b5;

  /**
   * cl_root sorts before cl_root1, cl_root2 and cl_root3, so the four values are 0xb6 to 0xb9. If
   * a layout has a view named only cl_root, a lookup with cl_root1 on it finds nothing and
   * findViewById returns null.
   */
  public static int cl_root = 0x7f0a00b6;

  public static int cl_root1 = 0x7f0a00b7;

  public static int cl_root2 = 0x7f0a00b8;

  public static int cl_root3 = 0x7f0a00b9;

  public static int clear_steps = 0x7f0a00ba;

  public static int clock_center_dot = 0x7f0a00be;

  public static int clock_hh = 0x7f0a00bf;

  public static int clock_mm = 0x7f0a00c0;

  public static int close = 0x7f0a00c2;

  public static int collapsing_toolbar = 0x7f0a00c5;

  public static int community_container = 0x7f0a00c6;

  public static int community_indicator = 0x7f0a00c7;

  public static int community_viewpager = 0x7f0a00c8;

  public static int compass_container = 0x7f0a00c9;

  public static int compass_page_indicator = 0x7f0a00ca;

  public static int compass_viewpager = 0x7f0a00cb;

  public static int container = 0x7f0a00cf;

  public static int container_chatgpt = 0x7f0a00d0;

  public static int container_news_2x2 = 0x7f0a00d1;

  public static int content_clock = 0x7f0a00d4;

  public static int content_container = 0x7f0a00d5;

  public static int content_desc_pre = 0x7f0a00d6;

  public static int content_frame = 0x7f0a00d7;

  public static int content_parent = 0x7f0a00d8;

  public static int count_content_layout = 0x7f0a00dd;

  public static int countdown_container = 0x7f0a00de;

  public static int countdown_first_page_container = 0x7f0a00df;

  /**
   * Names sort as text, not by meaning: countdown_frame_fifth is 0x7f0a00e0 and
   * countdown_frame_first is 0x7f0a00e1. Code that treats first as the base and adds an index
   * would get the wrong frame. Fetch each frame through its own field, as in an array built from
   * the six names in the wanted order.
   */
  public static int countdown_frame_fifth = 0x7f0a00e0;

  /**
   * countdown_frame_first sits between fifth (0xe0) and fourth (0xe2), and the six frame ids cover
   * 0xe0 to 0xe5 with no gap, yet their order is fifth, first, fourth, second, sixth, third.
   */
  public static int countdown_frame_first = 0x7f0a00e1;

  public static int countdown_frame_fourth = 0x7f0a00e2;

  public static int countdown_frame_second = 0x7f0a00e3;

  public static int countdown_frame_sixth = 0x7f0a00e4;

  public static int countdown_frame_third = 0x7f0a00e5;

  public static int countdown_page_indicator = 0x7f0a00e6;

  public static int countdown_second_page_container = 0x7f0a00e7;

  public static int countdown_shape_desc = 0x7f0a00e8;

  public static int countdown_shape_fifth = 0x7f0a00e9;

  /**
   * The shape ids hold the same text ordering, with extra names mixed in: countdown_shape_preview
   * (0xec) falls between fourth (0xeb) and second (0xed). A loop from first to sixth by offset
   * would hit preview and the title and miss fifth.
   */
  public static int countdown_shape_first = 0x7f0a00ea;

  public static int countdown_shape_fourth = 0x7f0a00eb;

  public static int countdown_shape_preview = 0x7f0a00ec;

  public static int countdown_shape_second = 0x7f0a00ed;

  public static int countdown_shape_sixth = 0x7f0a00ee;

  public static int countdown_shape_third = 0x7f0a00ef;

  public static int countdown_shape_title = 0x7f0a00f0;

  public static int countdown_viewpager = 0x7f0a00f1;

  public static int daily_count_view = 0x7f0a00f8;

  public static int date = 0x7f0a00fb;

  public static int dateView = 0x7f0a00fc;

  public static int daytime_slot = 0x7f0a00fe;

  public static int daytime_slot_layout = 0x7f0a00ff;

  public static int debug_layout = 0x7f0a0100;

  public static int default_root_rl = 0x7f0a0105;

  public static int desc_skeleton1 = 0x7f0a0109;

  public static int desc_skeleton2 = 0x7f0a010a;

  public static int desc_skeleton3 = 0x7f0a010b;

  public static int digital_clock_center_dot = 0x7f0a0115;

  public static int digital_clock_hh = 0x7f0a0116;

  public static int digital_clock_mm = 0x7f0a0117;

  public static int digital_sticker = 0x7f0a0118;

  public static int directions_run = 0x7f0a011b;

  public static int dot = 0x7f0a0121;

  public static int download = 0x7f0a0122;

  public static int empty_view = 0x7f0a0135;

  public static int error_tv = 0x7f0a013b;

  public static int et = 0x7f0a013d;

  public static int extension = 0x7f0a0141;

  /**
   * fl_Skeletion keeps an upper-case S, and its value 0x7f0a014e comes before fl_container because
   * 'S' has a lower character code than 'c'. A lookup must use this exact spelling; a lower-case
   * or corrected name refers to no field here and will not compile.
   */
  public static int fl = 0x7f0a014d;

  public static int fl_Skeletion = 0x7f0a014e;

  public static int fl_container = 0x7f0a014f;

  public static int fl_date_item_detail = 0x7f0a0150;

  public static int fl_duration_container = 0x7f0a0151;

  public static int fl_empty = 0x7f0a0152;

  public static int fl_empty_layout = 0x7f0a0153;

  public static int fl_image = 0x7f0a0154;

  public static int fl_invalidate = 0x7f0a0155;

  public static int fl_lav_container = 0x7f0a0156;

  public static int fl_no_net_layout = 0x7f0a0157;

  public static int fl_preview = 0x7f0a0158;

  public static int fl_preview_container = 0x7f0a0159;

  public static int fl_root = 0x7f0a015a;

  public static int fl_shape = 0x7f0a015b;

  public static int fl_shape_container = 0x7f0a015c;

  public static int fl_stick_container = 0x7f0a015d;

  public static int fl_sticker_container = 0x7f0a015e;

  public static int fl_user_container = 0x7f0a015f;

  public static int fl_vp = 0x7f0a0160;

  public static int fragment_container_view = 0x7f0a0164;

  public static int gap = 0x7f0a0169;

  public static int gapLeftLine = 0x7f0a016a;

  public static int gapRightLine = 0x7f0a016b;

  public static int grid_column_container = 0x7f0a0173;

  public static int human_view = 0x7f0a0181;

  public static int icon = 0x7f0a0182;

  public static int icon_ql_weather = 0x7f0a0186;

  public static int image = 0x7f0a018a;

  public static int image_container = 0x7f0a018b;

  public static int image_countdown_frame = 0x7f0a018c;

  public static int image_countdown_shape = 0x7f0a018d;

  public static int interaction_cl = 0x7f0a0192;

  public static int item_skeleton_group = 0x7f0a0196;

  /**
   * iv is 0x7f0a0198 and iv1 through iv9 follow at 0x199 to 0x1a1. Here iv1 equals iv plus one
   * only because nothing sorts between them, not because of a rule that the class keeps.
   */
  public static int iv = 0x7f0a0198;

  public static int iv1 = 0x7f0a0199;

  public static int iv2 = 0x7f0a019a;

  public static int iv3 = 0x7f0a019b;

  public static int iv4 = 0x7f0a019c;

  public static int iv5 = 0x7f0a019d;

  public static int iv6 = 0x7f0a019e;

  public static int iv7 = 0x7f0a019f;

  public static int iv8 = 0x7f0a01a0;

  public static int iv9 = 0x7f0a01a1;

  /**
   * iv_1 is 0x7f0a01a2, exactly one above iv9, so the two numbered series touch. An off-by-one in
   * a loop over iv1 to iv9 would quietly reach iv_1 rather than fail.
   */
  public static int iv_1 = 0x7f0a01a2;

  public static int iv_2 = 0x7f0a01a3;

  public static int iv_3 = 0x7f0a01a4;

  public static int iv_4 = 0x7f0a01a5;

  public static int iv_action_bar_widget_setting = 0x7f0a01a6;

  public static int iv_add_photo = 0x7f0a01a7;

  public static int iv_altitude = 0x7f0a01a8;

  public static int iv_aod = 0x7f0a01a9;

  /**
   * iv_bg is 0x7f0a01b0 while iv_aod before it is 0x1a9, a gap of seven. Ids between them belong
   * to no field in this class, so a computed id in that range matches no name listed here.
   */
  public static int iv_bg = 0x7f0a01b0;

  public static int iv_camera = 0x7f0a01b1;

  public static int iv_chatgpt = 0x7f0a01b2;

  public static int iv_check_ok_icon = 0x7f0a01b3;

  public static int iv_countdown_setting_recurring = 0x7f0a01b4;

  public static int iv_countdown_setting_reminder = 0x7f0a01b5;

  public static int iv_date_point = 0x7f0a01b6;

  public static int iv_delete = 0x7f0a01b7;

  /**
   * iv_disallow_touch_area is 0x1b9 and iv_delete is 0x1b7, so 0x1b8 sits unused between them.
   * This is another case where stepping from one field to the next by one misses the value.
   */
  public static int iv_disallow_touch_area = 0x7f0a01b9;

  public static int iv_expression = 0x7f0a01ba;

  public static int iv_fu_zhu_length = 0x7f0a01bb;

  public static int iv_fu_zhu_view = 0x7f0a01bc;

  public static int iv_image = 0x7f0a01bd;

  public static int iv_item_drag = 0x7f0a01be;

  public static int iv_item_scrollable = 0x7f0a01bf;

  public static int iv_latitude = 0x7f0a01c0;

  public static int iv_longitude = 0x7f0a01c1;

  public static int iv_news_footnote_info = 0x7f0a01c2;

  public static int iv_news_unread_dot = 0x7f0a01c3;

  public static int iv_photo = 0x7f0a01c4;

  public static int iv_podcast_controller = 0x7f0a01c5;

  public static int iv_podcast_controller_touch_area = 0x7f0a01c6;

  public static int iv_react = 0x7f0a01c7;

  public static int iv_recurring_event_name_icon = 0x7f0a01c8;

  public static int iv_shadow = 0x7f0a01c9;

  public static int iv_share = 0x7f0a01ca;

  public static int iv_share_dialog_close = 0x7f0a01cb;

  public static int iv_share_dialog_setting = 0x7f0a01cc;

  public static int iv_stick = 0x7f0a01cd;

  public static int iv_user = 0x7f0a01ce;

  public static int iv_user_avatar = 0x7f0a01cf;

  public static int iv_warning = 0x7f0a01d0;

  public static int lineIndicator = 0x7f0a01dd;

  public static int ll = 0x7f0a01e2;

  public static int ll_bubble = 0x7f0a01e3;

  public static int ll_camera = 0x7f0a01e4;

  public static int ll_compass_disable = 0x7f0a01e5;

  public static int ll_duration_container = 0x7f0a01e6;

  public static int ll_event_info = 0x7f0a01e7;

  public static int ll_location_info = 0x7f0a01e8;

  public static int ll_no_location = 0x7f0a01e9;

  public static int ll_photo = 0x7f0a01ea;

  public static int ll_ql_card_calendar = 0x7f0a01eb;

  public static int ll_ql_card_date = 0x7f0a01ec;

  public static int ll_ql_card_weather_date = 0x7f0a01ed;

  public static int ll_ql_trans_calendar = 0x7f0a01ee;

  public static int ll_ql_weather = 0x7f0a01ef;

  public static int ll_ql_weather_icon_temp = 0x7f0a01f0;

  public static int ll_react = 0x7f0a01f1;

  public static int ll_seven_day_average_steps = 0x7f0a01f2;

  public static int ll_share = 0x7f0a01f3;

  public static int ll_small_compass_disable = 0x7f0a01f4;

  public static int ll_title = 0x7f0a01f5;

  public static int ll_today_steps = 0x7f0a01f6;

  public static int location = 0x7f0a01f8;

  public static int location1 = 0x7f0a01f9;

  public static int location2 = 0x7f0a01fa;

  public static int location_timeslot = 0x7f0a01fb;

  public static int lottie_view = 0x7f0a01fd;

  public static int lv_news = 0x7f0a01ff;

  /**
   * media_player_container jumps to 0x7f0a021f from lv_news at 0x1ff, a gap of 0x20 or 32. The
   * gaps in the values mean the count of fields cannot be worked out from the smallest and largest
   * id.
   */
  public static int media_player_container = 0x7f0a021f;

  public static int n_dot_human = 0x7f0a0250;

  public static int name_skeleton1 = 0x7f0a0251;

  public static int name_skeleton2 = 0x7f0a0252;

  public static int name_skeleton3 = 0x7f0a0253;

  public static int ndot = 0x7f0a025b;

  public static int network_error_icon = 0x7f0a025c;

  public static int network_error_tips = 0x7f0a025d;

  public static int no_permission_txt = 0x7f0a0264;

  public static int normal = 0x7f0a0266;

  public static int old_iv = 0x7f0a026c;

  public static int old_shape_view = 0x7f0a026d;

  public static int openBtn = 0x7f0a0273;

  public static int open_setting = 0x7f0a0282;

  public static int overachieve_percent_tv = 0x7f0a0287;

  public static int page1 = 0x7f0a028a;

  public static int page2 = 0x7f0a028b;

  public static int pb = 0x7f0a0294;

  public static int pedometer_anim_iv = 0x7f0a0295;

  public static int pedometer_calendar = 0x7f0a0296;

  public static int pedometer_container = 0x7f0a0297;

  public static int pedometer_page_indicator = 0x7f0a0298;

  public static int pedometer_root_view = 0x7f0a0299;

  public static int pedometer_viewpager = 0x7f0a029a;

  public static int photos_picker_fragment = 0x7f0a02a0;

  public static int photos_settings_fragment = 0x7f0a02a1;

  public static int ppv = 0x7f0a02a8;

  public static int progress = 0x7f0a02ad;

  public static int progressBar = 0x7f0a02ae;

  public static int progress_view = 0x7f0a02b1;

  public static int pt_container = 0x7f0a02b2;

  public static int rb_daily = 0x7f0a02b6;

  public static int rb_hourly = 0x7f0a02b7;

  public static int rb_on_unlock = 0x7f0a02b8;

  public static int rectangle = 0x7f0a02bb;

  public static int recycler_countdown_shapes = 0x7f0a02bd;

  public static int remind_anim_iv = 0x7f0a02bf;

  /**
   * The two compass ids differ only by the _1x1 suffix and sit one apart, at 0x2c0 and 0x2c1.
   * Because each view lookup compares the int exactly, a view built with one name is not found
   * with the other.
   */
  public static int remote_view_compass = 0x7f0a02c0;

  public static int remote_view_compass_1x1 = 0x7f0a02c1;

  public static int remote_view_pedometer = 0x7f0a02c2;

  public static int replace_tv = 0x7f0a02c3;

  public static int rg_group = 0x7f0a02c8;

  public static int ring = 0x7f0a02cd;

  public static int rl_countdown_setting_date = 0x7f0a02ce;

  public static int rl_countdown_setting_display_date = 0x7f0a02cf;

  public static int rl_countdown_setting_event_name = 0x7f0a02d0;

  public static int rl_countdown_setting_formats = 0x7f0a02d1;

  public static int rl_countdown_setting_recurring = 0x7f0a02d2;

  public static int rl_countdown_setting_reminder = 0x7f0a02d3;

  public static int rl_countdown_setting_shape = 0x7f0a02d4;

  public static int root_ll = 0x7f0a02d5;

  public static int rtv = 0x7f0a02d9;

  public static int rv = 0x7f0a02da;

  public static int rv_news_category = 0x7f0a02dc;

  public static int rv_scrollable = 0x7f0a02dd;

  public static int rv_share_history = 0x7f0a02de;

  public static int screen_time_container = 0x7f0a02e4;

  public static int screen_time_page_indicator = 0x7f0a02e5;

  public static int search_close = 0x7f0a02ef;

  public static int search_edit = 0x7f0a02f1;

  public static int second_page = 0x7f0a02f9;

  public static int setting_title = 0x7f0a02ff;

  public static int settings = 0x7f0a0300;

  public static int seven_day_average_des_txt = 0x7f0a0301;

  public static int seven_day_average_reach_percent_txt = 0x7f0a0302;

  public static int seven_day_average_value_txt = 0x7f0a0303;

  public static int shape_view = 0x7f0a0304;

  public static int share_calendar = 0x7f0a0305;

  public static int share_human_view = 0x7f0a0306;

  public static int share_interaction_button = 0x7f0a0307;

  public static int share_interaction_button1 = 0x7f0a0308;

  public static int share_interaction_button2 = 0x7f0a0309;

  public static int share_no_permission = 0x7f0a030a;

  public static int share_title_layout = 0x7f0a030b;

  public static int share_today_percent = 0x7f0a030c;

  public static int share_walking_bg_view = 0x7f0a030d;

  public static int share_walking_view = 0x7f0a030e;

  public static int share_widget_perform_complete_anim = 0x7f0a030f;

  public static int skeleton_root = 0x7f0a0317;

  public static int stick_container = 0x7f0a0336;

  public static int stick_container_top = 0x7f0a0337;

  public static int sticker_view = 0x7f0a0338;

  public static int subTitle = 0x7f0a033b;

  public static int summary = 0x7f0a033e;

  public static int switchWidget = 0x7f0a0340;

  public static int switch_countdown_setting_display_date = 0x7f0a0341;

  public static int switch_countdown_setting_reminder = 0x7f0a0342;

  /**
   * test_add_steps (0x351) and test_add_steps_999 (0x352) are separate ids, so each can be matched
   * on its own in an if/else chain. Their values fall between switch_countdown_setting_reminder
   * and text.
   */
  public static int test_add_steps = 0x7f0a0351;

  public static int test_add_steps_999 = 0x7f0a0352;

  public static int test_modify_push_interval = 0x7f0a0353;

  public static int test_reset_complete_animation = 0x7f0a0354;

  public static int text = 0x7f0a0355;

  public static int time_skeleton = 0x7f0a0368;

  public static int timeslot1 = 0x7f0a0369;

  public static int timeslot2 = 0x7f0a036a;

  public static int tips_dsp = 0x7f0a036b;

  public static int tips_icon = 0x7f0a036c;

  public static int title = 0x7f0a036d;

  public static int toast_text = 0x7f0a0370;

  public static int today_steps_des_txt = 0x7f0a0371;

  public static int today_steps_reach_percent_txt = 0x7f0a0372;

  public static int today_steps_value_txt = 0x7f0a0373;

  public static int track_activities_summery = 0x7f0a0379;

  public static int track_activities_title = 0x7f0a037a;

  /**
   * triangle_flip_page is 0x7f0a0386 after track_activities_title at 0x37a, a gap of twelve. Then
   * the tv_ run begins at 0x387, the longest stretch of ids with a shared prefix in the class.
   */
  public static int triangle_flip_page = 0x7f0a0386;

  public static int tv_action_bar_widget_setting = 0x7f0a0387;

  public static int tv_altitude = 0x7f0a0388;

  /**
   * tv_camera is 0x38b, three above tv_altitude at 0x388, so 0x389 and 0x38a match no field here.
   * From tv_camera to tv_user_name at 0x3d2 the values then rise one at a time with no further
   * gap.
   */
  public static int tv_camera = 0x7f0a038b;

  public static int tv_chatgpt = 0x7f0a038c;

  public static int tv_count = 0x7f0a038d;

  public static int tv_countdown_min = 0x7f0a038e;

  public static int tv_countdown_setting_date_desc = 0x7f0a038f;

  public static int tv_countdown_setting_date_title = 0x7f0a0390;

  public static int tv_countdown_setting_event_name_desc = 0x7f0a0391;

  public static int tv_countdown_setting_event_name_title = 0x7f0a0392;

  public static int tv_countdown_setting_formats_desc = 0x7f0a0393;

  public static int tv_countdown_setting_formats_title = 0x7f0a0394;

  public static int tv_countdown_setting_general = 0x7f0a0395;

  public static int tv_countdown_setting_others = 0x7f0a0396;

  public static int tv_countdown_setting_recurring_desc = 0x7f0a0397;

  public static int tv_countdown_setting_recurring_title = 0x7f0a0398;

  public static int tv_countdown_setting_reminder_desc = 0x7f0a0399;

  public static int tv_countdown_setting_reminder_title = 0x7f0a039a;

  public static int tv_daily_limit_txt = 0x7f0a039b;

  public static int tv_date = 0x7f0a039c;

  public static int tv_date_date = 0x7f0a039d;

  public static int tv_date_day_of_week = 0x7f0a039e;

  public static int tv_day_of_week = 0x7f0a039f;

  public static int tv_desc = 0x7f0a03a0;

  public static int tv_display_date = 0x7f0a03a1;

  public static int tv_event_name = 0x7f0a03a2;

  public static int tv_fri = 0x7f0a03a3;

  public static int tv_hint = 0x7f0a03a4;

  public static int tv_holiday = 0x7f0a03a5;

  public static int tv_hour = 0x7f0a03a6;

  public static int tv_hour_unit = 0x7f0a03a7;

  public static int tv_item_scrollable = 0x7f0a03a8;

  public static int tv_item_title = 0x7f0a03a9;

  public static int tv_last_update_time = 0x7f0a03aa;

  public static int tv_latitude = 0x7f0a03ab;

  public static int tv_left = 0x7f0a03ac;

  public static int tv_limit_time = 0x7f0a03ad;

  public static int tv_longitude = 0x7f0a03ae;

  public static int tv_message_time = 0x7f0a03af;

  public static int tv_minute = 0x7f0a03b0;

  public static int tv_minute_unit = 0x7f0a03b1;

  public static int tv_more = 0x7f0a03b2;

  public static int tv_msg = 0x7f0a03b3;

  public static int tv_news_footnote = 0x7f0a03b4;

  public static int tv_no_history = 0x7f0a03b5;

  public static int tv_no_location = 0x7f0a03b6;

  public static int tv_no_permission = 0x7f0a03b7;

  public static int tv_over_limit_txt = 0x7f0a03b8;

  public static int tv_over_time = 0x7f0a03b9;

  public static int tv_photo = 0x7f0a03ba;

  public static int tv_ql_calendar_content = 0x7f0a03bb;

  public static int tv_ql_calendar_location = 0x7f0a03bc;

  public static int tv_ql_calendar_time = 0x7f0a03bd;

  public static int tv_ql_counter = 0x7f0a03be;

  public static int tv_ql_date = 0x7f0a03bf;

  public static int tv_ql_init_date = 0x7f0a03c0;

  public static int tv_ql_temp = 0x7f0a03c1;

  public static int tv_ql_weather = 0x7f0a03c2;

  public static int tv_ql_week = 0x7f0a03c3;

  public static int tv_react = 0x7f0a03c4;

  public static int tv_right = 0x7f0a03c5;

  public static int tv_send_reaction = 0x7f0a03c6;

  public static int tv_send_top = 0x7f0a03c7;

  public static int tv_setting_description = 0x7f0a03c8;

  public static int tv_share = 0x7f0a03c9;

  public static int tv_share_dialog_title = 0x7f0a03ca;

  public static int tv_share_history = 0x7f0a03cb;

  public static int tv_skeleton_camera = 0x7f0a03cc;

  public static int tv_skeleton_react = 0x7f0a03cd;

  public static int tv_title = 0x7f0a03ce;

  public static int tv_today_percent = 0x7f0a03cf;

  public static int tv_triangle_date = 0x7f0a03d0;

  public static int tv_triangle_day_of_week = 0x7f0a03d1;

  public static int tv_user_name = 0x7f0a03d2;

  public static int view_line = 0x7f0a03db;

  public static int view_pager = 0x7f0a03dd;

  public static int view_place_1 = 0x7f0a03de;

  public static int view_shadow = 0x7f0a03df;

  /**
   * vp and vp2 take 0x3e7 and 0x3e8, followed by the vp_ names up to vp_top at 0x3ec. The same
   * sorting rule holds: digits sort before the underscore, so vp2 comes ahead of vp_review.
   */
  public static int vp = 0x7f0a03e7;

  public static int vp2 = 0x7f0a03e8;

  public static int vp_review = 0x7f0a03e9;

  public static int vp_skeleton = 0x7f0a03ea;

  public static int vp_skeleton_group = 0x7f0a03eb;

  public static int vp_top = 0x7f0a03ec;

  public static int walking_bg_view = 0x7f0a03ed;

  public static int walking_progress = 0x7f0a03ee;

  public static int walking_sticker = 0x7f0a03ef;

  public static int weekly_streak = 0x7f0a03f0;

  public static int weekly_streak_view = 0x7f0a03f1;

  public static int world_bottom_text = 0x7f0a03f7;

  public static int world_page_indicator = 0x7f0a03f8;

  public static int world_top_text = 0x7f0a03f9;

  /**
   * world_view_page holds the largest value, 0x7f0a03fa, and action_bar the smallest, 0x7f0a003b.
   * So every id in this class lies in that range, and an int outside it is none of these fields.
   */
  public static int world_view_page = 0x7f0a03fa;

  /**
   * With only a private constructor and no factory, nothing outside the class can make an
   * instance. Every use goes through the class name, as in R$id.title, which reads the field's
   * current value.
   */
  private R$id() {}
}
