/*
 * Maps the names of boolean resources to integer resource IDs. Code looks up a flag by passing one
 * of these IDs to the Android resources API, such as Resources.getBoolean, which returns the
 * actual true or false value.
 */
package com.belsatro.sdk;

/**
 * Only holds static IDs; the private constructor stops instances from being created.
 */
public final class R$bool {
  /**
   * The fields are static but not final, so they are not compile-time constants. Callers read the
   * current field value at run time instead of copying the number into their own code.
   */
  public static int abc_action_bar_embed_tabs = 0x7f040000;
  public static int abc_config_actionMenuItemAllCaps = 0x7f040001;
  /**
   * Each field holds the ID of a flag, not the flag's boolean value, so testing the field directly
   * does not test the setting.
   */
  public static int belsatro_accept_3rd_party_cookies = 0x7f040005;
  public static int belsatro_account_delete_enabled = 0x7f040006;
  public static int belsatro_article_share_enabled = 0x7f040007;
  public static int belsatro_contest_poll_large_image = 0x7f040008;
  public static int belsatro_contest_share_enabled = 0x7f040009;
  public static int belsatro_convention_is_list = 0x7f04000a;
  public static int belsatro_convention_no_content_info_enabled = 0x7f04000b;
  public static int belsatro_convention_top_controls_enabled = 0x7f04000c;
  public static int belsatro_data_service_enabled = 0x7f04000d;
  public static int belsatro_firebase_user_data = 0x7f04000e;
  public static int belsatro_firebase_user_data_birth_year = 0x7f04000f;
  public static int belsatro_firebase_user_data_city = 0x7f040010;
  public static int belsatro_firebase_user_data_consent = 0x7f040011;
  public static int belsatro_firebase_user_data_email = 0x7f040012;
  public static int belsatro_firebase_user_data_gender = 0x7f040013;
  public static int belsatro_firebase_user_data_name = 0x7f040014;
  public static int belsatro_firebase_user_data_profile_image = 0x7f040015;
  public static int belsatro_is_contest_end_time_shown = 0x7f040016;
  public static int belsatro_load_firebase_user_data = 0x7f040017;
  public static int belsatro_notification_vibration_enabled = 0x7f040018;
  public static int belsatro_ordering_article_required = 0x7f040019;
  public static int belsatro_participant_share_enabled = 0x7f04001a;
  /**
   * Each of these four password rules is a separate resource, so each can be looked up on its own.
   */
  public static int belsatro_password_lower_case_required = 0x7f04001b;
  public static int belsatro_password_number_required = 0x7f04001c;
  public static int belsatro_password_special_character_required = 0x7f04001d;
  public static int belsatro_password_upper_case_required = 0x7f04001e;
  public static int belsatro_profile_user_id_enabled = 0x7f04001f;
  public static int belsatro_protected_media_permission = 0x7f040020;
  public static int belsatro_test_server = 0x7f040021;
  public static int belsatro_twa_dark_scheme = 0x7f040022;
  public static int belsatro_user_data_save = 0x7f040023;
  public static int belsatro_web_toolbar_auto_hide = 0x7f040024;
  /**
   * Like the IDs above, these share one numeric prefix and differ only in their lowest bits.
   */
  public static int enable_system_alarm_service_default = 0x7f040025;
  public static int enable_system_foreground_service_default = 0x7f040026;
  public static int enable_system_job_service_default = 0x7f040027;
  public static int firebase_anonymous_login = 0x7f040028;
  public static int mtrl_btn_textappearance_all_caps = 0x7f040029;
  public static int util_is_visible = 0x7f04002a;
  public static int workmanager_test_configuration = 0x7f04002b;

  /**
   * Nothing in the class calls this constructor.
   */
  private R$bool() {
  }
}
