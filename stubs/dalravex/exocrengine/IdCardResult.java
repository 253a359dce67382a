/*
 * Stand-in for the OCR engine's result for an identity card (dalravex.exocrengine.IdCardResult): the fields
 * of a recognition result, as a Parcelable.
 */
package dalravex.exocrengine;

public class IdCardResult extends RecognitionResult {

    public static IdCardResult fromResult(RecognitionResult result) {
        if (result == null)
            return null;
        IdCardResult card = new IdCardResult();
        card.setData(result.getText(), null, null);
        return card;
    }
}
