/*
 * Opens a screen with the base navigation bar and sets no content of its own in onCreate.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;

import com.telvoto.telvoto.merchant.base.NavigationBarActivity;

public class TermsAndPolicyActivity extends NavigationBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
