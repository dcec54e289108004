/*
 * Posts trip state change notifications through one shared AlertHelper, keeps track of the single
 * alert that is running, and creates, inspects or opens the settings of the notification channels
 * those alerts use. The path is init(type), which picks the duration and sound, then start, which
 * checks the notifications preference and the running alert before addNotification builds and
 * posts the notification and scheduleStop plans its removal. The running type and duration, the
 * timer, the NotificationManager and the one-minute handler all live on the instance, so stop,
 * cancel and cancelAll reset state shared by every caller. init has to run before start, because
 * start does nothing while no type is set.
 */
package fr.calnofen.allexi.helper

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.main.prefs
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logi
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.wakeUpScreen
import fr.calnofen.allexi.utils.Variables

import java.util.Timer
import java.util.TimerTask

class AlertHelper {

    companion object {
        /**
         * Created on the first get or init and shared afterwards, so every caller reads and
         * changes the same alert state.
         */
        private var instance: AlertHelper? = null

        // SOUND DURATION
        object SoundDuration {
            /**
             * start compares these values with >, so a higher number counts as a longer alert, and
             * only NOTIFICATION selects the notification sound instead of the ringtone.
             */
            const val NOTIFICATION = 0        // Durée du son de la notification
            const val FIVE_SECONDS = 1        // 5 secondes
            const val UNLIMITED = 2            // Son en boucle jusqu'au cancel
            const val POP_UP = 3            // Son pour le pop up de changement d'état
        }

        /**
         * Each type is also used as the notification id for notify and cancel.
         */
        const val TYPE_CURRENT_TRIP_STATE_CHANGE = 437649
        const val TYPE_OTHER_TRIP_STATE_CHANGE = 437650

        /**
         * Returns the shared instance without changing its type, duration or sound.
         */
        fun get(): AlertHelper {
            if (instance == null) instance = AlertHelper()
            return instance!!
        }

        /**
         * Creates the instance if needed and reconfigures it, so the type given here replaces the
         * one used by later start calls from anywhere.
         */
        fun init(type: Int? = null): AlertHelper {
            if (instance == null) instance = AlertHelper()
            instance!!.init(type)
            return instance!!
        }

        const val TAG = "AlertHelper"
    }

    // Alert Info
    private var type: Int? = null
    private var duration = SoundDuration.NOTIFICATION
    private val defaultRingtone by lazy { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) }
    private val defaultNotification by lazy { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) }
    /**
     * Must stay below the two lazy properties, because property initialisers run in order and
     * getDefaultSound reads their delegates. Since duration starts at NOTIFICATION, the first
     * value is the default notification URI.
     */
    private var sound = getDefaultSound(duration)

    /**
     * Both fields are null together when no alert is running; start sets them and stop clears
     * them.
     */
    private var runningType: Int? = null
    private var runningDuration: Int? = null

    private var timer: Timer? = null
    private var notifyMgr: NotificationManager? = null
    private var mTakingTime: Handler? = null

    // Configuration facultative
    private fun init(type: Int?) {
        // The type is stored even when it is unknown, in which case duration and sound keep their
        // previous values.
        this.type = type

        when (type) {
            Companion.TYPE_CURRENT_TRIP_STATE_CHANGE -> setDurationAndSound()
            Companion.TYPE_OTHER_TRIP_STATE_CHANGE -> setDurationAndSound()
            else -> loge(TAG, "Type non connu")
        }
    }

    // Run it to see spinner take long time
    private val mRunnableTakingTime = Runnable {
        // Runs on the main looper after one minute and only changes the label while the app is
        // flagged as running.
        if (Variables.IS_APP_RUNNING) {
            CommandFragment.runOnUI {
                CommandFragment.instance.mLibelle?.text = CommandFragment.instance.getString(R.string.search_taking_time)
            }
        }
    }

    /**
     * With the current mapping, both known types use duration NOTIFICATION (0). While a first
     * alert is running, a second start sees 0 > 0 as false and returns without posting, until the
     * five-second timer or a stop clears runningType. A FIVE_SECONDS (1) request during a
     * NOTIFICATION alert would stop the first one and take over.
     */
    fun start(context: Context, booking: TripList.Booking? = null, state: String? = null, progressing: Boolean = false) {
        this.type?.let {type ->
            if (!prefs.notifications) {
                logw(TAG, "Notifications désactivées")
                // let is inline, so this return leaves start itself.
                return
            }

            logi(TAG, "Alert start type $type")

            // Si pas d'alerte en cours alors la duration actuelle, sinon seulement si elle est plus longue
            if (runningType == null) {
                runningType = type
                runningDuration = duration
            } else if (duration > runningDuration!!) {
                logi(TAG, "duration $duration > runningDuration $runningDuration")
                stop()
                runningType = type
                runningDuration = duration
            } else {
                return
            }

            // runningDuration equals duration at this point in both branches that get here.
            addNotification(type, runningDuration!!, context, booking, state, progressing)
        }
    }

    // Notification
    private fun addNotification(type: Int, duration: Int, context: Context, booking: TripList.Booking? = null, state: String? = null, progressing: Boolean = false) {
        // The message stays null unless the booking has both a non-blank id and a non-blank
        // destination; the notification then shows only the state as title.
        var msg: String? = null
        val notificationId: String
        when (type) {
            Companion.TYPE_CURRENT_TRIP_STATE_CHANGE -> {
                // The builder uses this as the channel id, so it has to match a channel created
                // with createNotificationChannel; "current_trip" and "other_trip" are also the ids
                // that updateNotificationChannel opens.
                notificationId = "current_trip"
                if (booking != null && !booking.axygestId.isNullOrBlank() && !booking.destination.isNullOrBlank()) {
                    msg = String.format(
                        context.getString(R.string.alert_current_trip),
                        booking.axygestId, booking.destination
                    )
                }
            }

            Companion.TYPE_OTHER_TRIP_STATE_CHANGE -> {
                notificationId = "other_trip"
                if (booking != null && !booking.axygestId.isNullOrBlank() && !booking.destination.isNullOrBlank()) {
                    msg = String.format(
                        context.getString(R.string.alert_other_trip),
                        booking.axygestId, booking.destination
                    )
                }
            }

            else -> return
        }

        // On Android O and later the channel decides sound, vibration and importance, so setSound,
        // setVibrate and setPriority only take effect on older versions. getImportance is
        // evaluated here and can launch BaseActivity and wake the screen as a side effect.
        val builder = NotificationCompat.Builder(context, notificationId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setColor(Color.parseColor("#f39100"))
            .setContentTitle(state)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(Uri.parse(sound))                                                    // SON de l'alert
            .setVibrate(longArrayOf(100, 100, 100, 100, 1000))
            .setContentIntent(getContentPendingIntent(context, BaseActivity::class.java, type))
            .setPriority(getImportance(type, context))

        msg?.let {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
            builder.setContentText(it)
        }

        // An ongoing notification with an indeterminate bar cannot be swiped away while the work
        // is in progress; otherwise the bar is cleared.
        if (progressing) {
            builder.setProgress(100, 0, true)
            builder.setOngoing(true)
        } else {
            builder.setProgress(0, 0, false)
            builder.setOngoing(false)
        }

        // Notification
        if (notifyMgr == null) notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var notif = builder.build()

        // FLAG_INSISTENT repeats the sound until the notification is cancelled, so it applies to
        // FIVE_SECONDS, UNLIMITED and POP_UP but not to NOTIFICATION.
        if (duration > SoundDuration.NOTIFICATION) notif.flags = notif.flags or Notification.FLAG_INSISTENT    // Flag pour repeter le son

        // Display push
        notifyMgr?.let {
            // Posting with the type as id replaces any earlier notification of the same type.
            it.notify(type, notif)
        }

        // Take long time or not
        if (progressing) {
            // Removing the pending callback first leaves at most one update queued, reset to 60
            // 000 ms from the latest progressing alert.
            if (mTakingTime != null) mTakingTime?.removeCallbacks(mRunnableTakingTime)
            mTakingTime = Handler(Looper.getMainLooper())
            mTakingTime?.postDelayed(mRunnableTakingTime, (1 * 60 * 1000).toLong())
        }

        // Set cancel time
        scheduleStop(duration, type)
    }

    /**
     * Intents that differ only in extras match the same PendingIntent, so with the fixed request
     * code 106 all these notifications share one PendingIntent, and FLAG_UPDATE_CURRENT rewrites
     * its "type" extra to the latest value.
     */
    private fun getContentPendingIntent(context: Context, redirectClass: Class<*>, type: Int): PendingIntent? =
        Intent(context, redirectClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("type", type)
        }.let {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            PendingIntent.getActivity(context, 106, it, flags)
        }

    /**
     * NOTIFICATION and FIVE_SECONDS both stop after 5000 ms. UNLIMITED and POP_UP schedule
     * nothing, so their alert lasts until stop, cancel or cancelAll. The TimerTask runs on the
     * Timer's own thread.
     */
    private fun scheduleStop(duration: Int, type: Int) {
        when (duration) {
            SoundDuration.NOTIFICATION -> {
                timer = Timer().apply {
                    schedule(
                        object : TimerTask() {
                            override fun run() {
                                this@AlertHelper.stop(type)
                            }
                        }, (5 * 1000).toLong()
                    )
                }        // Stop apres 5sec (son auto)
            }

            SoundDuration.FIVE_SECONDS -> {
                timer = Timer().apply {
                    schedule(
                        object : TimerTask() {
                            override fun run() {
                                this@AlertHelper.stop(type)
                            }
                        }, (5 * 1000).toLong()
                    )
                }        // Stop apres 5sec (son actif)
            }
        }
    }

    // Ouvre les réglages du notification channel correspondant à la préférence
    fun updateNotificationChannel(context: Context, prefStr: String) {
        // The manager is stored before the version check, so it is set even on versions where
        // nothing else happens here.
        if (notifyMgr == null) notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Any preference key other than the two trip sounds opens the "main_app" channel.
        var channelId = "main_app"
        var channelName = "Information Allexi"
        if (prefStr == "current_trip_sound") {
            channelId = "current_trip"
            channelName = "Changement d'état course suivie"

        } else if (prefStr == "other_trip_sound") {
            channelId = "other_trip"
            channelName = "Changement d'état autres courses"
        }

        logw(TAG, "updateNotificationChannel - channelId = $channelId, channelName = $channelName")

        openNotificationChannelSettings(context, channelId)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun openNotificationChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
    }

    /**
     * Returns null when no channel with this id exists.
     */
    fun getNotificationChannelSound(context: Context, notificationChannelId: String): Uri? {
        if (notifyMgr == null) notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var notificationChannel: NotificationChannel? = notifyMgr?.getNotificationChannel(notificationChannelId)
        return notificationChannel?.sound
    }

    /**
     * Does nothing while notifyMgr has not been set by one of the other methods.
     */
    private fun deleteNotificationChannel(notificationChannelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        notifyMgr?.deleteNotificationChannel(notificationChannelId)
    }

    fun createNotificationChannel(notificationChannelId: String, notificationChannelName: String) {
        if (notifyMgr == null) notifyMgr =
            MainApplication.instance?.applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left unchanged, so its sound stays whatever sound held when it
        // was first created.
        if (notifyMgr?.notificationChannels?.any { it.id == notificationChannelId } == true) return

        logw(TAG, "Création du notification channel $notificationChannelName")
        val channel = NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH).apply {
            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            setShowBadge(true)
            enableLights(true)
            enableVibration(true)
            // Uses the sound chosen by the last init: the notification URI for NOTIFICATION,
            // otherwise the ringtone.
            setSound(Uri.parse(this@AlertHelper.sound), audioAttributes)
            lightColor = Color.rgb(255, 87, 34)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notifyMgr?.createNotificationChannel(channel)
    }

    /**
     * Same as createNotificationChannel, except that the caller chooses the importance, and it
     * adds a description and a shorter vibration pattern.
     */
    fun createMainNotificationChannel(
        notificationChannelId: String,
        notificationChannelName: String,
        importance: Int
    ) {
        if (notifyMgr == null) notifyMgr =
            MainApplication.instance?.applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (notifyMgr?.notificationChannels?.any { it.id == notificationChannelId } == true) return

        logw(TAG, "Création du notification channel $notificationChannelName")
        val channel = NotificationChannel(notificationChannelId, notificationChannelName, importance).apply {
            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            description = "Information"
            enableLights(true)
            setSound(Uri.parse(this@AlertHelper.sound), audioAttributes)
            lightColor = Color.parseColor("#FF5722")
            vibrationPattern = longArrayOf(0, 200, 100, 200)
            enableVibration(true)
        }
        notifyMgr?.createNotificationChannel(channel)
    }

    // Priorité de la notification (heads-up si elle peut être affichée)
    private fun getImportance(type: Int, context: Context): Int {
        return if (canShowNotification(type, context)) NotificationCompat.PRIORITY_MAX
        else NotificationCompat.PRIORITY_DEFAULT
    }

    /**
     * The default is read at call time, so stop() targets whatever alert is running. The
     * one-minute handler callback is left in place.
     */
    fun stop(type: Int? = runningType) {
        loge(TAG, "Alert Stop")
        type?.let { notifyMgr?.cancel(type) }
        runningType = null
        runningDuration = null
        timer?.cancel()
    }

    /**
     * Cancels the given type, then stop() with its default also cancels the running alert, so
     * cancel(x) can remove two notifications.
     */
    fun cancel(type: Int? = runningType) {
        loge(TAG, "Alert Cancel")
        type?.let { notifyMgr?.cancel(type) }
        stop()
    }

    /**
     * Removes every notification this app has posted, then resets the running state and the timer.
     */
    fun cancelAll() {
        notifyMgr?.cancelAll()
        stop()
    }

    private fun setDurationAndSound() {
        duration = getDefaultDuration(type)
        sound = getDefaultSound(duration)
    }

    /**
     * Both known types map to NOTIFICATION (0); any other type maps to FIVE_SECONDS (1).
     */
    private fun getDefaultDuration(type: Int?): Int {
        return when (type) {
            Companion.TYPE_CURRENT_TRIP_STATE_CHANGE -> SoundDuration.NOTIFICATION
            Companion.TYPE_OTHER_TRIP_STATE_CHANGE -> SoundDuration.NOTIFICATION
            else -> SoundDuration.FIVE_SECONDS
        }
    }

    /**
     * Returns the URI as a string, which addNotification and the channel builders parse back with
     * Uri.parse.
     */
    private fun getDefaultSound(duration: Int): String {
        return when (duration) {
            SoundDuration.NOTIFICATION -> defaultNotification.toString()
            else -> defaultRingtone.toString()
        }
    }

    /**
     * A context that is not an Activity gives false, so PRIORITY_DEFAULT. With an Activity,
     * BaseActivity is first brought forward and the screen is woken. Then only a current-trip
     * change while IN_MAIN_APP is true returns false; an other-trip change returns true and gets
     * PRIORITY_MAX.
     */
    private fun canShowNotification(type: Int, context: Context): Boolean {
        if (context !is Activity) return false

        return when (type) {
            Companion.TYPE_CURRENT_TRIP_STATE_CHANGE, Companion.TYPE_OTHER_TRIP_STATE_CHANGE -> {
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent and
                // request code 0 before a new one is created and sent.
                var nextIntent = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, BaseActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP },
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_CANCEL_CURRENT,)
                try {
                    nextIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
                wakeUpScreen(context)
                logw(TAG, "IN_MAIN_APP = ${CommandFragment.IN_MAIN_APP} - type = $TYPE_CURRENT_TRIP_STATE_CHANGE")
                if (CommandFragment.IN_MAIN_APP && type == TYPE_CURRENT_TRIP_STATE_CHANGE) {
                    logw(TAG, "La notification n'est pas affichée")
                    false
                } else true
            }

            else -> false
        }
    }
}
