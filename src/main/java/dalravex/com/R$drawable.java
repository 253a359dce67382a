/*
 * Lists drawable resource identifiers as static final int constants; Java inlines such constants
 * into every class that reads them, so a changed value takes effect there only after those classes
 * are recompiled.
 */
package dalravex.com;

/**
 * Resource ID drawable
 */
public final class R$drawable {

    /**
     * Private and empty so the class cannot be instantiated and only carries constants.
     */
    private R$drawable() {
    }

    public static final int dalravex_bt_backapp = 2131231001;

    public static final int dalravex_bt_download = 2131231002;

    public static final int dalravex_bt_edit = 2131231003;

    public static final int dalravex_bt_finish = 2131231004;

    public static final int dalravex_bt_fullscreen = 2131231005;

    public static final int dalravex_bt_initial = 2131231006;

    public static final int dalravex_bt_left = 2131231007;

    public static final int dalravex_bt_right = 2131231008;

    public static final int dalravex_bt_rotate = 2131231009;

    /**
     * dalravex_bt_takephoto, dalravex_logo and dalravex_view_tipsbackground are also found by name
     * through ResourceUtils.getResourceId in the overlay view, rather than through these fields.
     */
    public static final int dalravex_bt_takephoto = 2131231010;

    public static final int dalravex_inital_full_selector = 2131231011;

    public static final int dalravex_logo = 2131231012;

    public static final int dalravex_view_back = 2131231013;

    public static final int dalravex_view_flash = 2131231014;

    public static final int dalravex_view_flashon = 2131231015;

    public static final int dalravex_view_magnifier = 2131231016;

    public static final int dalravex_view_photo = 2131231017;

    public static final int dalravex_view_quadback = 2131231018;

    public static final int dalravex_view_quadflash = 2131231019;

    public static final int dalravex_view_quadflashon = 2131231020;

    public static final int dalravex_view_quadphoto = 2131231021;

    public static final int dalravex_view_scan_line = 2131231022;

    public static final int dalravex_view_tipsbackground = 2131231023;

}
