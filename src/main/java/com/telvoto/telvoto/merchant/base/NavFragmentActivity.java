/*
 * A navigation-bar screen that adds nothing to NavigationBarActivity.
 */
package com.telvoto.telvoto.merchant.base;

public class NavFragmentActivity extends NavigationBarActivity {
}
