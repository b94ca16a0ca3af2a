/*
 * Lifecycle events the banner controller reacts to.
 */
package com.caltavia.ttplugins.banners.control.interfaces

enum class BannerLifecycleEvent { PAUSE, RESUME, NEW_SESSION }
