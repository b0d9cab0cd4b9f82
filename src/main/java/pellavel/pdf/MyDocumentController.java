/*
 * Extends the ICEpdf Swing controller so that, on each change of current page, the given
 * listener's update runs after the viewer has handled the event.
 */
package pellavel.pdf;

import java.beans.PropertyChangeEvent;

import org.icepdf.core.util.PropertyConstants;
import org.icepdf.ri.common.SwingController;

/**
 * The viewer's controller; it tells its listener when the current page changes.
 */
public class MyDocumentController extends SwingController {

    private final UpdateListner listener;

    public MyDocumentController(UpdateListner listener) {
        this.listener = listener;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Runs first so that the viewer has moved to the new page before update is called.
        super.propertyChange(evt);
        if (PropertyConstants.DOCUMENT_CURRENT_PAGE.equals(evt.getPropertyName())) {
            // The listener passed to the constructor must not be null, because it is called here
            // on every page change.
            listener.update();
        }
    }
}
