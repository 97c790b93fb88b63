// Stand-in for youth Banner 1.4 (com.youth.banner:banner), which no registry here serves:
// the click callback of the image banner.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
