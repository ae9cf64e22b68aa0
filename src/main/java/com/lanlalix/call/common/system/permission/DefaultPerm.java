/*
 * Keeps every BasePerm behavior unchanged; PermManager returns it when no brand list matches.
 */
package com.lanlalix.call.common.system.permission;

public class DefaultPerm extends BasePerm {
}
