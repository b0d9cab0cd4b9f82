/*
 * Swing dialog that shows a PDF in an ICEpdf viewer and lets the user draw a rectangle with the
 * link-annotation tool to place a visible signature. It also takes a stamp image choice, a
 * locality and a reason. A listener given to the custom document controller removes a drawn area
 * when it lies on a page other than the current one, and restores the drawing tool. AnnotationCB
 * tracks the drawn area; confirmAndClose hides the dialog either when an area exists (sign) or
 * after the user agrees to an invisible signature (close). Callers then read the area through
 * getAnnotation and the inputs through the getters, and call destroy to release the controller.
 */
package pellavel.pdf;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewModel;
import org.icepdf.ri.common.views.PageViewComponentImpl;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class FrmViewer extends javax.swing.JDialog {

    /**
     * Created in initView and nulled by destroy; the update listener stops touching it once active
     * is false.
     */
    private SwingController viewController;
    private AnnotationCB annotationCallback;
    /**
     * Cleared by destroy so that late controller callbacks skip their work.
     */
    private boolean active = true;
    /**
     * Builds the navigation toolbar and the split pane, so it must exist before initComponents
     * runs.
     */
    private org.icepdf.ri.common.SwingViewBuilder viewBuilder = null;
    private Logger logger = null;
    /**
     * Shared by all dialogs; the first one adds the filter in initView.
     */
    private final static JFileChooser fileChooser = new JFileChooser();
    /**
     * Returned by getTimbro when the default stamp radio is selected, so callers can tell it apart
     * from a file path.
     */
    public static final String default_timbro = "- use default -";
    /**
     * Static, so a change applies to every dialog built afterwards; it is read once in initView.
     */
    protected static boolean alwaysOnTop = false;
    /**
     * When non-null, new dialogs start with the custom stamp selected and this path filled in.
     */
    protected static String lastStampPath = null;
    protected static String defaultStamp = "defaultFP.png";

    private void initView(Logger logger, Image immagine) {
        fileChooser.setMultiSelectionEnabled(false);
        // A fresh JFileChooser has only its accept-all filter, so the png filter is added by the
        // first dialog and skipped by later ones.
        if (fileChooser.getChoosableFileFilters().length == 1) {
            fileChooser.addChoosableFileFilter(new ExtensionFileFilter("png", PDFViewer.dictionary.getString("fileFilter.desc.png")));
        }

        // A null logger leaves the field null, and errors in confirmAndClose then go only to
        // standard error.
        if (logger != null) {
            this.logger = logger;
        }

        viewController = new MyDocumentController(new UpdateListner() {

            public final void update() {
                // After destroy the listener does nothing.
                if (active) {
                    if (annotationCallback.annotationComponent != null) {
                        // a selected area on another page is discarded
                        if (annotationCallback.annotationComponent.getPageIndex() != viewController.getDocumentViewController().getCurrentPageIndex()) {
                            // Closes the annotation panel, removes the component from its page
                            // view, forgets it and restores the link tool and select cursor, so
                            // the user can draw again on the current page.
                            viewController.setAnnotationPanel(null);
                            ((PageViewComponentImpl) annotationCallback.annotationComponent.getParentPageView()).removeAnnotation(annotationCallback.annotationComponent);
                            annotationCallback.annotationComponent = null;
                            viewController.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                            viewController.getDocumentViewController().setViewCursor(DocumentViewController.CURSOR_SELECT);

                            splitPane.getLeftComponent().setVisible(false);
                        } else {
                            // An area on the current page is kept; only the utility pane is
                            // hidden.
                            splitPane.getLeftComponent().setVisible(false);
                        }
                    } else {
                        // No area yet: the link tool stays active so the user can draw one.
                        viewController.setAnnotationPanel(null);
                        viewController.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                        // Guards against a call arriving before initComponents assigns splitPane.
                        if (splitPane != null) {
                            splitPane.getLeftComponent().setVisible(false);
                        }
                    }
                }
            }
        });

        viewBuilder = new org.icepdf.ri.common.SwingViewBuilder(viewController);

        // The callback needs the document view controller, so it is made after the controller;
        // registering it routes new-area events into annotationCallback.
        annotationCallback = new AnnotationCB(viewController.getDocumentViewController());
        viewController.getDocumentViewController().setAnnotationCallback(annotationCallback);
        viewController.getDocumentViewController().setCurrentPageNext();

        JToolBar bar = viewBuilder.buildPageNavigationToolBar();
        bar.setLocation(10, 10);
        bar.setSize(200, 25);
        getContentPane().add(bar);

        // Creates the components that the code below configures; it needs viewBuilder for the
        // split pane.
        initComponents();


        // The stamp radio, field and browse button start out matching whether a custom stamp path
        // was remembered.
        if (lastStampPath == null) {
            stampButtonGroup.setSelected(defaultStampButton.getModel(), true);
            stampField.setEnabled(false);
            browseButton.setEnabled(false);
        } else {
            stampButtonGroup.setSelected(customStampButton.getModel(), true);
            stampField.setText(lastStampPath);
            stampField.setEnabled(true);
            browseButton.setEnabled(true);
        }

        // Each radio listener acts only when its own button becomes selected, so the deselect
        // event fired by the group changes nothing.
        defaultStampButton.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (defaultStampButton.isSelected() == true) {
                    stampField.setEnabled(false);
                    browseButton.setEnabled(false);
                }
            }
        });


        customStampButton.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (customStampButton.isSelected() == true) {
                    stampField.setEnabled(true);
                    browseButton.setEnabled(true);
                }
            }
        });


        // Closing the window does nothing by itself; configureViewer adds a listener that routes
        // it to confirmAndClose(true).
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.setAlwaysOnTop(alwaysOnTop);

        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
            }
        });

        signButton.setText(PDFViewer.dictionary.getString("jbutton.text.firma"));
        signButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Sign path: the dialog hides only if an area was drawn.
                confirmAndClose(false);
            }
        });

        splitPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
            }
        });

        stampLabel.setText(PDFViewer.dictionary.getString("jbutton.text.timbro"));

        stampField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            }
        });


        reasonLabel.setText(PDFViewer.dictionary.getString("jbutton.text.ragione"));
        localityLabel.setText(PDFViewer.dictionary.getString("jbutton.text.localita"));

        browseButton.setText("...");
        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The selected file's absolute path replaces the stamp field text; cancelling
                // leaves the field as it was.
                int ret = fileChooser.showOpenDialog(FrmViewer.this);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    if (fileChooser.getSelectedFile() != null) {
                        stampField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                    }
                }
            }
        });

        // The left column holds the stamp, locality, reason and sign controls, and the viewer
        // split pane fills the rest and stretches with the dialog.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(stampLabel, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
                .add(
                layout.createSequentialGroup()
                .add(defaultStampButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(customStampButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                .add(
                layout.createSequentialGroup()
                .add(stampField, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(browseButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .add(localityLabel, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
                .add(localityField, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                .add(reasonLabel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                .add(reasonField, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                .add(signButton, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                .add(37, 37, 37)
                .add(splitPane, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
                .add(12, 12, 12)));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(splitPane, GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE))
                .add(layout.createSequentialGroup()
                .add(55, 55, 55)
                .add(stampLabel)
                .add(6, 6, 6)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(defaultStampButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(customStampButton))
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(stampField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(browseButton))
                .add(7, 7, 7)
                .add(localityLabel)
                .add(6, 6, 6)
                .add(localityField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(reasonLabel)
                .add(6, 6, 6)
                .add(reasonField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(20, 20, 20)
                .add(signButton)))
                .add(12, 12, 12)));


        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 770x579 dialog on screen; on a 1920x1080 screen the top-left corner lands at
        // (575, 250), since integer division drops the half pixel.
        this.setBounds((screenSize.width - 770) / 2, (screenSize.height - 579) / 2, 770, 579);

        // The icon is set only when an image is given and the java.version string compares at or
        // above "1.6".
        if (immagine != null && System.getProperty("java.version").compareTo("1.6") >= 0) {
            setIconImage(immagine);
        }
    }

    /**
     * Runs once the document is open: 70% zoom, the link-annotation tool and select cursor ready
     * for drawing an area, fields prefilled only when values are given, and the utility pane
     * hidden.
     */
    private void configureViewer(String reason, String locality) {
        viewController.setAnnotationPanel(null);
        viewController.setZoom(0.70f);
        viewController.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
        viewController.getDocumentViewController().setViewCursor(DocumentViewController.CURSOR_SELECT);

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                confirmAndClose(true);
            }
        });

        if (locality != null) {
            localityField.setText(locality);
        }
        if (reason != null) {
            reasonField.setText(reason);
        }
        splitPane.getLeftComponent().setVisible(false);
    }

    /**
     * initView must come first because it creates the viewController used by openDocument, and
     * configureViewer needs both the opened document and the built components.
     */
    public FrmViewer(Frame parent, boolean modal, Logger logger, Image immagine, String path, String reason, String locality) {
        super(parent, modal);

        initView(logger, immagine);

        viewController.openDocument(path);

        configureViewer(reason, locality);

    }

    /**
     * Same sequence for a document loaded from a URL.
     */
    public FrmViewer(Frame parent, boolean modal, Logger logger, Image immagine, URL url, String reason, String locality) {
        super(parent, modal);

        initView(logger, immagine);

        viewController.openDocument(url);

        configureViewer(reason, locality);
    }

    /**
     * Callers read annotationComponent from it; null means no area, for example after the user
     * chose an invisible signature.
     */
    public AnnotationCB getAnnotation() {
        return annotationCallback;
    }

    /**
     * Clears active before disposing, so listener callbacks stop using the controller; the
     * component fields stay set, so the getters still return their text.
     */
    public void destroy() {
        active = false;
        if (viewController != null) {
            viewController.dispose();
            viewController = null;
        }

        this.getContentPane().removeAll();
    }

    /**
     * Both radio buttons are created selected; adding them to the group leaves only the first one
     * selected, and initView then selects the right one from lastStampPath.
     */
    private void initComponents() {
        signButton = new JButton();
        splitPane = viewBuilder.buildUtilityAndDocumentSplitPane(false);
        stampLabel = new JLabel();
        stampField = new JTextField();
        reasonLabel = new JLabel();
        reasonField = new JTextField();
        localityLabel = new JLabel();
        localityField = new JTextField();
        browseButton = new JButton();
        defaultStampButton = new JRadioButton(PDFViewer.dictionary.getString("timbro.default"), true);
        customStampButton = new JRadioButton(PDFViewer.dictionary.getString("timbro.custom"), true);
        stampButtonGroup = new ButtonGroup();
        stampButtonGroup.add(defaultStampButton);
        stampButtonGroup.add(customStampButton);
    }

    private JButton signButton;

    private JButton browseButton;
    private JLabel stampLabel;
    private JLabel reasonLabel;
    private JLabel localityLabel;
    private JSplitPane splitPane;
    private JTextField localityField;
    private JTextField reasonField;
    private JTextField stampField;
    private JRadioButton defaultStampButton;
    private JRadioButton customStampButton;
    private ButtonGroup stampButtonGroup;

    /**
     * On close (check true) asks to go on with an invisible signature and drops
     * the selected area; on sign (check false) requires a selected area.
     */
    private void confirmAndClose(boolean check) {
        try {
            // When closing and the user answers no, neither branch runs and the dialog stays open
            // unchanged.
            if (check && (JOptionPane.showConfirmDialog(
                    JOptionPane.getFrameForComponent(this),
                    PDFViewer.dictionary.getString("msg.continue.invisible.signature"),
                    PDFViewer.dictionary.getString("title.warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
                    {
                // Drops any drawn area so that the caller sees null and signs invisibly.
                if (annotationCallback.annotationComponent != null) {
                    ((PageViewComponentImpl) annotationCallback.annotationComponent.getParentPageView()).removeAnnotation(annotationCallback.annotationComponent);
                    viewController.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                    annotationCallback.annotationComponent = null;
                }
                setVisible(false);
            } else if (check == false) {
                if (annotationCallback.annotationComponent != null) {
                    setVisible(false);
                } else {
                    // No area: show an error and switch back to the link tool so the user can draw
                    // one.
                    JOptionPane.showMessageDialog(
                            JOptionPane.getFrameForComponent(this),
                            PDFViewer.dictionary.getString("msg.missing.area"),
                            PDFViewer.dictionary.getString("title.error.selecting.area"), JOptionPane.ERROR_MESSAGE);
                    viewController.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                }
            }

        } catch (Exception e) {
            // Errors are printed, logged when a logger exists and never rethrown, so the dialog
            // stays as it was.
            e.printStackTrace();
            if (this.logger != null) {
                logger.log(Level.SEVERE, "Error in FrmViewer sign", e);
            }



        }
    }

    /**
     * Returns the default_timbro marker when the default radio is selected, otherwise the custom
     * path text, which may be empty.
     */
    public String getTimbro() {
        if (defaultStampButton.isSelected()) {
            return default_timbro;
        } else {
            return stampField != null ? stampField.getText() : "";
        }
    }

    /**
     * Both text getters return an empty string when their field has not been built.
     */
    public String getLocality() {
        return localityField != null ? localityField.getText() : "";
    }

    public String getReason() {
        return reasonField != null ? reasonField.getText() : "";
    }
}
