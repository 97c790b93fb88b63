/*
 * Lets callers show and hide a loading indicator without knowing its view.
 */
package com.telvoto.telvoto.merchant.base;

public interface LoadingController {
	void startLoading();

	void stopLoading();
}
