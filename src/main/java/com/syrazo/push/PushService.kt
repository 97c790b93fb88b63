/*
 * Subclasses the JPush common service without overrides, inheriting all behaviour.
 */
package com.syrazo.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
