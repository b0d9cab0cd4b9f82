package pellavel.pdf;

import java.awt.Rectangle;

import org.icepdf.core.AnnotationCallback;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.AnnotationState;
import org.icepdf.core.views.DocumentViewController;
import org.icepdf.core.views.PageViewComponent;
import org.icepdf.core.views.swing.AnnotationComponentImpl;

/**
 * Receives annotation events from the viewer; newAnnotation records the area the user drew so the
 * dialog can read it back.
 */
public class AnnotationCB implements AnnotationCallback {

    private DocumentViewController viewController = null;
    /**
     * Last area drawn on the page; null means no area is selected, and FrmViewer clears it when
     * the area is dropped.
     */
    AnnotationComponentImpl annotationComponent;

    public AnnotationCB(DocumentViewController viewController) {
        this.viewController = viewController;
    }

    @Override
    public void proccessAnnotationAction(Annotation arg0) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void pageAnnotationsInitialized(Page page) {
    }

    @Override
    public void newAnnotation(PageViewComponent parentComponent, Rectangle rectangle) {
        Document document = viewController.getDocument();
        PageTree pageTree = document.getPageTree();
        // The page is held under this callback as owner and released below, so the pair must stay
        // balanced.
        Page page = pageTree.getPage(parentComponent.getPageIndex(), this);
        Annotation an = page.createAnnotation(rectangle, null);
        pageTree.releasePage(parentComponent.getPageIndex(), this);
        // The cast assumes the page view returns the Swing implementation.
        annotationComponent = (AnnotationComponentImpl) parentComponent.addAnnotation(an);
        annotationComponent.setBounds(rectangle);
        annotationComponent.refreshAnnotationRect();

        // whack them to a new state.
        AnnotationState state = new AnnotationState(annotationComponent);
        // Applying the state to itself pushes the new bounds through to the annotation.
        state.apply(state);
        state.restore();

        // Switches the viewer out of the area-drawing tool after one area is made.
        viewController.getParentController().setDocumentToolMode(5);
    }
}
