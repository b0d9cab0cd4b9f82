/*
 * Hands every caller one shared SLF4J logger named PellaVel, created once when the class loads.
 */
package it.ralvanex.ca.utils.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's one logger.
 */
public final class PellaVelLogger {

	private static final Logger LOGGER = LoggerFactory.getLogger("PellaVel");

	private PellaVelLogger() {
	}

	public static Logger get() {
		return LOGGER;
	}
}
