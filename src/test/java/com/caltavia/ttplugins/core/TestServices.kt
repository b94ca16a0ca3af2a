package com.caltavia.ttplugins.core

/** Registers what another module would register: the optional modules' services. */
fun TTPServiceManager.ServiceMap.put(service: Any, vararg types: Class<*>) = register(service, *types)
