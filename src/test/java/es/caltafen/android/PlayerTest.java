/*
 * Robolectric tests of the recipe reader opened from RecetaActivity's menu. It synthesises each
 * paragraph of the preparation to a file with TextToSpeech and plays those files one by one. While
 * it plays, it shows "(n/ total) text" in a preview and highlights the current paragraph with a
 * background span. The @Before hook loads the recipes, fixes every media file at 5000 ms and opens
 * recipe 1, whose three paragraphs are listed in PARRAFOS. leer drives the engine by hand, and
 * pasa advances the main looper's clock so that playback can end. The checks read the preview
 * text, the highlighted span, the button icons and which menu items are visible.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import es.caltafen.android.activities.RecetaActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The recipe's reader. The TTS engine's and the media layer's parts are played here: the engine
 * is ready when the test says so, and each paragraph's audio lasts five seconds.
 */
public class PlayerTest extends AppTest {

    /**
     * The preparation of recipe 1 split into paragraphs, in the order the reader numbers them;
     * PARRAFOS[2] is the last one synthesised.
     */
    private static final String[] PARRAFOS = {
        "Pela las patatas y córtalas en láminas finas.",
        "Fríe las patatas con la cebolla a fuego lento.",
        "Bate los huevos, mezcla con las patatas y cuaja la tortilla por ambos lados." };

    private ActivityController<RecetaActivity> c;
    private RecetaActivity a;

    @Before
    public void abreLaTortilla() throws Exception {
        cargaRecetas();
        // Every data source reports 5000 ms of audio and no preparation delay, so idling 5100 ms
        // is enough for one paragraph to finish.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        c = RecetaTest.arranca(1);
        a = c.get();
    }

    /** Opens the player; the engine starts and synthesises every paragraph it is given. */
    private TextToSpeech leer() {
        return leer(a, TextToSpeech.SUCCESS);
    }

    /** The same, with each paragraph's synthesis ending as given; with none it never ends. */
    private static TextToSpeech leer(RecetaActivity a, Integer resultado) {
        RecetaTest.elige(a, R.id.action_leer);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The result is set on the shadow before onInit because synthesis begins once the engine
        // reports SUCCESS; the engine's own start succeeds here whatever resultado is.
        if (resultado != null) {
            shadowOf(tts).simulateSynthesizeToFileResult(resultado);
        }
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private void pasa(long milis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milis));
    }

    private String vistaPrevia() {
        return ((TextView) a.findViewById(R.id.textPreview)).getText().toString();
    }

    /**
     * Returns the drawable resource id the button was last set from, so icons can be compared
     * against R.drawable ids.
     */
    private int icono(int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Text under the first background-colour span in the preparation, or null when nothing is
     * highlighted.
     */
    private String resaltado() {
        Spanned texto = (Spanned) ((TextView) a.findViewById(R.id.preparacion)).getText();
        BackgroundColorSpan[] spans = texto.getSpans(0, texto.length(), BackgroundColorSpan.class);
        return spans.length == 0 ? null
                : texto.subSequence(texto.getSpanStart(spans[0]), texto.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void leeCadaParrafoResaltadoYAvanzaSolo() {
        leer();
        assertTrue(RecetaTest.menu(a).findItem(R.id.action_leer_apagar).isVisible());
        assertFalse(RecetaTest.menu(a).findItem(R.id.action_leer).isVisible());
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());
        assertEquals(PARRAFOS[0], resaltado());

        // Playback starts from the play/stop button, whose icon turns to stop while playing.
        a.findViewById(R.id.button_playstop).performClick();
        assertEquals(R.drawable.ic_av_stop, icono(R.id.button_playstop));
        a.findViewById(R.id.button_next).performClick();
        assertEquals("(2/ 3) " + PARRAFOS[1], vistaPrevia());
        assertEquals(PARRAFOS[1], resaltado());

        // Auto-advance plays the next paragraph when one ends.
        pasa(5100);
        // 5100 ms is past the 5000 ms of paragraph 2, so the reader has moved on to paragraph 3
        // and is still playing.
        assertEquals("(3/ 3) " + PARRAFOS[2], vistaPrevia());
        assertEquals(R.drawable.ic_av_stop, icono(R.id.button_playstop));
        // After the last one it goes back to the first and stops.
        pasa(5100);
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());
        assertEquals(R.drawable.ic_av_play, icono(R.id.button_playstop));

        // The auto button turns auto-advance off, and a long press on a control shows its name as
        // a toast.
        a.findViewById(R.id.button_auto).performClick();
        assertEquals(R.drawable.ic_auto_off, icono(R.id.button_auto));
        a.findViewById(R.id.button_next).performLongClick();
        assertEquals("Siguiente párrafo", ShadowToast.getTextOfLatestToast());

        // Turning the reader off removes the preview and the highlight and brings back the read
        // action.
        RecetaTest.elige(a, R.id.action_leer_apagar);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.textPreview));
        assertNull(resaltado());
        assertTrue(RecetaTest.menu(a).findItem(R.id.action_leer).isVisible());
    }

    @Test
    public void anteriorReiniciaElParrafoPasadosTresSegundos() {
        leer();
        a.findViewById(R.id.button_next).performClick();
        a.findViewById(R.id.button_playstop).performClick();
        // 3500 ms is past the three-second limit, so the first prev restarts paragraph 2; after
        // only 100 ms of the restarted paragraph, the second prev goes back to paragraph 1.
        pasa(3500);
        a.findViewById(R.id.button_prev).performClick();
        assertEquals("(2/ 3) " + PARRAFOS[1], vistaPrevia());
        pasa(100);
        a.findViewById(R.id.button_prev).performClick();
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());
        // On the first paragraph it stays there, stopped.
        a.findViewById(R.id.button_prev).performClick();
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());
        assertEquals(R.drawable.ic_av_play, icono(R.id.button_playstop));
    }

    @Test
    public void unaRecetaYaSintetizadaNoSeSintetizaDeNuevo() {
        // Paragraphs are synthesised in order, so the last text sent is PARRAFOS[2].
        assertEquals(PARRAFOS[2], shadowOf(leer()).getLastSynthesizeToFileText());
        RecetaTest.elige(a, R.id.action_leer_apagar);
        shadowOf(Looper.getMainLooper()).idle();

        TextToSpeech otra = leer();
        // Reopening the same recipe sends nothing to synthesise and still shows paragraph 1.
        assertNull(shadowOf(otra).getLastSynthesizeToFileText());
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());

        // Another recipe, left before its synthesis ends, has overwritten the files.
        leer(RecetaTest.abre(2), null);
        RecetaTest.elige(a, R.id.action_leer_apagar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PARRAFOS[2], shadowOf(leer()).getLastSynthesizeToFileText());
    }

    @Test
    public void unErrorDelMotorPasaAlParrafoSiguiente() {
        // Each synthesis fails, yet the last one attempted is still PARRAFOS[2]; the error shows
        // as a toast and the controls stay on screen.
        TextToSpeech tts = leer(a, TextToSpeech.ERROR);
        assertEquals(PARRAFOS[2], shadowOf(tts).getLastSynthesizeToFileText());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewControls).getVisibility());
    }

    @Test
    public void elEstadoSeGuardaTambienTrasParar() {
        // A released player throws, as on a device.
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sombra.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        leer();
        // Stopping releases the player, and with EMULATE any later call on it throws, so saving
        // state after the stop must not use it.
        c.pause().stop().saveInstanceState(new Bundle());
        c.restart().resume();
        // The restarted activity waits for the newest engine instance to report ready before the
        // preview comes back on paragraph 1.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("(1/ 3) " + PARRAFOS[0], vistaPrevia());
    }

    @Test
    public void sinAlmacenamientoAvisaYCierraElReproductor() {
        // An unknown external-storage state leaves nowhere to write the audio files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        RecetaTest.elige(a, R.id.action_leer);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.textPreview));
        assertTrue(RecetaTest.menu(a).findItem(R.id.action_leer).isVisible());
        // The notice is looked for among all the texts in the window, through espera.
        espera(() -> textos(a.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Reproductor no disponible")));
    }
}
