/*
 * Barcode capture screen, used as CaptureAct in the registration scanner.
 */
package pelteren.fragtsich;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureAct extends CaptureActivity {
}
