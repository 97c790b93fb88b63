package rx.android.common

import android.support.v4.util.Pair
import android.view.View

/**
 * 在界面中:若实现该接口,则支持场景过度动画
 */
interface ISupportSceneTransition {
    /**
     * 获取需要进行场景过度的控件
     */
    fun getSceneView():Array<Pair<View,String>>
}
