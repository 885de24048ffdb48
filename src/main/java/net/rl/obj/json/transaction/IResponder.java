/*
 * Marker interface that declares no methods.
 */
package net.rl.obj.json.transaction;

public interface IResponder {
}
