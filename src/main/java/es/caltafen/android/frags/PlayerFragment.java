/*
 * Turns a list of paragraph strings into one WAV file each with TextToSpeech, then plays those
 * files one paragraph at a time with a MediaPlayer behind play, previous, next and auto-advance
 * buttons. onActivityCreated loads the paragraphs, recipe id and saved position, and onStart then
 * creates the player and the speech engine, so that order is required. Once the engine is ready,
 * synthesis runs as a chain: each completion callback bumps a shared counter on the UI thread and
 * asks for the next paragraph, until the last one hands over to the player. A Handler polls the
 * playback position every 250 ms while audio plays, and onStop releases both engines.
 */
package es.caltafen.android.frags;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import es.caltafen.android.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PlayerFragment extends Fragment {
    /**
     * The only message code mHandler handles; stop() and onStop() remove pending ones by this
     * code.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;

    private ArrayList<String> mParrafos;

    private View mViewControls;
    private ImageButton mPlayStopBtn;
    private ImageButton mNextBtn;
    private ImageButton mPrevBtn;
    private TextView mTextPreview;
    private ProgressBar mProgress;
    private ImageButton mAutoBtn;


    private PlayerParrafoListener mListener;

    /**
     * Paragraph whose file is loaded in the player, kept between 0 and mParrafos.size() - 1 by
     * next() and previous() and saved as "current_parrafo".
     */
    private int mCurrentFileIndex;
    private MediaPlayer mMediaPlayer;
    /**
     * Read when a file finishes: true makes the player start the next paragraph, false only loads
     * it.
     */
    private boolean mIsAutoEnabled;

    private TextToSpeech mTTS;
    private ProgressBar mProgressLoading;
    private View mViewLoading;

    /**
     * Count of paragraphs whose synthesis has ended, with success or error, which is also the
     * index of the next paragraph to synthesize.
     */
    private int mCountGeneracionesCompletadas;
    /**
     * Playback offset restored from saved state; applied once, when generation finishes.
     */
    private int mSavedMilisPosition;
    private String mRecetaId;
    /**
     * External files directory plus "/tmp/", holding the audioN.wav files and id.txt.
     */
    private String mDirectorio;

    /**
     * Uses the same "parrafos" and "id" keys that onActivityCreated reads and onSaveInstanceState
     * writes.
     */
    public static PlayerFragment getInstance(String id, ArrayList<String> parrafos) {
        PlayerFragment f = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("parrafos", parrafos);
        bundle.putString("id", id);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Shared by all four buttons; the texts for play/stop and auto reflect the current state at
     * the moment of the long press.
     */
    private View.OnLongClickListener mLongClickHintListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            String hint;
            switch (v.getId()) {
                case R.id.button_playstop:
                    hint = mMediaPlayer.isPlaying() ? "Pausa" : "Reproducir";
                    break;
                case R.id.button_prev:
                    hint = "Párrafo anterior";
                    break;
                case R.id.button_next:
                    hint = "Siguiente párrafo";
                    break;
                case R.id.button_auto:
                    hint = mIsAutoEnabled ? "Desactivar avance automático" : "Activar avance automático";
                    break;
                default:
                    hint = ":/";
            }

            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();

            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, container, false);

        mViewLoading = v.findViewById(R.id.viewLoading);
        mProgressLoading = (ProgressBar) mViewLoading.findViewById(R.id.progressLoading);

        mViewControls = v.findViewById(R.id.viewControls);
        mPrevBtn = (ImageButton) mViewControls.findViewById(R.id.button_prev);
        mPlayStopBtn = (ImageButton) mViewControls.findViewById(R.id.button_playstop);
        mNextBtn = (ImageButton) mViewControls.findViewById(R.id.button_next);
        mTextPreview = (TextView) mViewControls.findViewById(R.id.textPreview);
        mAutoBtn = (ImageButton) mViewControls.findViewById(R.id.button_auto);
        mProgress = (ProgressBar) mViewControls.findViewById(R.id.progress);

        mPlayStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStop();
            }
        });
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the current playing state keeps audio running across a paragraph change
                // when it was already playing.
                previous(mMediaPlayer.isPlaying());
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next(mMediaPlayer.isPlaying());
            }
        });
        mAutoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoEnabled(!mIsAutoEnabled);
            }
        });

        mPlayStopBtn.setOnLongClickListener(mLongClickHintListener);
        mPrevBtn.setOnLongClickListener(mLongClickHintListener);
        mNextBtn.setOnLongClickListener(mLongClickHintListener);
        mAutoBtn.setOnLongClickListener(mLongClickHintListener);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments; the arguments hold no position keys, so a first
        // start begins at paragraph 0, offset 0.
        Bundle data = savedInstanceState != null ? savedInstanceState : getArguments();
        mParrafos = data.getStringArrayList("parrafos");
        mRecetaId = data.getString("id");
        mCurrentFileIndex = data.getInt("current_parrafo", 0);
        mSavedMilisPosition = data.getInt("current_milis", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("parrafos", mParrafos);
        outState.putString("id", mRecetaId);
        outState.putInt("current_parrafo", mCurrentFileIndex);
        // Without external storage, or once stopped, there is no player; keep the last known
        // position
        outState.putInt("current_milis", mMediaPlayer != null
                ? mMediaPlayer.getCurrentPosition() - 1000 : mSavedMilisPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Auto-advance is switched on again on every start, whatever it was before.
        setAutoEnabled(true);
        mViewLoading.setVisibility(View.VISIBLE);
        mViewControls.setVisibility(View.INVISIBLE);

        // Without external storage no player or speech engine is created and the listener is told;
        // the loading view stays visible.
        File root = getActivity().getExternalFilesDir(null);
        if (root == null) {
            Log.i("Caltafen", "Reproductor no disponible");
            if (mListener != null) {
                mListener.noDisponible();
            }
            return;
        }
        mDirectorio = root.getAbsolutePath()+ "/tmp/" ;

        mMediaPlayer = new MediaPlayer();
        // When a file ends, next() loads the following paragraph and plays it only if auto is on;
        // after the last one it wraps to the first and stays paused.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                next(mIsAutoEnabled);
            }
        });


        // Generation can only begin here, because synthesizeToFile needs an initialized engine;
        // the loading bar switches to a determinate count of paragraphs.
        mTTS = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                mCountGeneracionesCompletadas = 0;
                mProgressLoading.setMax(mParrafos.size());
                mProgressLoading.setIndeterminate(false);
                comienzaGeneracion();
            }
        });

        // UtteranceProgressListener needs API 15; older devices get the completion-only listener,
        // which has no error callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.i("TTS", utteranceId + " done ;)");
                    // The callback arrives off the main thread, so the counter and view updates
                    // are moved to the UI thread, which keeps every change to the counter on one
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCountGeneracionesCompletadas++;
                            generaSiguiente();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    Log.i("TTS", utteranceId + " error :(");
                    // As with onDone, generation goes on with the next paragraph on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                            mCountGeneracionesCompletadas++;
                            generaSiguiente();
                        }
                    });
                }
            });
        }
        else {
            // Same chaining as onDone, for devices below API 15.
            mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    Log.i("TTS", utteranceId + " done ;)");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCountGeneracionesCompletadas++;
                            generaSiguiente();
                        }
                    });
                }
            });
        }
    }

    /**
     * When id.txt already holds this recipe's id, the wav files in the directory are reused and
     * synthesis is skipped. storeId() runs only from generacionTerminada(), and id.txt is deleted
     * when a generation starts, so a generation that never finished leaves no stored id.
     */
    private void comienzaGeneracion() {
        String receta = getStoredId();
        if (receta != null && receta.equals(mRecetaId)) {
            Log.i("TTS", "Receta " + receta + " ya generada. Un peso menos.");
            generacionTerminada();
        } else {
            new File(mDirectorio + "id.txt").delete();
            generaSiguiente();
        }
    }

    private void generaSiguiente() {
        // Called again after each finished utterance, so the bar advances one step per paragraph.
        mProgressLoading.setProgress(mCountGeneracionesCompletadas);

        if (mCountGeneracionesCompletadas < mParrafos.size()) {
            String parrafo = mParrafos.get(mCountGeneracionesCompletadas);
            String filename = getFilename(mCountGeneracionesCompletadas);

            HashMap<String, String> myHashRender = new HashMap<String, String>();
            // The id carries the paragraph index, e.g. "wpta2" for the third paragraph, and is
            // what the callbacks log.
            String utteranceID = "wpta" + mCountGeneracionesCompletadas;
            myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);

            // Returns without waiting; the next step is driven by the utterance listener, not by
            // this method.
            mTTS.synthesizeToFile(parrafo, myHashRender, filename);
        } else {
            generacionTerminada();
        }
    }

    private void generacionTerminada() {
        mViewLoading.setVisibility(View.GONE);
        mViewControls.setVisibility(View.VISIBLE);

        // Loads the paragraph restored from saved state and seeks to its saved offset before
        // anything plays.
        initializeMediaPlayer(mCurrentFileIndex);
        mMediaPlayer.seekTo(mSavedMilisPosition);
        // Written last, so id.txt exists only after every paragraph has a file.
        storeId(mRecetaId);
    }

    /**
     * Loads the file for parrafoIndex synchronously, resets the buttons to a paused state and
     * reports the paragraph to the listener; it never starts playback itself.
     */
    private void initializeMediaPlayer(int parrafoIndex) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        // reset() returns the player to its idle state, which setDataSource requires before a new
        // file can be loaded.
        mMediaPlayer.reset();
        Uri file = Uri.parse("file://" + getFilename(parrafoIndex));
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(getActivity(), file);
            mMediaPlayer.prepare(); // might take long! (for buffering, etc)
        } catch (IOException e) {
            e.printStackTrace();
            Crouton.makeText(getActivity(), "Error desconocido. Lo revisaremos e intentaremos resolverlo.", Style.ALERT).show();
            BugSenseHandler.sendException(e);
        }

        setPreview(parrafoIndex);

        mNextBtn.setEnabled(true);
        mPrevBtn.setEnabled(true);
        mPlayStopBtn.setEnabled(true);
        mPlayStopBtn.setImageResource(R.drawable.ic_av_play);
        mProgress.setProgress(0);

        if (mListener != null) {
            // Reports the 0-based index, the total and the text, e.g. (2, 5, text) for the third
            // of five paragraphs.
            mListener.leeParrafo(parrafoIndex, mParrafos.size(), mParrafos.get(parrafoIndex));
        }
    }

    private void playStop() {
        if (mMediaPlayer.isPlaying()) {
            stop();
        } else {
            play();
        }
    }

    private void play() {
        Log.i("TTS", "--> Play");
        mPlayStopBtn.setImageResource(R.drawable.ic_av_stop);
        mMediaPlayer.start();
        // Starts the progress polling loop that mHandler keeps alive while audio plays.
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    private void stop() {
        Log.d("TTS", "--> Stop");
        mMediaPlayer.pause();
        mPlayStopBtn.setImageResource(R.drawable.ic_av_play);
        // Drops the pending poll so the bar stops updating while paused.
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    /**
     * Advances one paragraph and wraps after the last: with 4 paragraphs, index 3 becomes 0 and
     * playback is not resumed.
     */
    private void next(boolean isPlaying) {
        Log.d("TTS", "--> Next");
        mCurrentFileIndex++;
        if (mCurrentFileIndex >= mParrafos.size()) {
            mCurrentFileIndex = 0;
            isPlaying = false;
        }

        initializeMediaPlayer(mCurrentFileIndex);
        if (isPlaying) {
            play();
        }
    }

    private void previous(boolean isPlaying) {
        Log.d("TTS", "--> Previous");

        // Past 3 s into a paragraph this restarts it; otherwise it goes back one, and at index 0
        // it reloads the first paragraph paused.
        if (mMediaPlayer.getCurrentPosition() > 3000) {
            mMediaPlayer.seekTo(0);
            updateProgress();
        } else {
            mCurrentFileIndex--;
            if (mCurrentFileIndex < 0) {
                mCurrentFileIndex = 0;
                isPlaying = false;
            }

            initializeMediaPlayer(mCurrentFileIndex);
            if (isPlaying) {
                play();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending polls are cleared first, so no scheduled update reaches the player after it is
        // released.
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Clearing the field makes onSaveInstanceState fall back to mSavedMilisPosition.
            mMediaPlayer = null;
        }
    }

    private String getFilename(int index) {
        File dir = new File(mDirectorio);
        // mkdir creates only the last level, tmp, under the external files directory; if it
        // already exists the call has no effect.
        dir.mkdir();

        return mDirectorio + "audio" + index + ".wav";
    }

    private void setAutoEnabled(boolean autoEnabled) {
        mIsAutoEnabled = autoEnabled;
        if (mIsAutoEnabled) {
            mAutoBtn.setImageResource(R.drawable.ic_auto_on);
        } else {
            mAutoBtn.setImageResource(R.drawable.ic_auto_off);
        }
    }

    private void setPreview(int parrafoIndex) {
        // %2d pads the total to two characters, so paragraph 1 of 5 shows "(1/ 5) text" and 1 of
        // 12 shows "(1/12) text".
        mTextPreview.setText(String.format("(%1d/%2d) %s",
                parrafoIndex + 1, mParrafos.size(), mParrafos.get(parrafoIndex)));
    }

    private void updateProgress() {
        int currentPosition = mMediaPlayer.getCurrentPosition();
        int totalDuration = mMediaPlayer.getDuration();

        // Bar range is the file duration in milliseconds, so the position maps straight onto it.
        mProgress.setMax(totalDuration);
        mProgress.setProgress(currentPosition);
    }

    /**
     * Each MSG_UPDATE_PROGRESS refreshes the bar and reposts itself after 250 ms only while the
     * player is playing, so the loop ends by itself once playback stops.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    updateProgress();
                    if (mMediaPlayer.isPlaying()) {
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 250);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public void setParrafoListener(PlayerParrafoListener parrafoListener) {
        mListener = parrafoListener;
    }

    /**
     * leeParrafo is called each time a paragraph is loaded into the player; noDisponible when
     * there is no external storage.
     */
    public interface PlayerParrafoListener {
        public void leeParrafo(int index, int parrafosTotales, String parrafo);
        public void noDisponible();
    }

    /**
     * Overwrites id.txt with the recipe id; an I/O failure is only logged, so the next start
     * regenerates all files.
     */
    private void storeId(String id) {
        try {
            File root = new File(mDirectorio + "id.txt");
            FileWriter writer = new FileWriter(root);
            BufferedWriter buff = new BufferedWriter(writer);
            buff.write(id);
            buff.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when id.txt is missing or unreadable, which comienzaGeneracion treats as a
     * recipe not yet generated.
     */
    private String getStoredId() {
        File root = new File(mDirectorio + "id.txt");

        try {
            BufferedReader br = new BufferedReader(new FileReader(root));
            // Only the first line is read, matching the single id storeId writes.
            String id = br.readLine();
            br.close();
            return id;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
