package mo.gov.dsi.idcardreader.activity;

/**
 * Marks the screens that use the camera or the card reader while they are shown.
 */
public interface CameraCallback {
}
