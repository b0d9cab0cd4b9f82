/*
 * Reads card ATRs through javax.smartcardio, using the default TerminalFactory. Both methods list
 * the terminals, connect to a card with any protocol, turn the ATR bytes into lowercase hex with
 * Hex.getHex, and disconnect in a finally block. An error while connecting to or reading one
 * terminal is logged and the scan moves on.
 */
package it.ralvanex.ca.pcsc;

import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class SCardUtils16 {

    private static final Logger logger = PellaVelLogger.get();

    /**
     * Returns one ATR for each terminal whose card connected. If listing the terminals throws
     * CardException, the error is logged and the empty list is returned.
     */
    public static List<String> retriveATR() {
        List atr = new LinkedList();
        try {
            TerminalFactory tf = TerminalFactory.getDefault();

            List lettori = tf.terminals().list();
            logger.info("Trovati lettori:" + lettori.size());
            Iterator iterator = lettori.iterator();
            while (iterator.hasNext()) {
                CardTerminal terminal = (CardTerminal) iterator.next();
                Card card = null;
                try {
                    // The "*" protocol lets the terminal use whichever protocol the card supports.
                    card = terminal.connect("*");
                    logger.info("Terminale connesso: " + terminal.getName());
                    byte[] bytes = card.getATR().getBytes();
                    String hex = Hex.getHex(bytes);
                    logger.info("Trovato ATR:" + hex);
                    atr.add(hex.toLowerCase());
                } catch (CardException e) {
                    logger.error(null, e);
                } catch (Exception e) {
                    logger.error(null, e);
                } finally {
                    if (card != null) {
                        // Passing false disconnects without resetting the card. A CardException
                        // here escapes the inner try and is caught by the outer handler, which
                        // ends the scan of the remaining terminals.
                        card.disconnect(false);
                    }
                }
            }
        } catch (CardException e) {
            logger.error(null, e);
        }
        return atr;
    }

    /**
     * Returns the ATR of a terminal whose name contains the trimmed alias, compared in upper case.
     * When several terminals match, the last one read wins, and the result stays empty if none
     * matches.
     */
    public static String retriveATR(String terminalAlias) {
        String atr = "";
        try {
            TerminalFactory tf = TerminalFactory.getDefault();

            List lettori = tf.terminals().list();
            logger.info("Trovati lettori:" + lettori.size());
            Iterator iterator = lettori.iterator();
            while (iterator.hasNext()) {
                CardTerminal terminal = (CardTerminal) iterator.next();
                Card card = null;
                try {

                    if (terminal.getName().toUpperCase().contains(terminalAlias.trim().toUpperCase())) {
                        card = terminal.connect("*");
                        logger.info("Terminale connesso: " + terminal.getName());
                        byte[] bytes = card.getATR().getBytes();
                        String hex = Hex.getHex(bytes);
                        logger.info("Trovato ATR:" + hex);
                        atr = hex.toLowerCase();
                    }
                } catch (CardException e) {
                    logger.error(null, e);
                } catch (Exception e) {
                    logger.error(null, e);
                } finally {
                    if (card != null) {
                        card.disconnect(false);
                    }
                }
            }
        } catch (CardException e) {
            logger.error(null, e);
        }
        return atr;
    }
}
