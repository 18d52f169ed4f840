package com.rensalia.cime;

/**
 * The region's page for the regions that have no page class of their own; the load item fills
 * the fields that Browser knows.
 */
public class BrowserGeneric extends Browser {
}
