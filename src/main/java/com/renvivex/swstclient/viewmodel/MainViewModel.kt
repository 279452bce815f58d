/*
 * Holds state for the main screen: a LiveData of network signal quality, a LiveData asking the UI
 * to show a connection guide after an NFC tag is read, and a pending jump for content received
 * through quick share. handleQuickShare either opens the photo, audio/video or document screen at
 * once or, without forceJump, saves the target intent and entity. A later forced call then replays
 * the saved target through continueJump. After a jump, isHandle blocks further quick-share
 * handling until reset clears it together with the saved target and the guide value.
 */
package com.renvivex.swstclient.viewmodel

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.cvte.libcongestioncontroller.NetworkChangeCallback
import com.cvte.libcongestioncontroller.model.TrafficInfo
import com.cvte.libcongestioncontroller.model.TrafficNetworkStatus
import com.excshare.nfclib.bean.NfcBean
import com.jalmezo.module_quickshare.model.AudioEntity
import com.jalmezo.module_quickshare.model.DocumentEntity
import com.jalmezo.module_quickshare.model.PhotoEntity
import com.jalmezo.module_quickshare.model.VideoEntity
import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.fragment.ConnectFragment
import com.renvivex.swstclient.module.av.activity.AVActivity
import com.renvivex.swstclient.module.base.component.action.HeartbeatAction
import com.renvivex.swstclient.module.base.component.EventBus
import com.renvivex.swstclient.module.document.activity.DocumentListActivity
import com.renvivex.swstclient.module.photo.activity.PhotoActivity
import com.renvivex.swstclient.module.photo.model.Photo
import com.renvivex.swstclient.util.QuickShareConverter
import com.thanosfisherman.wifiutils.WifiUtils

import java.util.ArrayList

class MainViewModel(private val app: Application): AndroidViewModel(app), NetworkChangeCallback {

    companion object {
        private const val TAG = "MainViewModel"
    }

    /**
     * Observers receive null after resetNfcDialogGuide, which marks that no guide request is
     * pending.
     */
    val showDialogGuide: MutableLiveData<NfcInfo> = MutableLiveData()

    /**
     * Starts at Unknown and is written with postValue, so its writers may run off the main thread.
     */
    val signalLevel: MutableLiveData<TrafficNetworkStatus> = MutableLiveData(TrafficNetworkStatus.Unknown)

    /**
     * The pending jump target and shared entity saved when forceJump is false. Both fields are set
     * together and cleared together by onHandleJump and reset.
     */
    private var jumpIntentSave: Intent? = null
    private var parcelableSave: Parcelable? = null

    /**
     * Once true, handleQuickShare returns at once on every call until reset sets it back to false.
     */
    var isHandle = false

    /**
     * Receives the DocumentListActivity intent for documents; no activity is started here for
     * them. It is cleared in onCleared.
     */
    var docListener: ((Intent) -> Unit)? = null

    // Without forceJump the target is only saved, to be resumed by continueJump later
    private fun handleIntent(activity: Activity, intent: Intent, forceJump: Boolean) {
        // A missing extra, or an entity of any other type, matches no branch, so nothing is opened
        // or saved.
        val parcelable =
            intent.getParcelableExtra<Parcelable>("key_share_entity")
        when (parcelable) {
            is PhotoEntity -> {
                val jumpIntent = Intent(activity, PhotoActivity::class.java)
                setJumpIntent(intent, jumpIntent)
                if (forceJump) {
                    val list = ArrayList<Photo>().apply {
                        add(QuickShareConverter.toPhoto(parcelable))
                    }
                    // The preview gets a one-element list and starts at position 0.
                    PhotoActivity.startPhotoPreview(activity, jumpIntent, 0, list)
                    onHandleJump()
                } else {
                    jumpIntentSave = jumpIntent
                    parcelableSave = parcelable
                    // The flag stays false so that a later forced call is not blocked.
                    isHandle = false
                }
            }

            is VideoEntity, is AudioEntity -> {
                val jumpIntent = Intent(activity, AVActivity::class.java)
                setJumpIntent(intent, jumpIntent)
                if (forceJump) {
                    AVActivity.startPlayer(
                        activity,
                        QuickShareConverter.toMedia(parcelable),
                        jumpIntent
                    )
                    onHandleJump()
                } else {
                    jumpIntentSave = jumpIntent
                    parcelableSave = parcelable
                    isHandle = false
                }
            }

            is DocumentEntity -> {
                val jumpIntent = Intent(activity, DocumentListActivity::class.java)
                setJumpIntent(intent, jumpIntent)
                if (forceJump) {
                    // If docListener is null, nothing is opened, but onHandleJump still marks the
                    // share as handled.
                    docListener?.invoke(jumpIntent)
                    onHandleJump()
                } else {
                    jumpIntentSave = jumpIntent
                    parcelableSave = parcelable
                    isHandle = false
                }
            }
        }
    }

    /**
     * Replays a saved jump using the saved intent and entity rather than the current intent. Its
     * branches match the forced paths of handleIntent.
     */
    private fun continueJump(activity: Activity, jumpIntent: Intent, parcelable: Parcelable) {
        when (parcelable) {
            is PhotoEntity -> {
                val list = ArrayList<Photo>().apply {
                    add(QuickShareConverter.toPhoto(parcelable))
                }
                PhotoActivity.startPhotoPreview(activity, jumpIntent, 0, list)
                onHandleJump()
            }

            is VideoEntity, is AudioEntity -> {
                AVActivity.startPlayer(
                    activity,
                    QuickShareConverter.toMedia(parcelable),
                    jumpIntent
                )
                onHandleJump()
            }

            is DocumentEntity -> {
                docListener?.invoke(jumpIntent)
                onHandleJump()
            }
        }
    }

    /**
     * Marks the share as consumed and drops the saved target so it cannot be replayed.
     */
    private fun onHandleJump() {
        isHandle = true
        jumpIntentSave = null
        parcelableSave = null
    }

    /**
     * Copies the incoming intent's MIME type and data URI onto the target, so the opened screen
     * receives the same content.
     */
    private fun setJumpIntent(intent: Intent, jumpIntent: Intent) {
        val type = intent.type
        jumpIntent.type = type
        jumpIntent.setDataAndType(
            intent.data,
            type
        )
    }

    fun connectedToServer() {
        signalLevel.postValue(TrafficNetworkStatus.Excellent)
    }

    fun disconnectFromServer() {
        signalLevel.postValue(TrafficNetworkStatus.Unknown)
    }

    /**
     * Null beans are ignored, and the ssid "eth" selects the Ethernet guide. If Wi-Fi is already
     * on the tag's network, the fragment connects directly. Otherwise, if the fragment approves,
     * the password is copied to the clipboard and the hotspot guide is posted once the clipboard
     * reports a change.
     */
    fun handleNfcBean(nfcBean: NfcBean?, connectFragment: ConnectFragment) {
        XLog.debug(
            TAG, "handleNfcBean: $nfcBean"
        )
        nfcBean ?: return
        if (nfcBean.ssid == "eth") {
            showDialogGuide.postValue(NfcInfo(true,  showEthernetGuide = true))
        } else {
            if (WifiUtils.withContext(app).isWifiConnected(nfcBean.ssid)) {
                XLog.debug(
                    TAG, "wifi already connected to ${nfcBean.ssid}"
                )
                connectFragment.connectToAp(nfcBean.apIp, nfcBean.port, 4, true)
            } else {
                XLog.debug(
                    TAG, "wifi not connected to ${nfcBean.ssid}"
                )
                if (connectFragment.shouldGuideToHotspot(nfcBean)) {
                    val clipboardManager = app.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    // Registered before setPrimaryClip so it sees this very change. It removes
                    // itself after its first callback, so each registration posts at most one
                    // guide.
                    clipboardManager.addPrimaryClipChangedListener(object :
                        ClipboardManager.OnPrimaryClipChangedListener {
                        override fun onPrimaryClipChanged() {
                            XLog.debug(
                                TAG, "onPrimaryClipChanged==========="
                            )
                            showDialogGuide.postValue(
                                NfcInfo(
                                    true,
                                    nfcBean.ssid,
                                    nfcBean.password
                                )
                            )
                            clipboardManager.removePrimaryClipChangedListener(this)
                        }
                    })
                    val clip = ClipData.newPlainText("password", nfcBean.password)
                    clipboardManager.setPrimaryClip(clip)
                } else {
                    XLog.debug(
                        TAG, "should not guide to hotspot connect"
                    )
                }
            }
        }
    }

    /**
     * Entry point for quick-share intents. With forceJump and a saved target, the saved target is
     * replayed and the given intent is ignored. Without forceJump, a matching intent is only
     * recorded, replacing any earlier saved target.
     */
    fun handleQuickShare(
        activity: Activity,
        intent: Intent,
        forceJump: Boolean
    ) {
        if (isHandle) {
            return
        }
        if (forceJump && jumpIntentSave != null && parcelableSave != null) {
            continueJump(activity, jumpIntentSave!!, parcelableSave!!)
            return
        }
        handleIntent(activity, intent, forceJump)
    }

    override fun onCleared() {
        super.onCleared()
        // Drops the listener so the view model no longer holds whatever the listener captures.
        docListener = null
    }

    override fun onNetworkChanged(trafficInfo: TrafficInfo) {
        XLog.debug(
            TAG, "onNetworkChanged: $trafficInfo"
        )
        // Because the status is posted, this callback may run on any thread.
        signalLevel.postValue(trafficInfo.trafficStatus)
    }

    fun registerNetworkMonitor() {
        val eventBus = EventBus.getInstance()
        val action = HeartbeatAction<Any>(
            "heartbeat_logic.register_network_monitor",
            null
        )
        // Passes this view model, a NetworkChangeCallback, as the action's parameter.
        action.setParams(this)
        eventBus.post(action)
    }

    /**
     * Clears the handled flag and any saved jump so the next quick share is processed, then clears
     * the guide request.
     */
    fun reset(){
        isHandle = false
        jumpIntentSave = null
        parcelableSave = null
        resetNfcDialogGuide()
    }

    fun resetNfcDialogGuide() {
        // Uses setValue rather than postValue, so both this method and reset must be called on the
        // main thread.
        showDialogGuide.value = null
    }
}
