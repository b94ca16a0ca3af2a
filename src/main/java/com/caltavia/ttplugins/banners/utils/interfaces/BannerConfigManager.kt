package com.caltavia.ttplugins.banners.utils.interfaces

/** Holds the banners' configuration. */
interface BannerConfigManager
