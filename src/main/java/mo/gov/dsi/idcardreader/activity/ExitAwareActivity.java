package mo.gov.dsi.idcardreader.activity;

/**
 * Marks a screen on which BackPressHandler asks for a second Back within two seconds before the
 * app ends.
 */
public interface ExitAwareActivity {
}
