/*
 * Stand-in for the OCR engine's result for a driving licence (dalravex.exocrengine.DrCardResult): the fields
 * of a recognition result, as a Parcelable.
 */
package dalravex.exocrengine;

public class DrCardResult extends RecognitionResult {

    public static DrCardResult fromResult(RecognitionResult result) {
        if (result == null)
            return null;
        DrCardResult card = new DrCardResult();
        card.setData(result.getText(), null, null);
        return card;
    }
}
