package sk.galderen.kds.sound

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Each attempt creates its own ToneGenerator at full volume and releases it once its tone has
 * played, so nothing is held between calls.
 */
fun playNewOrderSound() {
    runCatching {
        // Najprv pípnutie cez notifikačný stream; ak zlyhá, skúsi sa alarmový stream.
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400)
        // Uvoľníme zdroj, až keď tón dohrá.
        Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 400)
    }.onFailure {
        // Posledná záložná možnosť — ak aj toto zlyhá, nič tým nestratíme pre funkcionalitu.
        runCatching {
            // Reached only when the notification attempt threw; errors here are swallowed by
            // runCatching.
            val tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 300)
        }
    }
}
