/*
 * Background service that streams the URL in R.string.url_streaming through one of two engines:
 * MediaPlayer when isMp3 is set, otherwise an AACPlayer. Callers drive it with play and stop and
 * read its public playing, working and error flags, which the engine callbacks keep current;
 * MainActivity polls them for its status label. play builds the engine lazily through init, so
 * repeated calls reuse it. For AAC streams, the metadata callback splits the StreamTitle into
 * artist and song, looks up cover art on web services, and writes both into MainActivity's static
 * fields; notif builds the playback notification from that title.
 */
package com.privavel.streamingaudiopro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class player extends Service {
    private MediaPlayer mediaPlayer;
    private AACPlayer aacPlayer;
    /**
     * playing means audio is being output, working means loading or buffering, and error marks the
     * last engine failure.
     */
    public boolean playing = false;
    public boolean working = false;
    public boolean error = false;
    // Set by the call receivers when a call stops playback; the call's end resumes only then.
    public boolean detenidoPorLlamada = false;
    private final IBinder bind = new playerBinder();
    /**
     * Set by play on the MP3 path so the prepared callback starts output; stop clears it so a
     * preparation that finishes after stop stays silent.
     */
    public boolean autostart = false;
    private boolean isMp3 = false;
    public String url;
    private String titulo;

    public player() {
        aacPlayer = null;
        url = "";
        titulo = "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // instance starts with default field values.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return bind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void init() {
        url = getResources().getString(R.string.url_streaming);
        // An engine is built only when the URL is non-empty and none exists yet for the current
        // mode. With isMp3 false and aacPlayer already set, the second clause is false, so nothing
        // is rebuilt. With an empty URL no engine is created, and play's call on it fails inside
        // its catch.
        if (!url.equals("") && ((!isMp3 || mediaPlayer == null) && (isMp3 || aacPlayer == null))) {
            working = true;
            if (isMp3) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // Output starts only if play asked for it through autostart; otherwise the
                        // player is left prepared and playing stays false.
                        public void onPrepared(MediaPlayer mp) {
                            working = false;
                            if (autostart) {
                                notif();
                                autostart = false;
                                playing = true;
                                mediaPlayer.start();
                            } else
                                playing = false;
                        }
                    });
                    // Any playback error clears playing and working and sets error, so the
                    // activity's poll leaves its label unchanged.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            playing = false;
                            working = false;
                            error = true;
                            return false;
                        }
                    });
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Buffering start and end toggle working; because the activity checks
                            // playing first, its label shows loading only while playing is false.
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                                working = true;
                            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                                working = false;
                            return false;
                        }
                    });
                } catch (Exception e) {
                    // A failure during setup leaves mediaPlayer null, so the next init tries
                    // again.
                    mediaPlayer = null;
                }
            } else {
                aacPlayer = new AACPlayer(new PlayerCallback() {
                    public String titulo;

                    // The decoder has started but no audio has been fed yet, so working stays set
                    // until the PCM feed reports playing.
                    public void playerStarted() {
                        playing = false;
                        working = true;
                        notif();
                    }

                    @Override
                    public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
                        // Each buffer report mirrors isPlaying, so once feeding starts working is
                        // its exact opposite.
                        playing = isPlaying;
                        working = !isPlaying;
                    }

                    @Override
                    public void playerStopped(int perf) {
                        // A normal stop also clears error, which returns the activity's label to
                        // stopped.
                        playing = false;
                        error = false;
                        working = false;
                    }

                    public void playerException(Throwable t) {
                        playing = false;
                        working = false;
                        error = true;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void playerMetadata(String key, String value) {
                        // Only StreamTitle is handled. The value is split on '-': "Artist - Song"
                        // gives artist "Artist" and song "Song" after trimming and URL encoding.
                        // "A - B - C" drops "C", and a title with no hyphen leaves the song empty.
                        if (key!= null && key.equals("StreamTitle")) {
                            String[] parts = value.split("-");
                            titulo = value;
                            String cancion ="",
                                    artista ="";
                            try {
                                artista = URLEncoder.encode(parts[0].trim(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if( parts.length > 1 ){
                                try {
                                    cancion = URLEncoder.encode(parts[1].trim(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            System.err.println("artista " + artista +" cancion "+cancion+" key "+key);
                            // Both lookups run synchronously inside this callback; only the second
                            // response is parsed below.
                            String respuestaLastfm = WebRequest.makeWebServiceCall("http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&artist=" + artista + "&album=" + cancion + "&format=json", 2);
                            String respuestaItunes = WebRequest.makeWebServiceCall("http://itunes.apple.com/search?term==" + artista + "-" + cancion + "&media=music&limit=1", 2);
                            System.out.println("lastfm "+respuestaLastfm);
                            System.out.println("itunes "+respuestaItunes);
                            // Removing brackets turns a one-element results array into an object,
                            // e.g. {"results":[{...}]} becomes {"results":{...}}, so getJSONObject
                            // can read the single hit. An empty array gives {"results":}, which
                            // fails to parse, so r stays null and var_cover becomes null.
                            respuestaItunes = respuestaItunes.replace("[", "").replace("]", "");
                            JSONObject r = null;
                            try {
                                r = new JSONObject(respuestaItunes);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (r != null) {
                                JSONObject resultados = null;
                                try {
                                    resultados = r.getJSONObject("results");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (resultados != null) {
                                    String img_itunes = null;
                                    // length() counts the hit's keys, so a non-empty object has
                                    // artworkUrl100 read and its 100x100bb size token rewritten to
                                    // 300x300bb; a missing key leaves img_itunes null.
                                    if (resultados.length() > 0) {
                                        try {
                                            img_itunes = resultados.getString("artworkUrl100");
                                            img_itunes = img_itunes.replace("100x100bb","300x300bb");
                                            System.out.println("imagen itunes "+img_itunes);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // var_cover becomes the artwork URL or null, and the
                                    // activity's timer shows it or falls back to the bundled logo.
                                    MainActivity.var_cover = img_itunes;
                                } else
                                    MainActivity.var_cover = null;
                            } else
                                MainActivity.var_cover = null;
                            MainActivity.var_titulo = value;
                        }
                    }

                    @Override
                    public void playerAudioTrackCreated(AudioTrack atrack) {
                    }
                });
            }
        }
    }
    public void play() {
        // init runs first so the engine exists. MP3 prepares asynchronously and starts in
        // onPrepared, while AAC decodes through playAsync. Exceptions, such as a missing engine,
        // are swallowed.
        init();
        try {
            if (isMp3){
                working = true;
                autostart = true;
                mediaPlayer.prepareAsync();
            } else {
                working = true;
                aacPlayer.playAsync(url);
            }
        } catch (Exception c){
        }
    }

    public void stop() {
        try {
            if (isMp3){
                // MP3 clears playing at once; the AAC path waits for playerStopped to clear it.
                playing = false;
                mediaPlayer.stop();
            } else
                aacPlayer.stop();
        } catch (Exception c){
        }
        // Cleared so that a pending MP3 preparation does not start playback.
        autostart = false;
    }

    public boolean detener(){
        // Stops only the AAC engine and leaves autostart unchanged, unlike stop.
        aacPlayer.stop();
     return true;
    }

    public class playerBinder extends Binder {
        /**
         * Returned to MainActivity.onServiceConnected, which keeps it in the static srv.
         */
        player getService() {
            return player.this;
        }
    }

    protected void notif(){
        // Two activity PendingIntents serve as the stop and play actions; they share request code
        // 0 but target different classes, so they stay distinct.
        Intent intent = new Intent(this, Detener.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent intent2 = new Intent(this, Reproducir.class);
        PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, intent2, 0);
        // The text is built from the parts of the title around '-': "Artist - Song" shows "Artist
        // " and "Song" on two lines. A title without '-' makes parts[1] throw; the catch absorbs
        // it and nothing is posted.
        String[] parts = MainActivity.var_titulo.split("-");
        BitmapFactory.decodeResource(getResources(),R.drawable.logo);
        try {
            // Tapping the body opens MainActivity. Auto-cancel removes the notification on tap,
            // and because it is not ongoing the user can swipe it away.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "998877")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(parts[0] + "\n" + parts[1].trim())
                    .addAction(android.R.drawable.ic_media_pause, "Detener", pIntent)
                    .addAction(android.R.drawable.ic_media_play, "Reproducir", pIntent2)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                    .setOngoing(false)
                    .setAutoCancel(true);
            // Notifying with a fixed id replaces the previous notification instead of stacking a
            // new one, which matters because the activity's timer calls this every half second.
            NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                // Issue the notification with notification manager.
                mgr.notify(998877, notificationBuilder.build());
        }
        catch (Exception c) {
        }
    }
    protected void removeNotif(){
        try {
            NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Uses the same id as notif, so it removes exactly the notification that notif posted.
            mgr.cancel(998877);
            }
        catch (Exception c) {
        }
    }
}
