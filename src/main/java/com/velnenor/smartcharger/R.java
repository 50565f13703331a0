package com.velnenor.smartcharger;

public final class R {
  private R() {}
  public static final class array {
    public static int minimum_time=0x7f020000;
    public static int product_name=0x7f020001;
    private array() {}
  }
  public static final class attr {
    public static int preferenceBackgroundColor=0x7f0300b9;
    public static int switchBarBackgroundActivatedColor=0x7f030106;
    public static int switchBarBackgroundColor=0x7f030107;
    public static int switchBarMarginEnd=0x7f030108;
    public static int switchBarMarginStart=0x7f030109;
    public static int switchBarTheme=0x7f03010a;
    private attr() {}
  }
  public static final class color {
    public static int important_dialog_btn_color=0x7f050034;
    public static int important_dialog_text_color=0x7f050035;
    public static int switch_bar_background=0x7f050052;
    public static int switchbar_switch_thumb_tint=0x7f050059;
    public static int switchbar_switch_track_tint=0x7f05005a;
    private color() {}
  }
  public static final class dimen {
    public static int button_margin_horizontal=0x7f06004b;
    public static int little_margin=0x7f06005c;
    public static int middle_margin=0x7f06005d;
    public static int preference_no_icon_padding_start=0x7f06006d;
    public static int settings_graph_padding=0x7f06006e;
    public static int settings_illust_width_in_landscape=0x7f06006f;
    public static int settings_text_padding=0x7f060070;
    public static int switchbar_margin_end=0x7f060071;
    public static int switchbar_margin_start=0x7f060072;
    private dimen() {}
  }
  public static final class drawable {
    public static int battery_battery_care_guide_icn=0x7f070054;
    public static int battery_battery_care_icn=0x7f070055;
    public static int battery_battery_care_tip_icn=0x7f070056;
    public static int battery_notification_battery_care_icn=0x7f070057;
    public static int full_charge_time_card_background=0x7f070058;
    public static int ic_batterycare_graph=0x7f070059;
    public static int ic_batterycare_graph_v3=0x7f07005a;
    public static int ic_info_outline_24dp=0x7f070061;
    public static int ic_settings=0x7f070062;
    public static int outline_tips_and_updates_24=0x7f070070;
    public static int outline_tips_and_updates_black_24=0x7f070071;
    public static int stat_batt_error=0x7f070072;
    public static int switchbar_background=0x7f070073;
    private drawable() {}
  }
  public static final class id {
    public static int battery_tips=0x7f08003f;
    public static int battery_tips_btn=0x7f080040;
    public static int checkbox_with_description_checkbox=0x7f080049;
    public static int checkbox_with_description_scrollview=0x7f08004a;
    public static int close=0x7f08004e;
    public static int confirm_dialog=0x7f080050;
    public static int dialog_confirm_exam=0x7f080058;
    public static int dialog_exam_charge_notes=0x7f080059;
    public static int dialog_listview=0x7f08005a;
    public static int dialog_message=0x7f08005b;
    public static int dialog_message_exam=0x7f08005c;
    public static int dialog_message_exam_notes=0x7f08005d;
    public static int dialog_notes=0x7f08005e;
    public static int dialog_with_description_checkbox=0x7f08005f;
    public static int dialog_with_description_checkbox_notes=0x7f080060;
    public static int divider_help=0x7f080062;
    public static int end_time=0x7f080066;
    public static int fragment_placeholder=0x7f08006d;
    public static int fragment_placeholder_time=0x7f08006e;
    public static int fragment_placeholder_v3=0x7f08006f;
    public static int go_to_setting=0x7f080070;
    public static int got_it=0x7f080071;
    public static int guide_batterycare_graph=0x7f080073;
    public static int guide_desc=0x7f080074;
    public static int guide_desc_upper=0x7f080075;
    public static int notification_title=0x7f08008d;
    public static int ok=0x7f08008e;
    public static int root=0x7f080096;
    public static int smartcharge_help=0x7f0800aa;
    public static int smartchargesettings=0x7f0800ab;
    public static int switch_bar=0x7f0800b4;
    public static int switch_text=0x7f0800b5;
    public static int switch_widget=0x7f0800b6;
    public static int time_card=0x7f0800ca;
    public static int tv_content=0x7f0800d0;
    private id() {}
  }
  public static final class integer {
    public static int fail_safe_timer=0x7f090004;
    public static int switch_textview_visibility=0x7f090006;
    private integer() {}
  }
  public static final class layout {
    public static int activity_battery_hint=0x7f0a001c;
    public static int activity_battery_recommend_tips=0x7f0a001d;
    public static int activity_battery_tips=0x7f0a001e;
    public static int card_full_charge_time=0x7f0a001f;
    public static int checkbox_with_description=0x7f0a0020;
    public static int choice_dialog=0x7f0a0021;
    public static int choice_dialog_item=0x7f0a0022;
    public static int dialog_exam_description=0x7f0a0024;
    public static int dialog_exam_notes=0x7f0a0025;
    public static int important_battery_message_dialog=0x7f0a0028;
    public static int smartcharge_noradio_button_limit_preference=0x7f0a0032;
    public static int smartcharge_noradio_button_preference=0x7f0a0033;
    public static int smartcharge_radio_button_preference=0x7f0a0034;
    public static int smartchargesettings=0x7f0a0035;
    public static int switch_bar=0x7f0a0037;
    private layout() {}
  }
  public static final class menu {
    public static int main=0x7f0b0000;
    private menu() {}
  }
  public static final class string {
    public static int battery_battery_care_action_bar_title=0x7f0c0028;
    public static int battery_battery_care_activated_dialog_desc=0x7f0c0029;
    public static int battery_battery_care_activated_dialog_desc_short=0x7f0c002a;
    public static int battery_battery_care_activated_dialog_title=0x7f0c002b;
    public static int battery_battery_care_always_mode_notes_summary=0x7f0c002c;
    public static int battery_battery_care_always_mode_notes_summary_exam_less=0x7f0c002d;
    public static int battery_battery_care_always_mode_notes_title=0x7f0c002e;
    public static int battery_battery_care_always_settings_summary=0x7f0c002f;
    public static int battery_battery_care_always_settings_title=0x7f0c0030;
    public static int battery_battery_care_auto_setting_desc=0x7f0c0031;
    public static int battery_battery_care_auto_setting_title=0x7f0c0032;
    public static int battery_battery_care_charging_limit_title=0x7f0c0033;
    public static int battery_battery_care_deactivated_toast=0x7f0c0034;
    public static int battery_battery_care_dialog_summary_desc_exam_charge=0x7f0c0035;
    public static int battery_battery_care_dont_show_again=0x7f0c0036;
    public static int battery_battery_care_end_time_summary=0x7f0c0037;
    public static int battery_battery_care_end_time_title=0x7f0c0038;
    public static int battery_battery_care_got_it_button=0x7f0c0039;
    public static int battery_battery_care_guide_desc=0x7f0c003a;
    public static int battery_battery_care_guide_desc_short=0x7f0c003b;
    public static int battery_battery_care_guide_desc_v2_lower=0x7f0c003c;
    public static int battery_battery_care_guide_desc_v2_upper=0x7f0c003d;
    public static int battery_battery_care_guide_desc_v3_lower=0x7f0c003e;
    public static int battery_battery_care_irregular_battery_warning_body_txt=0x7f0c003f;
    public static int battery_battery_care_irregular_battery_warning_title_txt=0x7f0c0040;
    public static int battery_battery_care_list_desc=0x7f0c0041;
    public static int battery_battery_care_notification_cancel_always_to_full=0x7f0c0042;
    public static int battery_battery_care_notification_change_regular_charging_button=0x7f0c0043;
    public static int battery_battery_care_notification_change_regular_charging_desc=0x7f0c0044;
    public static int battery_battery_care_notification_change_regular_charging_short_time_desc=0x7f0c0045;
    public static int battery_battery_care_notification_channel_name_general=0x7f0c0046;
    public static int battery_battery_care_notification_channel_name_headsup=0x7f0c0047;
    public static int battery_battery_care_notification_desc=0x7f0c0048;
    public static int battery_battery_care_notification_desc_switch_to_regular=0x7f0c0049;
    public static int battery_battery_care_notification_full_change_this_time_button=0x7f0c004a;
    public static int battery_battery_care_notification_learn_more_button=0x7f0c004b;
    public static int battery_battery_care_notification_summary_always=0x7f0c004c;
    public static int battery_battery_care_notification_summary_always_higher=0x7f0c004d;
    public static int battery_battery_care_notification_summary_always_to_full=0x7f0c004e;
    public static int battery_battery_care_notification_summary_care_battery=0x7f0c004f;
    public static int battery_battery_care_notification_summary_finish_exam_charge_bad=0x7f0c0050;
    public static int battery_battery_care_notification_summary_finish_exam_charge_good=0x7f0c0051;
    public static int battery_battery_care_notification_summary_finish_exam_charge_normal=0x7f0c0052;
    public static int battery_battery_care_notification_title=0x7f0c0053;
    public static int battery_battery_care_notification_title_always=0x7f0c0054;
    public static int battery_battery_care_notification_title_always_higher=0x7f0c0055;
    public static int battery_battery_care_notification_title_always_to_full=0x7f0c0056;
    public static int battery_battery_care_notification_title_care_battery=0x7f0c0057;
    public static int battery_battery_care_notification_title_finish_exam_charge_bad=0x7f0c0058;
    public static int battery_battery_care_notification_title_finish_exam_charge_good=0x7f0c0059;
    public static int battery_battery_care_notification_title_finish_exam_charge_normal=0x7f0c005a;
    public static int battery_battery_care_notification_title_fully_charged_time=0x7f0c005b;
    public static int battery_battery_care_notification_title_fully_charged_time_org_short=0x7f0c005c;
    public static int battery_battery_care_notification_title_normal_v2=0x7f0c005d;
    public static int battery_battery_care_notification_title_short_time_v2=0x7f0c005e;
    public static int battery_battery_care_option_battery_tips=0x7f0c005f;
    public static int battery_battery_care_recommend_notification_open_settings_2_buttons=0x7f0c0060;
    public static int battery_battery_care_recommend_notification_open_settings_button=0x7f0c0061;
    public static int battery_battery_care_recommend_notification_summary=0x7f0c0062;
    public static int battery_battery_care_recommend_notification_title=0x7f0c0063;
    public static int battery_battery_care_reflect_next_toast_v2=0x7f0c0064;
    public static int battery_battery_care_schedure_setting_desc=0x7f0c0065;
    public static int battery_battery_care_schedure_setting_title=0x7f0c0066;
    public static int battery_battery_care_start_time_summary=0x7f0c0067;
    public static int battery_battery_care_start_time_title=0x7f0c0068;
    public static int battery_battery_care_stop_level_value_80=0x7f0c0069;
    public static int battery_battery_care_stop_level_value_90=0x7f0c006a;
    public static int battery_battery_care_stopped_by_disconnected_dialog_desc=0x7f0c006b;
    public static int battery_battery_care_stopped_by_disconnected_dialog_desc_v2=0x7f0c006c;
    public static int battery_battery_care_stopped_by_disconnected_dialog_detail_button=0x7f0c006d;
    public static int battery_battery_care_stopped_by_disconnected_dialog_title=0x7f0c006e;
    public static int battery_battery_care_switch_title=0x7f0c006f;
    public static int battery_battery_care_tips_how_to_care_desc1=0x7f0c0070;
    public static int battery_battery_care_tips_how_to_care_desc2=0x7f0c0071;
    public static int battery_battery_care_tips_how_to_care_desc3_almost_full_charge=0x7f0c0072;
    public static int battery_battery_care_tips_how_to_care_desc3_high_temp=0x7f0c0073;
    public static int battery_battery_care_tips_how_to_care_desc4=0x7f0c0074;
    public static int battery_battery_care_tips_how_to_care_desc5=0x7f0c0075;
    public static int battery_battery_care_tips_how_to_care_long_charge_desc1=0x7f0c0076;
    public static int battery_battery_care_tips_how_to_care_long_charge_desc2=0x7f0c0077;
    public static int battery_battery_care_tips_how_to_care_long_charge_title=0x7f0c0078;
    public static int battery_battery_care_tips_how_to_care_nagara_charge_title=0x7f0c0079;
    public static int battery_battery_care_toast=0x7f0c007a;
    public static int battery_battery_care_toast_v2=0x7f0c007b;
    public static int battery_care_search_key_activity=0x7f0c007c;
    public static int battery_care_search_key_fragment=0x7f0c007d;
    public static int battery_care_strings_off_txt=0x7f0c007e;
    public static int battery_care_strings_on_txt=0x7f0c007f;
    public static int dictionary_name=0x7f0c0087;
    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f0d0005;
    public static int DefaultTheme=0x7f0d00a1;
    public static int DefaultTheme_Dialog_Alert=0x7f0d00a2;
    public static int DialogTheme=0x7f0d00a3;
    public static int NoNavBarColorTheme=0x7f0d00a4;
    public static int ThemeOverlay_SwitchBar_Settings=0x7f0d0115;
    public static int Theme_HoloTransparent=0x7f0d0116;
    public static int Theme_SwitchBar_Settings=0x7f0d010d;
    public static int Translucent_Dialog=0x7f0d0117;
    public static int Widget_SwitchBar_Switch=0x7f0d0163;
    private style() {}
  }
  public static final class xml {
    public static int smartcharge_checkbox_preference=0x7f0f0000;
    public static int smartcharge_preference=0x7f0f0001;
    public static int smartcharge_preference_v3=0x7f0f0002;
    private xml() {}
  }
}
