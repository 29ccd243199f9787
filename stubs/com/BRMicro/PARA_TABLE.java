/*
 * Stand-in for the fingerprint driver's parameter table (com.BRMicro.PARA_TABLE). Nothing reads
 * the table, so it has no members.
 */
package com.BRMicro;

public class PARA_TABLE {
}
