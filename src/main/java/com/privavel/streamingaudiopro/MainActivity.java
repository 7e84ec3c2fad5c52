/*
 * Main screen of a streaming radio player that binds to the player service, keeps it in the static
 * srv, and drives it from play, stop, exit and volume controls. Two background loops read shared
 * state. A CheckStatus task polls the service's playing, working and error flags once a second to
 * set the status label. A 500 ms timer copies the static var_titulo and var_cover, which the
 * service's metadata callback writes, into the title view and logo, and reposts the notification.
 * onStart binds and starts the service once per activity instance, and onDestroy unbinds and
 * cancels both loops.
 */
package com.privavel.streamingaudiopro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Current stream title, written by the service's metadata callback and cleared by stop; the
     * refresh task shows it while it is non-empty.
     */
    static String var_titulo = "";
    /**
     * Cover image URL for the current title; when it is null or empty the refresh task shows the
     * bundled logo instead.
     */
    static String var_cover = null;
    protected ImageButton icPlay = null;
    protected ImageButton icPause = null;
    protected TextView pbCargando = null;
    protected TextView titulo = null;
    protected SeekBar skVolume = null;
    /**
     * Bound service instance, null until onServiceConnected runs; it is static so the call
     * receivers can reach the player without a binding of their own.
     */
    public static player srv;
    private Intent playIntent;
    private boolean srvBound = false;
    private ProgressBar spinner;
    private ImageView cargando;
    public MainActivity ths;
    public String   fbLink          ="",
                    twtLink         ="",
                    instaLink       ="";
    public boolean  locLink         =true;
    /**
     * Polling task started by the latest onStart, kept so that the next onStart and onDestroy can
     * cancel it.
     */
    private AsyncTask<Void, Void, Void> check;
    public static TimerTask refresco;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From API 23 (SDK above 22), each onCreate opens the system prompt asking to exempt this
        // package from battery optimizations; the package is addressed by a "package:" URI.
        if (Build.VERSION.SDK_INT > 22) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        // get the current timeout
        int timeoutDefault = 0; // default value in case not configured
        android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, timeoutDefault);

        ImageView texto = findViewById(R.id.logo);
        Animation animacion = AnimationUtils.loadAnimation(this,R.anim.animation);
        texto.startAnimation(animacion);
            ImageButton button = findViewById(R.id.compartir);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_compartir));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_compartir)));
                }
            });

        ImageButton button_whatsapp = findViewById(R.id.whatsapp);
        button_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toNumber = getResources().getString(R.string.whatsapp).replace("+", "").replace(" ", "");
                // If the messaging app is not installed, startActivity throws and the empty catch
                // makes the button do nothing.
                try{
                    Intent sendIntent =new Intent("android.intent.action.MAIN");
                    sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_whatsapp));
                    sendIntent.putExtra("jid", toNumber +"@s.whatsapp.net");//phone number without "+" prefix
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);}
                catch(Exception e)
                {
                }
            }
        });

        ImageButton btn_info = findViewById(R.id.info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(),Info.class);
                startActivityForResult(i, 0);
            }
        });

        ImageButton btn_exit = findViewById(R.id.exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            // finishAffinity needs API 16, hence the annotation.
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // Playback is stopped before every activity of this task is closed, because the
                // started, sticky service would otherwise keep streaming.
                stop();
                finishAffinity();
            }
        });

        ths = this;
        icPlay = findViewById(R.id.btn_play);
        icPause = findViewById(R.id.btn_pause);
        pbCargando = findViewById(R.id.cargando);
        titulo = findViewById(R.id.titulo);
        skVolume = findViewById(R.id.volumen);
        skVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last position reported while dragging; the volume is applied only once, when the
            // finger lifts.
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioManager am;
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The bar position maps one-to-one onto the music stream's volume index; flag 0
                // shows no system volume panel.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progressChanged, 0);
            }
        });

        icPlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    // Acting on ACTION_DOWN starts playback as soon as the button is touched;
                    // returning false leaves the event to the button's normal press handling.
                    case MotionEvent.ACTION_DOWN:
                        play();
                        break;
                }
                return false;
            }
        });


        icPause.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    // Same pattern as the play button, stopping on touch-down.
                    case MotionEvent.ACTION_DOWN:
                        stop();
                        break;
                }
                return false;
            }
        });
        // The bar's range is the music stream's volume index range. The current system volume is
        // its starting position.
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        skVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        skVolume.setProgress( am.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        timer = new Timer();
        refresco = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mostrar el titulo actual
                        if(var_titulo!=null && var_titulo!=""){
                            titulo.setText(var_titulo);
                        }
                        // The logo view is looked up on each tick. A set var_cover is loaded
                        // through Picasso with backslashes removed, otherwise the bundled logo is
                        // restored, so the image follows title changes.
                        ImageView iv = findViewById(R.id.logo );
                        if(var_cover!=null && !var_cover.isEmpty()) {
                            Picasso.with(iv.getContext())
                                    .load(var_cover.replace("\\", ""))
                                    .into(iv);
                        }
                        else{
                            iv.setImageResource(R.drawable.logo);
                        }
                        // Reposting the notification on each tick while a title is set keeps its
                        // text in step with the stream; a fixed id updates it in place.
                        if(srv!=null && var_titulo!=""){
                            srv.notif();
                        }

                    }
                });
            }
        };
        // The first run is immediate, then it repeats every 500 ms; each run only posts its work
        // to the UI thread.
        timer.scheduleAtFixedRate(refresco, 0, 500);
    }

    protected void play(){
        try {
            // The label is set at once, and CheckStatus overwrites it within about a second. Any
            // exception, such as srv still null before binding, is swallowed, so a tap before the
            // service connects changes only the label.
            pbCargando.setText("Cargando...");
            // This guard keeps a tap from restarting a stream that is already playing.
            if(!srv.playing)
            srv.play();
        }
        catch (Exception c){
        }
    }

    protected void stop(){
        try {
            srv.stop();
        }
        catch (Exception c){
        }
        // Clearing the title also makes the refresh task stop reposting the notification.
        var_titulo = "";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playIntent is null only on this instance's first onStart, so binding and starting happen
        // once. Starting as well as binding lets the service, which returns START_STICKY, keep
        // running after unbind.
        if(playIntent==null){
            playIntent = new Intent(this, player.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
        // Starts the polling task that mirrors the service state into the status label. The one
        // from an earlier onStart is cancelled first; the last one is cancelled in onDestroy.
        if (check != null) check.cancel(true);
        check = new CheckStatus().execute();
    }

    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because player.onBind returns its playerBinder.
            player.playerBinder binder = (player.playerBinder)service;
            //get service
            srv = binder.getService();
            if(srv.url.equals("")){
            }
            // Playback starts as soon as the service connects unless it is already playing, e.g.
            // when a new activity binds to a service that is still streaming.
            srvBound = true;
            if(!srv.playing)
                play();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            srvBound = false;
        }
    };


        /**
         * Background loop that runs one pass per second until cancelled and maps service flags to
         * the label in priority order: playing, then working, then stopped if there is no error.
         * With error set and neither other flag, the label keeps its last text. Before binding srv
         * is null, the NullPointerException is caught and the label is left alone.
         */
        private class CheckStatus extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                check();
                return null;
            }

            private void check() {
                while (!isCancelled()) {
                    try {
                        if( srv.playing == true )
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pbCargando.setText("Reproduciendo...");
                                }
                            });
                        else {
                            if( srv.working == true )
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pbCargando.setText("Cargando...");
                                    }
                                });
                            else {
                                if( srv.error == false )
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pbCargando.setText("Detenido...");
                                        }
                                    });
                            }
                        }
                    }
                    catch (Exception c) {
                    }
                    try {
                        // The sleep spaces the polls about a second apart. An interrupt from
                        // cancel(true) throws here and is swallowed, and the loop condition then
                        // sees isCancelled and exits.
                        Thread.sleep(1000);
                    }
                    catch (Exception c) {}
                }
            }
        }

    @Override
    public void onDestroy() {
        // Unbinds only when a service reference exists; as a started service the player keeps
        // running afterwards.
        if (srv != null) unbindService(musicConnection);
        check.cancel(true);
        timer.cancel();
        super.onDestroy();
    }

}
