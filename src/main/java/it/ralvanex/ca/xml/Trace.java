/*
 * Sends messages and exceptions to the shared logger, always at error level. The exception form
 * logs a null message.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import org.slf4j.Logger;

public class Trace {
   
    private final static Logger logger = PellaVelLogger.get();
     
    public static void print(Exception e) {
        logger.error(null, e);
    }
    
    public static void print(String msg) {
        logger.error(msg);
    }
     
}
