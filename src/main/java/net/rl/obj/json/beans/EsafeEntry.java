/*
 * Bean with no fields, constructor or methods of its own.
 */
package net.rl.obj.json.beans;

public class EsafeEntry {
}
