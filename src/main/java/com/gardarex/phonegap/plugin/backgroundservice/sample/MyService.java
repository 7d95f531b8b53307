/*
 * Tracks a timed parking session and keeps one status-bar notification showing the time left.
 * setConfig stores a semicolon-separated "HelloTo" string, and each doWork call parses it,
 * computes the alarm and end instants, and picks the icon and localized text. It also vibrates and
 * plays a sound once when the alarm instant passes and once at the end, then reposts the
 * notification under notif_ID. The flags fini_alarme and fini carry state between calls, and
 * onTimerDisabled cancels the notification and clears both flags so a new session can fire its
 * alerts again.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivemex.MainActivity;
import com.mivemex.R;
import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends BackgroundService {
	
	private static final String TAG = MyService.class.getSimpleName();
	/**
	 * "World" is the unconfigured value; while it stands, doWork only builds and logs the message
	 * and touches no notification.
	 */
	private String mHelloTo = "World";
	private NotificationManager notificationManager;
	private Notification note;
	private NotificationCompat.Builder mBuilder; 
	private PendingIntent contentIntent;
	/**
	 * A fixed id makes every notify replace the same notification and lets onTimerDisabled cancel
	 * it.
	 */
	final int notif_ID = 8723;
	String nomAppli = "MiveMex";
	/**
	 * Latches that make each alert sound play only once per session; only onTimerDisabled clears
	 * them, and once fini is set doWork stops updating the notification.
	 */
	boolean fini_alarme = false;
	boolean fini = false;
	/**
	 * Only ever set to false here, so the planned times are logged once per service instance.
	 */
	boolean first_loop = true;
	
	@Override
	protected JSONObject doWork() {
		// Returned even when nothing else happens, holding only the "Message" entry.
		JSONObject result = new JSONObject();

		try {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String now = df.format(new Date(System.currentTimeMillis()));
			
			String msg = "Hello " + this.mHelloTo + " - its currently " + now;

			result.put("Message", msg);

			Log.d(TAG, msg);
			
			//si la présence de véhicule est validée et que le départ du paiement est lancé ... ("World" est la valeur par défaut sans appel Cordova)
			if(mHelloTo != "World" && !fini){
	             
				//Création de la notification
	            mBuilder = new NotificationCompat.Builder(this);
	            // Looked up on every configured call; onTimerEnabled and onTimerDisabled rely on
	            // it being non-null only after such a call.
	            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            
	            Intent notificationIntent = new Intent(this, MainActivity.class);
				
				//évite d'ouvrir une nouvelle instance de l'appli
				notificationIntent.setAction(Intent.ACTION_MAIN);
				// Tapping the notification brings MainActivity back through its task rather than
				// starting a fresh instance.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);				
				contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent , 0);
	            
	            //mHelloTo contient les données que l'on a passé via l'appel Cordova ... (mHelloTo, Object Services)
	            //mHelloTo = alarme_time + ";" + duree_max + ";" + temps_gratuit_max + ";" + date_debut_unix + ";" + lang_app;
	            String[] params = mHelloTo.split(";");
	            
	            //X minutes (alarme_time) avant la fin du stationnement, émission du son
	            int alarme_time = Integer.parseInt(params[0]);  
	            
	            //Durée de stationnement souhaitée (minutes)
	            int duree_max = Integer.parseInt(params[1]);
	            
	            //Durées des tranches gratuites en début de stationnement
	            int temps_gratuit_max = Integer.parseInt(params[2]);
	            
	            //Date SGBD (en Unix time) du début du stationnement
	            long date_debut_unix = Long.parseLong(params[3]);
	            
	            //Langue de l'appli
	            int lang_app = Integer.parseInt(params[4]);
	            
	            // Timestamp takes milliseconds, so params[3] is read as epoch milliseconds. Fewer
	            // than five fields or a non-numeric field throws an unchecked exception that the
	            // JSONException handler does not catch.
	            Timestamp timeStampStart = new Timestamp(date_debut_unix);
				long tStart = timeStampStart.getTime();
	        	// Example: alarme_time 5 gives 5*60*1000 = 300000 ms before the end.
	        	long tAlarme_milisec = alarme_time*60*1000;
	        	// The desired duration is in minutes, but the free time is added after the *60, so
	        	// it counts as seconds. Example: duree_max 30 and temps_gratuit_max 600 give
	        	// (1800+600)*1000 = 2400000 ms.
	        	long tFin_milisec = ((duree_max*60)+temps_gratuit_max)*1000;
	        	
	        	Timestamp timeStampFin = new Timestamp(tStart+tFin_milisec);
	        	// With the numbers above, the alarm falls 2400000-300000 = 2100000 ms after the
	        	// start.
	        	Timestamp timeStampAlarme = new Timestamp(tStart+tFin_milisec-tAlarme_milisec);
	        	
	        	if (first_loop){
	        		Log.d(TAG,"Chronometre demarre : "+timeStampStart);
	        		Log.d(TAG,"Date alarme prevue : "+timeStampAlarme);
	            	Log.d(TAG,"Date fin prevue : "+timeStampFin);
	            	first_loop = false;
	        	}
				
				//Date NOW
				Date dtNOW = new Date();
			    Timestamp timeStampNOW = new Timestamp(dtNOW.getTime());
				
			    // Both differences turn negative once their instant has passed, and that sign
			    // drives the branch below.
			    long diff_alarme = timeStampAlarme.getTime()-timeStampNOW.getTime();
				long diff_fin = timeStampFin.getTime()-timeStampNOW.getTime();
				// Integer division truncates toward zero, so 1999 ms left reads as 1 s.
				long secondes_alarme = diff_alarme/1000;
				long secondes_fin = diff_fin/1000;
				
				Log.d(TAG,"Alarme dans " + String.valueOf(secondes_alarme) + "s et fin dans "
            			+ String.valueOf(secondes_fin) + "s");
				
				// Between the alarm and the end, the alarm icon shows; from the end on, the end
				// icon shows; before the alarm, the normal parking icon shows.
				if(diff_alarme <= 0 && diff_fin > 0){    //FIN PROCHE
					if (!fini_alarme){
						fini_alarme = true;
						audioPlayer();
						Log.d(TAG,"Son de l'alarme de fin proche declenche !");
					}
					mBuilder.setSmallIcon(R.drawable.alarme);
				}
				else if(diff_fin <= 0){ //FIN ATTEINTE !!
					if (!fini){
						fini = true;
			            audioPlayer();
			            Log.d(TAG,"Son de fin de stationnement declenche !");
					}
					mBuilder.setSmallIcon(R.drawable.fin);
				}
				else{ //NOTIF NORMALE, STATIONNEMENT EN COURS
					mBuilder.setSmallIcon(R.drawable.icon_p);
				}
				
				//------------------------------------------
	            //On veut afficher les heures et minutes 
	            //------------------------------------------
				
				String texteNotif;
				
	            // lang_app 2, 3 and 4 select Dutch, English and German text, and any other value
	            // falls back to French.
	            if(fini){ //Stationnement TERMINE
	            	
	            	if(lang_app == 2){
	            		texteNotif = "Uw parkeertijd is verstreken!";
	            	}
	            	else if(lang_app == 3){
	            		texteNotif = "Your parking is finished!";
	            	}
	            	else if(lang_app == 4){
	            		texteNotif = "Ihr Parkplatz ist abgeschlossen!";
	            	}
	            	else{
	            		texteNotif = "Votre stationnement est terminé !";
	            	}
	                
	            }
	            else{ //Stationnement toujours EN COURS
	            	//Arrondir à la minute la plus proche après division par 60
	            	long diff_minutes = Math.round(secondes_fin/60.0);
	            	
	            	// After the alarm, the text counts only minutes, with no hours split out.
	            	if (fini_alarme){
	            		// A rounded 0 means under 30 s remain, so a fixed "less than 1 min." text
	            		// replaces "0 min.".
	            		if (diff_minutes == 0){
	            			
	            			if(lang_app == 2){
	            				texteNotif = "Alarm: minder dan 1 min. voor einde parkeertijd";
	                    	}
	                    	else if(lang_app == 3){
	                    		texteNotif = "Alert: less than 1 min. before end of parking";
	                    	}
	                    	else if(lang_app == 4){
	                    		texteNotif = "Warnung: weniger als 1 Min. vor Ende des Parkens";
	                    	}
	                    	else{
	                    		texteNotif = "Alerte : moins de 1 min. avant fin de stationnement";
	                    	}
	            			
	            		}
	            		else{
	            			if(lang_app == 2){
	            				texteNotif = "Alarm: " + String.valueOf(diff_minutes) + " min. voor einde parkeertijd";
	                    	}
	                    	else if(lang_app == 3){
	                    		texteNotif = "Alert: " + String.valueOf(diff_minutes) + " min. before end of parking";
	                    	}
	                    	else if(lang_app == 4){
	                    		texteNotif = "Warnung: " + String.valueOf(diff_minutes) + " Min. vor Ende des Parkens";
	                    	}
	                    	else{
	                    		texteNotif = "Alerte : " + String.valueOf(diff_minutes) + " min. avant fin de stationnement";
	                    	}
	            		}
	            	}
	            	else{
	            		// Example: 3725 s rounds to 62 min, giving 1 h and 2 min.
	            		long diff_heures = diff_minutes/60;
	            		diff_minutes = diff_minutes - diff_heures*60;  //minutes restantes, heures enlevées
	            		if (diff_heures == 0){							
							texteNotif = String.valueOf(diff_minutes) + " min.";
						}
						else{
							// With those numbers this gives "01:02". Under one hour only the
							// minutes show, for example 45 s rounds to "1 min.".
							texteNotif = String.format("%02d:%02d",diff_heures,diff_minutes);
						}
	            		
	            		if(lang_app == 2){
	            			texteNotif = "Einde parkeertijd over " + texteNotif;
	                	}
	                	else if(lang_app == 3){
	                		texteNotif = "End of parking in " + texteNotif;
	                	}
	                	else if(lang_app == 4){
	                		texteNotif = "Ende des Parkens in " + texteNotif;
	                	}
	                	else{
	                		texteNotif = "Fin de stationnement dans " + texteNotif;
	                	}
	            	}
	            }
				
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setContentText(texteNotif);
	            mBuilder.setContentTitle(nomAppli);
	            
	            // A finished session becomes swipeable and clears itself when tapped, while a
	            // running one stays ongoing.
	            if (fini){
	            	mBuilder.setOngoing(false);
	            	mBuilder.setAutoCancel(true);
	            }
	            else{
	            	mBuilder.setOngoing(true); //Empêche la suppression !
	            }
	            
	            // Kept in a field so onTimerEnabled can repost the last built notification.
	            note = mBuilder.build();                
	            
	            notificationManager.notify(notif_ID, note);
	
	        }
	            
		} catch (JSONException e) {
			// Only a failed put of "Message" lands here, since that is the only JSON call in the
			// block.
			Log.d(TAG, e.toString());
		}
		
		return result;
	}

	@Override
	protected JSONObject getConfig() {
		JSONObject result = new JSONObject();

		try {
			// Returns the raw configured string unchanged.
			result.put("HelloTo", this.mHelloTo);
		} catch (JSONException e) {
		}

		return result;
	}

	@Override
	protected void setConfig(JSONObject config) {
		try {
			// A config without "HelloTo" leaves the previous value in place.
			if (config.has("HelloTo"))
				this.mHelloTo = config.getString("HelloTo");
		} catch (JSONException e) {
		}
	}

	@Override
	protected JSONObject initialiseLatestResult() {
		// No previous result is restored, so the service starts without one.
		return null;
	}


	@Override
	protected void onTimerEnabled() {
		// The null check skips reposting until a configured doWork call has created the manager
		// and a notification.
		if(notificationManager != null){
            notificationManager.notify(notif_ID, note);
		}
	}

	@Override
	protected void onTimerDisabled() {
		if (notificationManager != null) {
		    // Removes the notification even if it is still marked ongoing.
		    notificationManager.cancel(notif_ID);
		}
		// Cleared so the next session plays both alerts again.
		fini_alarme = false;
		fini = false;
	}
	
	public void audioPlayer(){
	    try {
            // Vibrator errors are logged and swallowed so the sound still plays.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
        } catch (Exception e) {
            Log.d(TAG,"PrestoAppService Vibrator Exception : "+e.toString());
        }
	    
	    //set up MediaPlayer
	    MediaPlayer mp = null;  
	    try {
	        mp = MediaPlayer.create(getBaseContext(), R.raw.alarme);
	        // Frees the player as soon as playback ends, since no reference to it is kept.
	        mp.setOnCompletionListener(MediaPlayer::release);
	        mp.start();
            
            try {
				// Blocks the calling thread for 4 s while the sound plays, so that doWork call
				// returns late.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				
			}
            
	    } catch (Exception e) {
	        Log.d(TAG,"PrestoAppService audioPlayer Exception : "+e.toString());
	    }
	}
}
