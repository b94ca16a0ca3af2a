package com.caltavia.ttplugins.adproviders

/** The side of a two-mediation provider: the primary (MAX) one, CloudX, or neither. */
enum class AdSourceType { PRIMARY, CLOUDX, NONE }
