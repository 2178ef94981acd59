package com.jalnolix.mobiletogether.common;

/** Lets the user choose a file to open or a place to save one (extras OpenMode, CurrentDirectory, FileExtensionsLowerCase, SaveFileName). */
public class MobileTogetherOpenOrSaveFileActivity extends MobileTogetherActivityBase {
}
