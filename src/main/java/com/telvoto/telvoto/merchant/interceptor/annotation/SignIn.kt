/*
 * A class marker kept at runtime so AuthRouterGuard can read it by reflection.
 */
package com.telvoto.telvoto.merchant.interceptor.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SignIn(val value: Boolean = true)
