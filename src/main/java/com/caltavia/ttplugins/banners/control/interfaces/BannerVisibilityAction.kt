/*
 * Unity's request to show or hide banners.
 */
package com.caltavia.ttplugins.banners.control.interfaces

enum class BannerVisibilityAction { SHOW, HIDE }
