/*
 * Drives CardManagementDialog against the token from SoftHsmCard. open() builds the dialog on the
 * event thread and blocks until its card loader finishes. apply() types codes into a row of
 * password fields, runs one dialog action and returns the outcome label. Every PIN or PUK change
 * is followed by a change or an unblock that restores SoftHsmCard.PIN and SoftHsmCard.PUK, because
 * later tests depend on those values.
 */
package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.testutil.SoftHsmCard;
import it.ralvanex.testutil.TestPki;

import java.util.Arrays;

import javax.swing.JPasswordField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The card management dialog on the SoftHSM token; each test leaves the token's codes as it found them. */
public class CardManagementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waiting for both the loader and a non-empty combo matters: callers read cardCombo item 0 and
     * the certificates list straight away, which would fail while loading is still under way.
     */
    private CardManagementDialog open() throws Exception {
        SoftHsmCard.pki();
        CardManagementDialog dialog = onEdt(() -> new CardManagementDialog(null, false, SoftHsmCard.config(tmp.getRoot())));
        waitFor(() -> dialog.loader.isDone() && dialog.cardCombo.getItemCount() > 0);
        return dialog;
    }

    /**
     * Fills the fields in order from codes (current code, new code, confirmation), so codes must
     * not be longer than fields. The action and the label read run in one event-thread task.
     */
    private String apply(CardManagementDialog dialog, JPasswordField[] fields, Runnable action, String... codes)
            throws Exception {
        return onEdt(() -> {
            for (int i = 0; i < codes.length; i++) {
                fields[i].setText(codes[i]);
            }
            action.run();
            return dialog.outcomeLabel.getText();
        });
    }

    @Test
    public void theCardItsCertificateAndThePukChange() throws Exception {
        TestPki card = SoftHsmCard.pki();
        CardManagementDialog dialog = open();
        assertEquals(1, dialog.certificates.size());
        assertEquals(card.signer, dialog.certificates.get(0).getCert());
        // The PUK is changed to a new value and then back, each time with matching new and
        // confirmation codes.
        assertEquals(Messages.bundle.getString("frmCard.pukChanged"), apply(dialog, dialog.pukFields, dialog::changePuk,
                SoftHsmCard.PUK, "87654321", "87654321"));
        assertEquals(Messages.bundle.getString("frmCard.pukChanged"), apply(dialog, dialog.pukFields, dialog::changePuk,
                "87654321", SoftHsmCard.PUK, SoftHsmCard.PUK));
        dialog.dispose();
    }

    @Test
    public void thePinIsChangedAWrongOneRefusedAndItIsUnblockedWithThePuk() throws Exception {
        CardManagementDialog dialog = open();
        Card card = dialog.cardCombo.getItemAt(0);
        assertEquals(Messages.bundle.getString("frmCard.pinChanged"), apply(dialog, dialog.pinFields, dialog::changePin,
                SoftHsmCard.PIN, "54321", "54321"));
        assertTrue(CardUtils.verifyPin(card, "54321"));
        // After the first change the PIN is 54321, so the old code 00000 is wrong and the dialog
        // must report that instead of changing anything.
        assertEquals(Messages.bundle.getString("frmCard.wrongCode"), apply(dialog, dialog.pinFields, dialog::changePin,
                "00000", "11111", "11111"));
        // Unblocking with the PUK sets the PIN back to SoftHsmCard.PIN, which the next verifyPin
        // confirms.
        assertEquals(Messages.bundle.getString("frmCard.pinUnblocked"), apply(dialog, dialog.unblockFields,
                dialog::unblockPin, SoftHsmCard.PUK, SoftHsmCard.PIN, SoftHsmCard.PIN));
        assertTrue(CardUtils.verifyPin(card, SoftHsmCard.PIN));
        dialog.dispose();
    }

    @Test
    public void malformedPersonalDataAreRefused() throws Exception {
        SoftHsmCard.pki();
        // The card is fetched straight from CardUtils, without the dialog, because only
        // createUserDataFile is under test.
        Card card = CardUtils.retriveCardList(SoftHsmCard.config(tmp.getRoot())).get(0);
        String[] empty = new String[16];
        Arrays.fill(empty, "");
        // With all sixteen values empty, the call returns its refusal as a string rather than
        // throwing.
        assertEquals("KO-I dati forniti son malformati", CardUtils.createUserDataFile(card, empty[0], empty[1], empty[2],
                empty[3], empty[4], empty[5], empty[6], empty[7], empty[8], empty[9], empty[10], empty[11], empty[12],
                empty[13], empty[14], empty[15]));
    }
}
