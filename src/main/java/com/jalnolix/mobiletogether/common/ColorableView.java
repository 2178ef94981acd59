package com.jalnolix.mobiletogether.common;

/** Marks the input views whose colours the solution's style sets. */
interface ColorableView {
}
