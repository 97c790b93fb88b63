/*
 * Lets a page supply its title text as a CharSequence.
 */
package com.astuetz;

public interface ITabTripListener {
	CharSequence getPageTitle();
}
