/*
 * Lets the user pick a smart card, see its certificates, change its PIN or PUK, or unblock the
 * PIN. The constructor builds the window and then calls load, whose SwingWorker reads cards and
 * reader names in the background and fills the combo on the event thread. Selecting a card fires
 * listCertificates, which asks the card for its certificate objects and verifies each one into the
 * list model. The three code panels share the run helper. It reads a panel's three password
 * fields, checks the new code against its repeat, applies a CardUtils operation and shows the
 * outcome in outcomeLabel.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.ca.pkcs11.card.CertificateInfo;
import it.ralvanex.ca.pkcs11.card.Lector;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.bouncycastle.util.encoders.Base64;

/**
 * The cards and readers, the certificates of the chosen card, and its PIN and PUK: change the
 * PIN, change the PUK, unblock the PIN with the PUK.
 */
public class CardManagementDialog extends JDialog {

    /**
     * Settings passed to CardUtils when cards are read and to X509Utils when each certificate is
     * verified.
     */
    private final ConfigParameter config;
    /**
     * Cards found by the latest load; the selected card drives the certificate list and is the
     * target of every PIN or PUK operation.
     */
    final JComboBox<Card> cardCombo = new JComboBox<Card>();
    final JLabel readersLabel = new JLabel(" ");
    /**
     * Verified certificates of the selected card; cleared and refilled whenever the selection
     * changes.
     */
    final DefaultListModel<X509Verify> certificates = new DefaultListModel<X509Verify>();
    /**
     * Shows the reading notice, the no-card notice or the result of the last operation.
     */
    final JLabel outcomeLabel = new JLabel(" ");
    /** old PIN, new PIN, repeat; old PUK, new PUK, repeat; PUK, new PIN, repeat. */
    final JPasswordField[] pinFields = new JPasswordField[3];
    final JPasswordField[] pukFields = new JPasswordField[3];
    final JPasswordField[] unblockFields = new JPasswordField[3];
    /**
     * The most recent load worker; Refresh can start another load while one still runs, and only
     * the latest worker is kept here.
     */
    SwingWorker<?, ?> loader;

    public CardManagementDialog(Frame parent, boolean modal, ConfigParameter config) {
        super(parent, modal);
        this.config = config;
        setTitle(Messages.bundle.getString("frmCard.title"));
        JButton refresh = new JButton(Messages.bundle.getString("frmCard.refresh"));
        refresh.addActionListener(e -> load());
        // Also fires when load empties or refills the combo, so the certificate list follows the
        // current selection.
        cardCombo.addActionListener(e -> listCertificates());
        JPanel top = new JPanel(new BorderLayout());
        JPanel cards = new JPanel(new FlowLayout(FlowLayout.LEFT));
        cards.add(new JLabel(Messages.bundle.getString("frmCard.card")));
        cards.add(cardCombo);
        cards.add(refresh);
        top.add(cards, BorderLayout.NORTH);
        top.add(readersLabel, BorderLayout.SOUTH);

        final JList<X509Verify> certificateList = new JList<X509Verify>(certificates);
        JButton view = new JButton(Messages.bundle.getString("frmVerify.certificate"));
        // Does nothing when no certificate is selected; the viewer is excluded from modality so it
        // stays usable while this dialog, if modal, is open.
        view.addActionListener(e -> {
            if (certificateList.getSelectedValue() != null) {
                CertificateViewer viewer = new CertificateViewer(certificateList.getSelectedValue(), false);
                viewer.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                viewer.setVisible(true);
            }
        });
        JPanel middle = new JPanel(new BorderLayout());
        middle.add(new JScrollPane(certificateList), BorderLayout.CENTER);
        middle.add(view, BorderLayout.EAST);

        // codePanel creates the password fields inside each array, so the arrays hold null until
        // these three calls have run.
        JPanel codes = new JPanel(new GridLayout(1, 3));
        codes.add(codePanel("frmCard.changePin", new String[] {"frmCard.oldPin", "frmCard.newPin", "frmCard.repeat"},
                pinFields, this::changePin));
        codes.add(codePanel("frmCard.changePuk", new String[] {"frmCard.oldPuk", "frmCard.newPuk", "frmCard.repeat"},
                pukFields, this::changePuk));
        codes.add(codePanel("frmCard.unblock", new String[] {"frmCard.puk", "frmCard.newPin", "frmCard.repeat"},
                unblockFields, this::unblockPin));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(codes, BorderLayout.NORTH);
        bottom.add(outcomeLabel, BorderLayout.CENTER);
        bottom.add(close, BorderLayout.EAST);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(middle, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(760, 460);
        setLocationRelativeTo(null);
        // Loading starts only after every component exists, because the worker's done step writes
        // to the combo and to both labels.
        load();
    }

    /**
     * Builds a titled two-column grid of label/field rows followed by the button; labels needs at
     * least fields.length entries. With three fields this gives three rows, with the button alone
     * on a fourth.
     */
    private JPanel codePanel(String title, String[] labels, JPasswordField[] fields, Runnable action) {
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.setBorder(BorderFactory.createTitledBorder(Messages.bundle.getString(title)));
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JPasswordField(8);
            panel.add(new JLabel(Messages.bundle.getString(labels[i])));
            panel.add(fields[i]);
        }
        JButton button = new JButton(Messages.bundle.getString(title));
        // The action runs on the event thread, so the window does not respond until the card
        // operation returns.
        button.addActionListener(e -> action.run());
        panel.add(button);
        return panel;
    }

    /** Reads the readers and the cards off the event thread. */
    final void load() {
        outcomeLabel.setText(Messages.bundle.getString("frmCard.reading"));
        SwingWorker<List<Card>, Void> worker = new SwingWorker<List<Card>, Void>() {
            // Filled in the background and read in done, which runs only after doInBackground has
            // finished.
            private final List<String> readers = new ArrayList<String>();

            @Override
            protected List<Card> doInBackground() {
                // the cards first: reading them adds the settings' PKCS#11 library to the modules
                List<Card> cards = CardUtils.retriveCardList(config);
                for (Lector lector : CardUtils.retrieveLectorsInfo()) {
                    readers.add(lector.getDescription());
                }
                return cards;
            }

            @Override
            protected void done() {
                // Emptying the combo clears the selection and adding the first card selects it;
                // each change fires listCertificates.
                cardCombo.removeAllItems();
                // Set before get(), so this runs even when the card list could not be read; the
                // list is then empty, because cards are read before readers.
                readersLabel.setText(Messages.bundle.getString("frmCard.readers") + " " + String.join(", ", readers));
                try {
                    for (Card card : get()) {
                        cardCombo.addItem(card);
                    }
                } catch (Exception ex) {
                    PellaVelLogger.get().error("Elenco carte non letto", ex);
                }
                outcomeLabel.setText(cardCombo.getItemCount() == 0 ? Messages.bundle.getString("frmCard.noCard") : " ");
            }
        };
        loader = worker;
        worker.execute();
    }

    private void listCertificates() {
        // Cleared first, so a null selection (for example while load empties the combo) leaves the
        // list empty.
        certificates.clear();
        Card card = (Card) cardCombo.getSelectedItem();
        if (card == null) {
            return;
        }
        // A one-attribute PKCS#11 search template that matches only objects whose CKA_CLASS is
        // CKO_CERTIFICATE, so keys and data objects are not returned.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE()};
        template[0].type = PKCS11Constants.CKA_CLASS;
        template[0].pValue = Long.valueOf(PKCS11Constants.CKO_CERTIFICATE);
        for (CertificateInfo info : CardUtils.retrieveCertificates(card, template)) {
            try {
                // Each certificate arrives Base64-encoded. A decoding or parsing failure is logged
                // and skips that certificate, and the others are still listed.
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.decode(info.getX509())));
                // Verified against the current time, with a fresh EpcStore for each certificate.
                certificates.addElement(X509Utils.verifyX509(cert, new Date(), new EpcStore(), config, false));
            } catch (Exception ex) {
                PellaVelLogger.get().error("Certificato della carta non leggibile", ex);
            }
        }
    }

    /**
     * Old and new PIN go to the card; the repeat field only feeds the mismatch check in run.
     */
    void changePin() {
        run(pinFields, (card, codes) -> CardUtils.changePin(card, codes[0], codes[1]), "frmCard.pinChanged");
    }

    void changePuk() {
        run(pukFields, (card, codes) -> CardUtils.changePuk(card, codes[0], codes[1]), "frmCard.pukChanged");
    }

    /**
     * Unblocks with the PUK in codes[0] and sets the new PIN from codes[1] through
     * CardUtils.initPin.
     */
    void unblockPin() {
        run(unblockFields, (card, codes) -> CardUtils.initPin(card, codes[0], codes[1]), "frmCard.pinUnblocked");
    }

    /**
     * A card action on the three codes; true means success, while false or an exception means
     * failure.
     */
    private interface CardOperation {
        boolean apply(Card card, String[] codes) throws Exception;
    }

    /** Runs a PIN or PUK operation on the chosen card and shows its outcome. */
    private void run(JPasswordField[] fields, CardOperation operation, String done) {
        // fields needs three entries, because indexes 1 and 2 are compared below.
        Card card = (Card) cardCombo.getSelectedItem();
        String[] codes = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            codes[i] = new String(fields[i].getPassword());
        }
        String outcome;
        if (card == null) {
            outcome = Messages.bundle.getString("frmCard.noCard");
        } else if (!codes[1].equals(codes[2])) {
            outcome = Messages.bundle.getString("frmCard.mismatch");
        } else {
            try {
                outcome = Messages.bundle.getString(operation.apply(card, codes) ? done : "frmCard.failed");
            } catch (Exception ex) {
                PellaVelLogger.get().error("Operazione sulla carta non riuscita", ex);
                // String.valueOf turns a null message into "null", so the contains checks below
                // never see null.
                String reason = String.valueOf(ex.getMessage());
                // CKR_PIN_INCORRECT in the message selects the wrong-code text and CKR_PIN_LOCKED
                // the locked text. Any other failure shows the generic text followed by the
                // message.
                outcome = reason.contains("CKR_PIN_INCORRECT") ? Messages.bundle.getString("frmCard.wrongCode")
                        : reason.contains("CKR_PIN_LOCKED") ? Messages.bundle.getString("frmCard.locked")
                        : Messages.bundle.getString("frmCard.failed") + " " + reason;
            }
        }
        // Every path empties all three fields, including the no-card and mismatch cases, so typed
        // codes do not stay in the form.
        for (JPasswordField field : fields) {
            field.setText("");
        }
        outcomeLabel.setText(outcome);
    }
}
