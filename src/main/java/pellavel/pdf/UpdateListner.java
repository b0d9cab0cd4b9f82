package pellavel.pdf;

/**
 * Told by MyDocumentController when the viewer changes page.
 */
public interface UpdateListner {

    /**
     * Called synchronously on the thread that fires the viewer's property change.
     */
    void update();
}
