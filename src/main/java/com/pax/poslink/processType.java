package com.pax.poslink;

/** Which request a PosLink carries. */
enum processType {
    UNKNOWN, PAYMENT, MANAGE, BATCH, REPORT
}
