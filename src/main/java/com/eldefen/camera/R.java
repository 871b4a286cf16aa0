package com.eldefen.camera;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int camera_loading_background = 0x7f010000;
        public static int ic_camera_loading = 0x7f010001;
        public static int newicon = 0x7f010002;
        public static int ocal_startup = 0x7f010003;
        public static int seekbar_thumb = 0x7f010004;
        public static int welcome_easter_egg = 0x7f010005;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int blue_radius = 0x7f020001;
        public static int bracket_cross = 0x7f020002;
        public static int bracket_style = 0x7f020003;
        public static int bracket_three_vane = 0x7f020004;
        public static int brightness = 0x7f020005;
        public static int camera_authorized = 0x7f020006;
        public static int camera_controls_button = 0x7f020007;
        public static int camera_controls_title = 0x7f020008;
        public static int camera_must_be_running = 0x7f020009;
        public static int camera_permission_denied = 0x7f02000a;
        public static int camera_permission_granted = 0x7f02000b;
        public static int camera_permission_required = 0x7f02000c;
        public static int cancel = 0x7f02000d;
        public static int center_coordinates_button = 0x7f02000e;
        public static int center_coordinates_title = 0x7f02000f;
        public static int center_x = 0x7f020010;
        public static int center_x_input = 0x7f020011;
        public static int center_y = 0x7f020012;
        public static int center_y_input = 0x7f020013;
        public static int close = 0x7f020014;
        public static int confirm_exit = 0x7f020015;
        public static int connect_camera = 0x7f020016;
        public static int contrast = 0x7f020017;
        public static int control_value = 0x7f020018;
        public static int control_write_failed = 0x7f020019;
        public static int cross_angle = 0x7f02001a;
        public static int cross_length = 0x7f02001b;
        public static int enable_center_offset = 0x7f02001c;
        public static int exit_app = 0x7f02001d;
        public static int exit_confirmation_message = 0x7f02001e;
        public static int exit_confirmation_title = 0x7f02001f;
        public static int exposure = 0x7f020020;
        public static int focus = 0x7f020021;
        public static int gain = 0x7f020022;
        public static int green_radius = 0x7f020023;
        public static int line_width = 0x7f020024;
        public static int loading_camera = 0x7f020025;
        public static int loading_title = 0x7f020026;
        public static int marker_camera_required = 0x7f020027;
        public static int marker_settings_title = 0x7f020028;
        public static int marker_setup = 0x7f020029;
        public static int marker_value = 0x7f02002a;
        public static int no_supported_controls = 0x7f02002b;
        public static int not_uvc_camera = 0x7f02002c;
        public static int offset_x = 0x7f02002d;
        public static int offset_y = 0x7f02002e;
        public static int reading_camera_controls = 0x7f02002f;
        public static int red_radius = 0x7f020030;
        public static int requesting_usb_permission = 0x7f020031;
        public static int reset = 0x7f020032;
        public static int save = 0x7f020033;
        public static int starting_preview = 0x7f020034;
        public static int unsupported_camera = 0x7f020035;
        public static int unsupported_camera_name = 0x7f020036;
        public static int usb_device_detached = 0x7f020037;
        public static int usb_monitor_started = 0x7f020038;
        public static int usb_open_failed = 0x7f020039;
        public static int usb_permission_denied = 0x7f02003a;
        public static int uvc_device_attached = 0x7f02003b;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f040000;
        public static int data_extraction_rules = 0x7f040001;

        private xml() {
        }
    }
}
