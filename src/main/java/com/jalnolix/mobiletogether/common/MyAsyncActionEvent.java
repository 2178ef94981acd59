/*
 * Plain data holder for one event with no constructor or checks: the type says which event it is
 * and the subtype refines it (started, completed, error, or a button or control click), while the
 * other package-visible fields are loose payload slots. A reader must know from the type and
 * subtype which slots were set; the rest keep Java's defaults of false, 0 or null.
 */
package com.jalnolix.mobiletogether.common;

import java.util.HashMap;

/** One queued UI, media, NFC, push or purchase event; AsyncActionQueue fills and reads it. */
class MyAsyncActionEvent
{
    enum EventType { k_nAction, k_nAsyncProcessInstanceDataChanges, k_nAudio, k_nAudioRecording, k_nNFCMessageReceived,
        k_nNFCPushCompleted, k_nPhoneSettingsChanged, k_nPushNotification, k_nReloadPageOnReshow, k_nTextToSpeech,
        k_nVideo, k_nPurchaseUpdated }

    enum EventSubtype { k_nStarted, k_nCompleted, k_nError, k_nBackButton_Pressed, k_nSubmitButton_Pressed,
        k_nRefreshButton_Pressed, k_nDesignControl_OnClick, k_nDesignControlCheckBox_OnClick,
        k_nDesignControlRadioButton_OnClick, k_nDesignControlSwitch_OnClick, k_nDesignControlDate_OnClick,
        k_nDesignControlTime_OnClick, k_nDesignControlSeekBar_UpdateProgress }

    EventType type;
    EventSubtype subtype;
    boolean value;
    boolean flag;
    int progress;
    int audioId;
    long videoId;
    String message;
    MobileTogetherNfcMessage nfcMessage;
    HashMap<String, String> data;
    String[] arguments;
    int purchaseId;
}
