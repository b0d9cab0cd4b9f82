/*
 * Receives annotation events from the ICEpdf viewer and keeps the most recently created annotation
 * component in a package-visible field, which FrmViewer reads and clears to know whether the user
 * has drawn a signature area. When a new annotation is reported, the document's tool mode is
 * switched to selection. Removal clears the field only for the tracked component. The
 * page-initialization and update events do nothing, and annotation actions throw an exception.
 */
package pellavel.pdf;

import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.actions.Action;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.ri.common.views.AnnotationCallback;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewModel;
import org.icepdf.ri.common.views.PageViewComponent;

public class AnnotationCB implements AnnotationCallback {

    private DocumentViewController viewController = null;
    /**
     * Last annotation created by the viewer, or null when none is tracked; FrmViewer reads it,
     * removes it from its page and nulls it directly.
     */
    AnnotationComponent annotationComponent;

    public AnnotationCB(DocumentViewController viewController) {
        this.viewController = viewController;
    }

    @Override
    public void processAnnotationAction(Annotation annotation, Action action, int x, int y) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void pageAnnotationsInitialized(Page page) {
    }

    @Override
    public void newAnnotation(PageViewComponent parentComponent, AnnotationComponent component) {
        // The viewer's link tool has made the annotation and added it to the page.
        annotationComponent = component;

        viewController.getParentController().setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_SELECTION);
    }

    @Override
    public void updateAnnotation(AnnotationComponent component) {
    }

    @Override
    public void removeAnnotation(PageViewComponent parentComponent, AnnotationComponent component) {
        // Identity check: removing any other annotation leaves the tracked one in place.
        if (component == annotationComponent) {
            annotationComponent = null;
        }
    }
}
