/*
 * Codes that TTPErrorCenter.recordErrorCode logs and writes as breadcrumbs.
 */
package com.caltavia.ttplugins.core.common;

public enum TTPErrorCode {
    Monetization_Backfill_Load
}
