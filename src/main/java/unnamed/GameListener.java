/*
 * source is a menu id, or -1, and action is a button id.
 */
package unnamed;

/**
 * Receives the actions of buttons and menus.
 */
public interface GameListener {
	void handleMenuAction(int source, int action);
}
