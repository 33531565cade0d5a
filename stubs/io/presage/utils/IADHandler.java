/*
 * Stand-in for the Presage ad SDK's answer interface (see io.presage.Presage): what an ad
 * request ends in.
 */
package io.presage.utils;

public interface IADHandler {
	void onAdFound();

	void onAdNotFound();

	void onAdClosed();
}
