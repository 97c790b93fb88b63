package com.astuetz;

import android.support.v4.app.Fragment;

/**
 * <p>抽象类实现标签页的接口</p>
 */
public abstract class TabTripFragment extends Fragment implements ITabTripListener {

}
