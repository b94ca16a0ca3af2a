package com.caltavia.ttplugins.banners.control.interfaces

/** What decides which banner shows, and where. */
interface BannerControl
