/*
 * Holds integer identifiers for views and message codes as static final int constants, listed in
 * strictly increasing order of value, so no two are alike. Java inlines such constants into the
 * classes that read them, so a changed value takes effect there only after recompiling.
 */
package dalravex.com;

/**
 * Resource ID id
 */
public final class R$id {
    /**
     * Private so the class cannot be instantiated; it only carries constants.
     */
    private R$id() {
    }


    public static final int DRpreview_view = 2131296260;


    public static final int IDpreview_view = 2131296262;


    public static final int VEpreview_view = 2131296271;


    public static final int activity_idcard = 2131296325;


    public static final int bottom_ll_id = 2131296341;


    public static final int capature = 2131296382;


    public static final int client_logo_rtv_id = 2131296402;


    public static final int crop_id = 2131296411;


    public static final int edit_bar_id = 2131296448;


    public static final int edited_tv_id = 2131296452;


    public static final int edt_cb_id = 2131296453;


    /**
     * The dalravex_msg IDs appear to serve as message codes, not as views; each one must stay unique.
     */
    public static final int dalravex_msg_autofocus = 2131296461;


    /**
     * Continues the run of consecutive values begun by dalravex_msg_autofocus, which ends at
     * dalravex_msg_return_scan_result with eight message constants in all.
     */
    public static final int dalravex_msg_decode = 2131296462;


    public static final int dalravex_msg_decode_failed = 2131296463;


    public static final int dalravex_msg_decode_succeeded = 2131296464;


    public static final int dalravex_msg_launch_product_query = 2131296465;


    public static final int dalravex_msg_quit = 2131296466;


    public static final int dalravex_msg_restart_preview = 2131296467;


    public static final int dalravex_msg_return_scan_result = 2131296468;


    public static final int fl_id = 2131296486;


    public static final int framlayout = 2131296491;


    public static final int itemContent = 2131296535;


    public static final int itemName = 2131296536;


    public static final int iv_back_id = 2131296538;


    public static final int iv_flash_id = 2131296539;


    public static final int native_IDpreview_view = 2131296596;


    public static final int ok_tv_id = 2131296608;


    public static final int pb_id = 2131296672;


    public static final int rl_edit = 2131296689;


    public static final int roll_left_id = 2131296690;


    public static final int roll_right_id = 2131296691;


    public static final int roll_tv_id = 2131296692;

    public static final int rotate_iv_id = 2131296694;


    public static final int save_tv_id = 2131296699;

    public static final int title_bar_id = 2131296792;

    public static final int top_ll_id = 2131296798;

    public static final int touch_bar_id = 2131296799;

    public static final int viewfinder_viewID = 2131296867;

}
