/*
 * Stand-in for the OCR engine's result for a vehicle licence (dalravex.exocrengine.VeCardResult): the fields
 * of a recognition result, as a Parcelable.
 */
package dalravex.exocrengine;

public class VeCardResult extends RecognitionResult {

    public static VeCardResult fromResult(RecognitionResult result) {
        if (result == null)
            return null;
        VeCardResult card = new VeCardResult();
        card.setData(result.getText(), null, null);
        return card;
    }
}
