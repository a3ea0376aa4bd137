/*
 * Empty class with no fields or methods; it carries no data.
 */
package se.cytatia.bim.domain.model;

public class Push {}
