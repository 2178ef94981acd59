/*
 * Collects events from UI controls, media playback, text-to-speech, audio recording, NFC, push
 * notifications, purchases and settings changes, then hands them to the working activity one per
 * call. Each enqueue method builds a fresh MyAsyncActionEvent, sets its type, usually a subtype,
 * and any payload, then appends it. A consumer calls processNext to poll the head and dispatch it
 * by type and subtype, mostly to a GetApi callback whose long[] result goes to applyApiResult. The
 * has-methods only scan pending events and never remove them. Queue operations are thread-safe as
 * ConcurrentLinkedQueue guarantees, but idleDelay is a plain field that processNext resets to 1000
 * when polling empties the queue.
 */
package com.jalnolix.mobiletogether.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Queue of asynchronous events that are handed to the working activity one at a time.
*/
class AsyncActionQueue extends ConcurrentLinkedQueue<MyAsyncActionEvent>
{
    /** Delay, reset to its default once the queue runs empty
    */
    long idleDelay = 1000;

    /**
     * Queues an action with no payload; processNext resolves the target instance and view when it
     * dispatches, not from anything recorded here.
     */
    void enqueueCheckBoxClick()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlCheckBox_OnClick;
        add(editEvent);
    }
    /**
     * The boolean travels in the event's value field and is passed unchanged to applyRowUpdate
     * together with the instance loaded at dispatch.
     */
    void enqueueControlClick(boolean editEventValue)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControl_OnClick;
        editEvent.value = editEventValue;
        add(editEvent);
    }
    /**
     * Dispatched to onRadioButtonClick with the view registered for the instance stored under key
     * 1.
     */
    void enqueueRadioButtonClick()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlRadioButton_OnClick;
        add(editEvent);
    }
    /**
     * Dispatched to onToggleButtonClick, using the same key 1 instance lookup as the other control
     * clicks.
     */
    void enqueueSwitchClick()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlSwitch_OnClick;
        add(editEvent);
    }
    /**
     * Dispatched to showDialogForView for the view of the instance stored under key 1.
     */
    void enqueueTimeClick()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlTime_OnClick;
        add(editEvent);
    }
    /**
     * Dispatched as an action that ends in startActionLoad.
     */
    void enqueueRefreshPressed()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nRefreshButton_Pressed;
        add(editEvent);
    }
    /**
     * Dispatched as an action that ends in startActionOpen.
     */
    void enqueueSubmitPressed()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nSubmitButton_Pressed;
        add(editEvent);
    }
    /**
     * Carries no subtype or payload; the changed nodes are fetched from the API only when
     * processNext handles the event.
     */
    void enqueueAsyncDataChanges()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAsyncProcessInstanceDataChanges;
        add(editEvent);
    }
    /**
     * Completion becomes a call to onAudioRecordingFinished when processed.
     */
    void enqueueAudioRecordingCompleted()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAudioRecording;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        add(editEvent);
    }
    /**
     * Handled only for the k_nCompleted subtype set here; processNext forwards it to
     * onNfcPushMessageCompleted.
     */
    void enqueueNfcPushCompleted()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nNFCPushCompleted;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        add(editEvent);
    }
    /**
     * Its presence is what hasPhoneSettingsChanged and hasPendingUpdates look for.
     */
    void enqueuePhoneSettingsChanged()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nPhoneSettingsChanged;
        add(editEvent);
    }
    /**
     * Detected by hasReloadPending and dispatched to reloadPageOnReshow.
     */
    void enqueueReloadOnReshow()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nReloadPageOnReshow;
        add(editEvent);
    }
    /**
     * Shares type k_nTextToSpeech with the started and error events; the subtype picks the API
     * callback.
     */
    void enqueueTextToSpeechCompleted()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nTextToSpeech;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        add(editEvent);
    }
    void enqueueTextToSpeechStarted()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nTextToSpeech;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nStarted;
        add(editEvent);
    }


    /**
     * True as soon as one of four kinds waits anywhere in the queue; each check scans from the
     * head, so one call can walk the queue up to four times. A push notification counts only when
     * the first queued one carries no data map.
     */
    boolean hasPendingUpdates()
    {
        return hasPhoneSettingsChanged() || hasReloadPending() || hasPendingPushNotification() || hasAsyncDataChanges();
    }

    boolean hasAsyncDataChanges()
    {
        return findFirstEvent(MyAsyncActionEvent.EventType.k_nAsyncProcessInstanceDataChanges) != null;
    }

    boolean hasPhoneSettingsChanged()
    {
        return findFirstEvent(MyAsyncActionEvent.EventType.k_nPhoneSettingsChanged) != null;
    }

    boolean hasPendingPushNotification()
    {
        // Only the first push notification in queue order is examined: if it has data and a later
        // one has none, the result is still false.
        MyAsyncActionEvent event = findFirstEvent(MyAsyncActionEvent.EventType.k_nPushNotification);
        return event!=null && event.data==null;
    }

    boolean hasReloadPending()
    {
        return findFirstEvent(MyAsyncActionEvent.EventType.k_nReloadPageOnReshow) != null;
    }

    /**
     * Copies into a new list, so the caller can iterate or keep it while other threads keep adding
     * or polling; the queue's weakly consistent iterator may or may not include events added
     * during the copy.
     */
    ArrayList<MyAsyncActionEvent> snapshot()
    {
        return new ArrayList<>(this);
    }

    /**
     * The progress value is stored on the event and given to handleRepeatingClick at dispatch.
     */
    void enqueueSeekBarUpdate(int newProgress)
    {

        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlSeekBar_UpdateProgress;
        editEvent.progress = newProgress;
        add(editEvent);

    }
    /**
     * The audioId is passed back to onAudioStarted so the API can match it to the playback it
     * started.
     */
    void enqueueAudioStarted(int audioId)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAudio;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nStarted;
        editEvent.audioId = audioId;
        add(editEvent);
    }
    void enqueueDateClick()
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nDesignControlDate_OnClick;
        add(editEvent);
    }
    /**
     * The flag is stored on the event and becomes the argument of refreshPage when the event is
     * processed.
     */
    void enqueueBackPressed(boolean isSubmissionPart)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAction;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nBackButton_Pressed;
        editEvent.flag = isSubmissionPart;
        add(editEvent);
    }
    void enqueueAudioCompleted(int audioId)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAudio;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        editEvent.audioId = audioId;
        add(editEvent);
    }
    /**
     * Both the id and the message reach onAudioError together at dispatch.
     */
    void enqueueAudioError(int audioId, String message)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAudio;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nError;
        editEvent.audioId = audioId;
        editEvent.message = message;
        add(editEvent);

    }
    void enqueueTextToSpeechError(String message)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nTextToSpeech;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nError;
        editEvent.message = message;
        add(editEvent);
    }
    /**
     * The videoId is later used as a key for loadInstanceDataInfo; if no instance is stored under
     * it by dispatch time, the event is dropped.
     */
    void enqueueVideoStarted(long videoId)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nVideo;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nStarted;
        editEvent.videoId = videoId;
        add(editEvent);
    }
    /**
     * The message is handed to onAudioRecordingError at dispatch.
     */
    void enqueueAudioRecordingError(String message)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nAudioRecording;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nError;
        editEvent.message = message;
        add(editEvent);
    }
    /**
     * Processing this event also clears the instance stored for the id, so a later event for the
     * same id is dropped.
     */
    void enqueueVideoCompleted(long videoId)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nVideo;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        editEvent.videoId = videoId;
        add(editEvent);
    }
    void enqueueVideoError(long videoId, String message)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nVideo;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nError;
        editEvent.videoId = videoId;
        editEvent.message = message;
        add(editEvent);
    }

    /**
     * The message object is kept as is and converts itself through exportToApi when processed.
     */
    void enqueueNfcMessage(MobileTogetherNfcMessage msg)
    {
        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nNFCMessageReceived;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        editEvent.nfcMessage = msg;
        add(editEvent);
    }

    /**
     * A null map is allowed: such an event counts as pending in hasPendingPushNotification, and
     * processNext then skips applyExternalInfo.
     */
    void enqueuePushNotification(HashMap<String,String> data)
    {

        MyAsyncActionEvent editEvent = new MyAsyncActionEvent();
        editEvent.type = MyAsyncActionEvent.EventType.k_nPushNotification;
        editEvent.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        editEvent.data = data;
        add(editEvent);
    }
    /**
     * The arguments are spread over the generic event fields (hResult in purchaseId, state in
     * message, productIds in arguments) and are read back from them in the same order for
     * onPurchaseUpdated.
     */
    void enqueuePurchaseUpdated(int hResult, String state, String[] productIds)
    {
        MyAsyncActionEvent ev = new MyAsyncActionEvent();
        ev.type = MyAsyncActionEvent.EventType.k_nPurchaseUpdated;
        ev.subtype = MyAsyncActionEvent.EventSubtype.k_nCompleted;
        ev.message = state;
        ev.arguments = productIds;
        ev.purchaseId = hResult;
        add(ev);
    }

    //if multiple, return first
    private MyAsyncActionEvent findFirstEvent(MyAsyncActionEvent.EventType type)
    {
        // Linear scan in FIFO order, so the oldest matching event wins and the cost grows with
        // queue length.
        for (MyAsyncActionEvent queued : this)
        {
            if (queued.type == type)
            {
                return queued;
            }
        }
        return null;
    }

    /**
     * Processes next queue entry
     *
     * @return false if a video event no longer has an instance, true otherwise
     */
    boolean processNext(MobileTogetherWorkingActivity activity)
    {
        MyAsyncActionEvent editEvent;

        // Precondition: the queue must hold an event, because poll returns null on an empty queue
        // and the switch below reads its type.
        editEvent = poll();

        // Checked after the removal, so taking the last event restores the default delay; e.g. a
        // queue of one event reaches 1000 after this call.
        if (isEmpty())
        {
            idleDelay = 1000;
        }

        // Types or subtypes with no matching case fall through and the event is discarded with a
        // true result.
        switch (editEvent.type)
        {
            case k_nPhoneSettingsChanged:
            {
                activity.applyApiResult(activity.GetApi().onPhoneSettingsChanged());
            }
            break;

            case k_nReloadPageOnReshow:
            {
                activity.applyApiResult(activity.GetApi().reloadPageOnReshow());
            }
            break;

            case k_nAsyncProcessInstanceDataChanges:
            {
                // The changed nodes are read now, when the event is processed rather than when it
                // was queued; a null result means there is nothing to apply.
                long[] changedNodes = activity.GetApi().getAsyncInstanceDataChanges(false);
                if (changedNodes != null)
                {
                    MobileTogetherWorkingActivity.getInstance().applyApiResult(changedNodes);
                }
            }
            break;

            case k_nAudio:
            {
                // Any subtype other than started, completed or error is ignored here.
                switch (editEvent.subtype)
                {
                    case k_nStarted:
                    {
                        long[] msg = activity.GetApi().onAudioStarted(editEvent.audioId);
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nCompleted:
                    {
                        long[] msg = activity.GetApi().onAudioCompleted(editEvent.audioId);
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nError:
                    {
                        long[] msg = activity.GetApi().onAudioError(editEvent.audioId, editEvent.message);
                        activity.applyApiResult(msg);
                    }
                }
            }
            break;

            case k_nTextToSpeech:
            {
                switch (editEvent.subtype)
                {
                    case k_nStarted:
                    {
                        long[] msg = activity.GetApi().onTextToSpeechStarted();
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nCompleted:
                    {
                        long[] msg = activity.GetApi().onTextToSpeechCompleted();
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nError:
                    {
                        long[] msg = activity.GetApi().onTextToSpeechError(editEvent.message);
                        activity.applyApiResult(msg);
                    }
                }
            }
            break;

            case k_nAudioRecording:
            {
                switch (editEvent.subtype)
                {
                    case k_nCompleted:
                    {
                        long[] msg = activity.GetApi().onAudioRecordingFinished();
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nError:
                    {
                        long[] msg = activity.GetApi().onAudioRecordingError(editEvent.message);
                        activity.applyApiResult(msg);
                    }
                }
            }
            break;

            case k_nVideo:
            {
                // The id is looked up for each event; the video's completion or error clears its
                // mapping, so events that come after it are dropped.
                long videoInstance = activity.GetApi().loadInstanceDataInfo(editEvent.videoId);
                if (editEvent.subtype != MyAsyncActionEvent.EventSubtype.k_nStarted)
                    activity.GetApi().saveInstanceDataInfo(0, editEvent.videoId);
                // The event has already been polled, so returning false discards it rather than
                // retrying.
                if (videoInstance == 0)
                {
                    return false;//no instance for this video any more
                }

                switch (editEvent.subtype)
                {
                    // Started is the one subtype that leaves the stored instance in place, so a
                    // later completion or error for the same id can still be resolved.
                    case k_nStarted:
                    {
                        long[] msg = activity.GetApi().onVideoStarted(videoInstance);
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nCompleted:
                    {
                        long[] msg = activity.GetApi().onVideoCompleted(videoInstance);
                        activity.applyApiResult(msg);
                    }
                    break;
                    case k_nError:
                    {
                        long[] msg = activity.GetApi().onVideoError(videoInstance, editEvent.message);
                        activity.applyApiResult(msg);
                    }
                }
            }
            break;

            case k_nNFCPushCompleted:
            {
                switch (editEvent.subtype)
                {
                    case k_nCompleted:
                    {
                        long[] msg = activity.GetApi().onNfcPushMessageCompleted();
                        activity.applyApiResult(msg);
                    }
                    break;
                }
            }
            break;

            case k_nNFCMessageReceived:
            {
                switch (editEvent.subtype)
                {
                    case k_nCompleted:
                    {
                        // The NFC message builds the API call itself and returns the same kind of
                        // result array as the other callbacks.
                        long[] msg = editEvent.nfcMessage.exportToApi(activity.GetApi());
                        activity.applyApiResult(msg);
                    }
                    break;
                }
            }
            break;

            case k_nPushNotification:
            {
                switch (editEvent.subtype)
                {
                    case k_nCompleted:
                    {

                        // The external data is applied before onPushNotification runs, so that
                        // callback is invoked after the values are set.
                        if (editEvent.data != null)
                        {
                            activity.GetApi().applyExternalInfo(editEvent.data);
                        }
                        long[] msg = activity.GetApi().onPushNotification();
                        activity.applyApiResult(msg);
                    }
                    break;
                }
            }
            break;

            case k_nPurchaseUpdated:
            {
                switch (editEvent.subtype)
                {
                    case k_nCompleted:
                    {

                        // Arguments return in the order enqueuePurchaseUpdated stored them: result
                        // code, state, product ids.
                        long[] msg = activity.GetApi().onPurchaseUpdated(editEvent.purchaseId, editEvent.message, editEvent.arguments);
                        activity.applyApiResult(msg);
                    }
                    break;
                }
            }
            break;

            case k_nAction:
            {
                // Every action subtype resolves its control through the instance stored under key
                // 1 and the view registered for it in viewsById, taken at dispatch time rather
                // than at enqueue time.
                long mainScreenInstance = activity.GetApi().loadInstanceDataInfo(1);

                switch (editEvent.subtype)
                {
                    case k_nDesignControlSwitch_OnClick:
                    {
                        activity.onToggleButtonClick(mainScreenInstance, activity.viewsById.get(mainScreenInstance));
                    }
                    break;

                    case k_nDesignControl_OnClick:
                    {
                        activity.applyRowUpdate(mainScreenInstance, editEvent.value);
                    }
                    break;

                    case k_nDesignControlCheckBox_OnClick:
                    {
                        activity.onCheckBoxClick(mainScreenInstance, activity.viewsById.get(mainScreenInstance));
                    }
                    break;

                    case k_nDesignControlRadioButton_OnClick:
                    {
                        activity.onRadioButtonClick(mainScreenInstance, activity.viewsById.get(mainScreenInstance));
                    }
                    break;

                    case k_nDesignControlDate_OnClick:
                    {
                        activity.showContextDialog(activity.viewsById.get(mainScreenInstance));
                    }
                    break;

                    case k_nDesignControlTime_OnClick:
                    {
                        activity.showDialogForView(activity.viewsById.get(mainScreenInstance));
                    }
                    break;

                    case k_nDesignControlSeekBar_UpdateProgress:
                    {
                        activity.handleRepeatingClick(mainScreenInstance, activity.viewsById.get(mainScreenInstance), editEvent.progress);
                    }
                    break;

                    // The flag recorded by enqueueBackPressed decides how refreshPage runs.
                    case k_nBackButton_Pressed:
                    {
                        activity.refreshPage(editEvent.flag);
                    }
                    break;

                    case k_nSubmitButton_Pressed:
                    {
                        activity.startActionOpen();
                    }
                    break;

                    case k_nRefreshButton_Pressed:
                    {
                        activity.startActionLoad();
                    }
                    break;
                }
            }
            break;
        }

        // Reached for every event except a video event whose instance is gone.
        return true;
    }
}
