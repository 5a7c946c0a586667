/*
 * Holds one trigger name as a compile-time String constant.
 */
package br.com.lordetia.esmeralda.data;

public class DBTriggers {
    public static final String OS_TRIGGER = "check_manual_os";
}
