/*
 * Lists layout resource identifiers as static final int constants, which Java inlines into the
 * classes that read them.
 */
package dalravex.com;

/**
 * Resource ID layout
 */
public final class R$layout {
    /**
     * Private so the class cannot be instantiated and only carries constants.
     */
    private R$layout() {
    }

    public static final int dalravex_activity_client_edit = 2131492946;

    public static final int dalravex_activity_client_show = 2131492947;

    public static final int dalravex_client_preview = 2131492948;

    public static final int dalravex_dr_preview = 2131492949;

    public static final int dalravex_form_item = 2131492950;

    public static final int dalravex_id_preview = 2131492951;

    public static final int dalravex_native_preview = 2131492952;

    public static final int dalravex_ve_preview = 2131492953;

}
