/*
 * A stand-in for the JPush client SDK's cn.jpush.android.api.TagAliasCallback (the SDK is not
 * served here).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
