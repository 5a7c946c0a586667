/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package br.com.lordetia.esmeralda.data;

public final class TMOS$$ExternalSyntheticBackport0 {}
