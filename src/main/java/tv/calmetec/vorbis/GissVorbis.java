/*
 * Captures microphone audio, encodes it as Ogg Vorbis and sends it live to a streaming server that
 * accepts an HTTP SOURCE request with ice- headers. onCreate restores the settings from
 * SharedPreferences, and each settings layout's EditText listeners write the matching field and
 * save it again. The stream button runs restartEncoder and then startStreaming, which calls
 * connect, then writeHeaders, then starts an AudioRecord. The recorder's marker callback
 * alternates reading a block of samples and handing it to encodePcm, which turns samples into Ogg
 * pages and writes them to the socket. The encoder objects, the socket and the two state flags are
 * shared across these synchronized methods, and every failure path closes the socket and clears
 * the encoder.
 */
package tv.calmetec.vorbis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import e.OggPacket;
import e.OggPage;
import e.OggStreamState;

import f.VorbisBlock;
import f.VorbisComment;
import f.VorbisDspState;
import f.VorbisEncoder;
import f.VorbisInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import m.Base64Encoder;

/**
 * Implements Observer only so that update can post a message to the handler, which redraws the two
 * status lines on the handler's thread.
 */
public class GissVorbis extends Activity implements Observer {
	
	/**
	 * Text copied into the statusText1 and statusText2 views each time the handler runs.
	 */
	private String statusLine1;
	private String statusLine2;
	
	public class Lock {}

	// all the vorbis encoding material...
	private VorbisEncoder vorbisEncoder;
	private VorbisInfo vorbisInfo;
	private VorbisComment vorbisComment;
	private VorbisDspState dspState;
	private VorbisBlock vorbisBlock;
	private OggStreamState oggStream;
	private OggPage oggPage;
	private OggPacket oggPacket;
	/**
	 * Per-channel float arrays returned by dspState.buffer; encodePcm writes into them starting at
	 * dspState.writeOffset.
	 */
	private float[][] pcmBuffer;
	/**
	 * Incremented once for each packet moved into the Ogg stream while shutdownEncoder drains the
	 * encoder.
	 */
	private int packetCount;
	
    /**
     * Defaults for the connection and stream settings. onCreate replaces each one with its saved
     * preference when one exists, and the edit listeners change them while the app runs.
     */
    private String server = "stream.example";
    private int port = 8000;
    private int chunkSize = 1024;
    private String mountpoint = "android.ogg";
    private String password = "changeme";
    private String copyright = "copywrong";
    private int bitrate = 64;
    /**
     * encodePcm treats 2 as stereo and any other value as mono; the recorder is always mono, so in
     * stereo the same sample goes into both channels.
     */
    private int channels = 1;
    private double streamClock;
    /**
     * Used by initEncoder, to size audioBuffer and as the read length in the marker callback;
     * startStreaming overwrites it with the rate the recorder reports.
     */
    private int sampleRate = 22050;
    private String streamName = "Android modelo unico";
    private String description = "";
    private String genre = "Free media";
    private String url = "http://radio.example";
    /**
     * Set only at the end of onCreate; until then the handler ignores messages, because the status
     * views may not exist yet.
     */
    private boolean uiReady = false;
    
    /**
     * 0 while idle and 1 once writeHeaders has sent every header page; disconnect sets it back to
     * 0, and encodePcm drops samples while it is 0.
     */
    private int streamState = 0;
    
    private Socket socket;
    
    Context appContext;
    /**
     * Set when streaming starts; the marker callback subtracts it from the current time to show
     * the elapsed hh:mm:ss.
     */
    private long startTime = 0;
    private long currentTime = 0;
    
    /**
     * 1 only after initEncoder has finished every step; writeHeaders refuses to run and
     * shutdownEncoder does nothing while it is 0.
     */
    private int encoderState = 0;
    private Lock lock = new Lock();
    Vibrator vibrator;
    int colorMode;
    
	private SharedPreferences prefs;
	
	/**
	 * Sized in startStreaming to twice the sample rate, so a read of sampleRate samples always
	 * fits. readCount holds the result of the last read, and a negative value ends the capture
	 * chain.
	 */
	private short [] audioBuffer;
	/**
	 * Minimum recorder buffer in bytes for mono 16-bit capture; it also serves as the notification
	 * marker position and as the length of the first read.
	 */
	private int bufferSize;
	private AudioRecord recorder;
	private int readCount;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage can touch views even when update is called from elsewhere.
	 */
	@SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	if ( uiReady ) {
        	
        	TextView tv1;
        	TextView tv2;
        	
			tv1 = (TextView)findViewById(R.id.statusText1);
			tv2 = (TextView)findViewById(R.id.statusText2);
			
        	if ( tv1 != null ) {
        		tv1.setText(statusLine1);
        		// colorMode starts at 0, which gives red text; any other value gives black.
        		if ( colorMode == 0 ) {
        			tv1.setTextColor(Color.RED);
        		} else {
        			tv1.setTextColor(Color.BLACK);
        		}
        	}
        	
        	if ( tv2 != null ) {
        		tv2.setText(statusLine2);
        		if ( colorMode == 0 ) {
        			tv2.setTextColor(Color.RED);
        		} else {
        			tv2.setTextColor(Color.BLACK);
        		}
        	}
        	}
        }
    };
	
    /**
     * Runs once per marker callback with the block of samples just read. It moves the samples into
     * the encoder, pulls out every finished block and packet, then writes each complete Ogg page
     * to the socket, header bytes before body bytes.
     */
    private synchronized void encodePcm(short [] input, int readCount ) {
    	
    	// Before headers are sent, or after a disconnect, the samples are dropped, so nothing is
    	// encoded for a closed or unready socket.
    	if ( streamState == 0 ) {
    		return;
    	}
    	
        // Reserves room for readCount samples per channel; the loops below must write at
        // writeOffset, not at 0.
        pcmBuffer = dspState.buffer(readCount);
        
        if ( channels == 2 ) {
            for (int i = 0; i < readCount; i++) {
                // Signed 16-bit samples divided by 32768 fall in [-1, 1): -32768 becomes -1.0,
                // 16384 becomes 0.5 and 32767 becomes about 0.99997.
                pcmBuffer[0][dspState.writeOffset + i] = (input[i] / 32768.0f);
                pcmBuffer[1][dspState.writeOffset + i] = (input[i] / 32768.0f);
            }
        } else {
        for (int i = 0; i < readCount; i++) {
            pcmBuffer[0][dspState.writeOffset + i] = (input[i] / 32768.0f);
        }
        }
        
        // Tells the encoder how many new samples are valid. It must follow the copy and come
        // before blockOut, or the new samples are not analysed.
        dspState.wrote(readCount);
        
        // Each block the encoder can produce is analysed and added, and every packet it yields
        // goes into the Ogg stream before the next block is taken.
        while (vorbisBlock.blockOut(dspState)) {
            vorbisBlock.analysis(null);
            vorbisBlock.addBlock();
            while (dspState.flushPacket(oggPacket)) {
                oggStream.packetIn(oggPacket);
            }
        }
        
        // pageOut returns only full pages, so a partly filled page stays buffered until later
        // samples complete it.
        while ( ( oggStream.pageOut(oggPage) ) ) {
            try {
            	socket.getOutputStream().write(oggPage.header, 0, oggPage.headerLength);
            	socket.getOutputStream().flush();
				Log.v("GISS Vorbis", "wrote header : " + oggPage.headerLength);
            	socket.getOutputStream().write(oggPage.body, 0, oggPage.bodyLength);
            	socket.getOutputStream().flush();
				Log.v("GISS Vorbis", "wrote body : " + oggPage.bodyLength);
            	
            } catch ( Exception e ) {
				Log.e("GISS Vorbis", "Error: Could not flush data : " + e.getMessage());
				closeStream();
				stopEncoder();
				return;
            }
          }
        
    }

	/**
	 * Opens a TCP socket and sends the SOURCE request line by line, then reads one response line.
	 * It returns 0 when that line contains "OK", for example "HTTP/1.0 200 OK", and -1 for any
	 * other outcome.
	 */
	public synchronized int connect() {
		
		try
		{
			socket = new Socket(server, port);
			// Turns off Nagle batching so that each small header line and Ogg page goes out at
			// once.
			socket.setTcpNoDelay(true);
			
			Log.v("GISS Vorbis", "Opened socket to  : " + server + " port : " + port);
		}
		catch ( Exception e )
		{
			Log.e("GISS Vorbis", "Error: Could not connect to server : " + server, e);
			return -1;
		}
		
		if ( streamState == 1 ) {
			Log.v("GISS Vorbis", "connection request but a connection is pending ... disconnecting");
			disconnect();
		}

		// The request names the mount point as its path and carries Basic credentials built from
		// "source:" plus the password. A blank line closes the header block, and the server
		// answers after it.
		String str0 = new String("SOURCE /" + this.mountpoint + " HTTP/1.0\r\n");
		String str1 = "Authorization: Basic " + Base64Encoder.encode(new String("source:" + this.password));
		String str2 = new String("Content-Type: application/x-ogg\r\n");
		String str3 = new String("User-Agent: GISSandroid\r\n");
		String str4 = new String("ice-name: " + this.streamName + "\r\n");
		String str5 = new String("ice-url: " + this.url + "\r\n");
		String str6 = new String("ice-genre: " + this.genre + "\r\n");
		String str7 = new String("ice-public: 1\r\n");
		String str8 = new String("ice-description: " + this.description + "\r\n");
		String str9 = new String("\r\n");
		
		try {
			
			socket.getOutputStream().write(str0.getBytes(), 0, str0.getBytes().length);
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str0);
			
			socket.getOutputStream().write(str1.getBytes(), 0, str1.length());
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote Authorization header");
			
			socket.getOutputStream().write(str2.getBytes(), 0, str2.length());
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str2);

			socket.getOutputStream().write(str3.getBytes(), 0, str3.length());
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str3);

			socket.getOutputStream().write(str4.getBytes(), 0, str4.getBytes().length);
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str4);

			socket.getOutputStream().write(str5.getBytes(), 0, str5.getBytes().length);
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str5);

			socket.getOutputStream().write(str6.getBytes(), 0, str6.getBytes().length);
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str6);

			socket.getOutputStream().write(str7.getBytes(), 0, str7.length());
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str7);

			socket.getOutputStream().write(str8.getBytes(), 0, str8.getBytes().length);
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str8);
			
			socket.getOutputStream().write(str9.getBytes(), 0, str9.length());
			socket.getOutputStream().flush();
			Log.v("GISS Vorbis", "wrote " + str9);

			// Only the first reply line is read. If the server closes without replying, readLine
			// gives null, contains throws, and the outer catch returns -1.
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			String temp = reader.readLine();
			
			Log.v("GISS Vorbis", "read " + temp);

			if (temp.contains("OK"))
			{
				Log.v("GISS Vorbis", "logged in to " + this.server);
				return 0;
			}
			
			// On a refused login the socket is closed, the encoder is cleared and a non-cancelable
			// dialog is shown, whose button finishes the activity.
			Log.e("GISS Vorbis", "login failed!");

			closeStream();
			stopEncoder();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
		    builder.setTitle("The application will now exit.")
		           .setMessage("Reason : server answered : " + temp)
		           .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int id) {
		        		   GissVorbis.this.finish();
		        	   }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();

			return -1;
			
		}
		catch ( Exception e )
		{
			// Any I/O error while sending or reading closes the socket and returns -1; the encoder
			// is left as it is.
			Log.e("GISS Vorbis", "Error: Could not connect to server : " + server, e);
			closeStream();
			return -1;
		}
	
	}
	
	/**
	 * Clears streamState before closing, so encodePcm and shutdownEncoder stop writing to this
	 * socket; the socket field itself is kept.
	 */
	public synchronized void disconnect() {
		
		this.streamState = 0;
		if ( socket != null ) {
			try {
				socket.close();
			} catch ( Exception e ) {
				Log.e("GISS Vorbis", "Error: Could not close socket : reason : " + e.getMessage());
			}
		}		
		
	}

	/**
	 * Builds a fresh set of encoder objects on every call. Any early return leaves encoderState at
	 * 0, which makes writeHeaders fail and startStreaming show a connection error.
	 */
	public synchronized void initEncoder(){
		encoderState = 0;
		
		vorbisInfo = new VorbisInfo();
		vorbisComment = new VorbisComment();
		dspState = new VorbisDspState();
		vorbisEncoder = new VorbisEncoder();
		oggPage = new OggPage();
		oggPacket = new OggPacket();

		Random random = new Random();
		// A random value from 0 to 255 is passed to the new OggStreamState, so each run of
		// initEncoder gets a new value.
		oggStream = new OggStreamState(random.nextInt(256));
        
		Log.v("GISS Vorbis", "initialize vorbis at " + bitrate + " kbps, " + channels + " channels, " + sampleRate + " samplerate");

        // VBR setup uses the current channel count and sample rate with quality fixed at 0.5.
        if ( ! vorbisEncoder.initVbr(vorbisInfo, this.channels,  this.sampleRate, 0.5f)){
        	Log.v("GISS Vorbis", "could not initialize vorbis encoder");
        	encoderState = 0;
        	return;
        }
   
        
        
        Log.v("GISS Vorbis", "initialize analysis");
        dspState.init(vorbisInfo);
        
        if ( ! dspState.init(vorbisInfo)){
        	Log.v("GISS Vorbis", "could not initialize vorbis analysis");
        	encoderState = 0;
        	return;
        }
        
        Log.v("GISS Vorbis", "add comment fields");
        
        // These tags go into the comment header packet that writeHeaders produces from
        // vorbisComment.
        vorbisComment.addTag("TITLE", this.streamName);
		vorbisComment.addTag("GENRE", this.genre);
		vorbisComment.addTag("DESCRIPTION", this.description);
		vorbisComment.addTag("LOCATION", this.url);
		vorbisComment.addTag("COPYRIGHT", this.copyright);
		vorbisComment.addTag("ENCODER", "Giss Vorbis Android");
		
		// The block is tied to dspState, so it has to be created after dspState has been
		// initialised.
		vorbisBlock = new VorbisBlock(dspState);
		
		Log.v("GISS Vorbis", "encoder initialized.");
		
		encoderState = 1;
	}
	
	/**
	 * Rebuilds every encoder object through initEncoder; the previous objects are replaced, not
	 * reused.
	 */
	public synchronized void restartEncoder(){

		initEncoder();
		
	}
	
	/**
	 * Writes every setting under the same keys onCreate reads back, and commits synchronously. It
	 * runs on each accepted edit and in onPause.
	 */
	public void savePreferences(){
		
		SharedPreferences.Editor editor = prefs.edit();
		
		Log.v("GISS Vorbis", "saving server name : " + server);

		editor.putString("giss_server", server);
		editor.putInt("giss_port", port);
		editor.putString	("giss_mountpoint", mountpoint);
		editor.putString	("giss_password", password);
		editor.putInt	("giss_abitrate", bitrate);
		editor.putInt	("giss_achannels", channels);
		editor.putInt	("giss_arate", sampleRate);
		editor.putString	("giss_name", streamName);
		editor.putString	("giss_description", description);
		editor.putString	("giss_genre", genre);
		editor.putString	("giss_url", url);

		editor.commit();
	}
	
	/**
	 * Looks up each EditText in the layout now shown and attaches a listener only to those
	 * present. It has to run again after every setContentView, because each layout creates new
	 * views.
	 */
	public synchronized void bindEditListeners(){

		EditText et;

		et = (EditText)findViewById(R.id.serverEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				// Fires on each keystroke, so the field and the saved preferences always match the
				// text typed so far.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					server = s.toString();

					Log.v("GISS Vorbis", "server set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.portEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				try {			
					// Numeric fields accept only whole strings such as "8000". Empty text or "80a"
					// throws NumberFormatException, which keeps the old value and skips the save.
					port = Integer.parseInt(s.toString());
					Log.v("GISS Vorbis", "port set to : " + server);
					savePreferences();
				} catch ( Exception e ) {
					Log.v("GISS Vorbis", "wong port format : " + s.toString());
				}
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.mountpointEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					mountpoint = s.toString();
					Log.v("GISS Vorbis", "mountpoint set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.passwordEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					password = s.toString();
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.bitrateEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					try {
					bitrate = Integer.parseInt(s.toString());
					Log.v("GISS Vorbis", "abitrate set to : " + server);
					savePreferences();
					} catch ( Exception e ) {
						Log.v("GISS Vorbis", "wong abitrate format : " + s.toString());
					}}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.channelsEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					try {
						// Any integer is accepted here; encodePcm later treats only 2 as stereo.
						channels = Integer.parseInt(s.toString());
						Log.v("GISS Vorbis", "achannels set to : " + server);
						savePreferences();
					} catch ( Exception e ) {
						Log.v("GISS Vorbis", "wong achannels format : " + s.toString());
					}
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.sampleRateEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					try {
					sampleRate = Integer.parseInt(s.toString());
					Log.v("GISS Vorbis", "arate set to : " + server);
						savePreferences();
					} catch ( Exception e ) {
						Log.v("GISS Vorbis", "wong arate format : " + s.toString());
					}
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.nameEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					streamName = s.toString();
					Log.v("GISS Vorbis", "name set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.descriptionEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					description = s.toString();
					Log.v("GISS Vorbis", "description set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.genreEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					genre = s.toString();
					Log.v("GISS Vorbis", "genre set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

		et = (EditText)findViewById(R.id.urlEdit);

		if ( et != null ) {
			et.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					url = s.toString();
					Log.v("GISS Vorbis", "url set to : " + server);
					savePreferences();
				}
		    
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		} 
		    
				public void afterTextChanged(Editable s) {
				} 
			} );
		}

	}

	/**
	 * Attaches click handlers to the buttons on the current layout. Each handler switches layout,
	 * fills its fields, then binds listeners and buttons again for the new views.
	 */
	public synchronized void bindButtons() {
		
		Button btn;

		btn = (Button)findViewById(R.id.audioButton);

		if ( btn != null ) {
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The fields are filled before bindEditListeners runs, so filling them
					// triggers no listener and no save.
					setContentView(R.layout.audio_settings);
					EditText e1;
					e1 = (EditText)findViewById(R.id.bitrateEdit);
					e1.setText(Integer.toString(bitrate));
					e1 = (EditText)findViewById(R.id.channelsEdit);
					e1.setText(Integer.toString(channels));
					e1 = (EditText)findViewById(R.id.sampleRateEdit);
					e1.setText(Integer.toString(sampleRate));
					
					bindEditListeners();
					bindButtons();
			  }
			} );
		}

		btn = (Button)findViewById(R.id.serverButton);

		if ( btn != null ) {
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					
					setContentView(R.layout.server_settings);
					
					EditText e0;
					e0 = (EditText)findViewById(R.id.serverEdit);
					e0.setText(server);
					e0 = (EditText)findViewById(R.id.portEdit);
					e0.setText(Integer.toString(port));
					e0 = (EditText)findViewById(R.id.mountpointEdit);
					e0.setText(mountpoint);
					e0 = (EditText)findViewById(R.id.passwordEdit);
					e0.setText(password);
					
					bindEditListeners();
					bindButtons();
			  }
			} );
		}

		btn = (Button)findViewById(R.id.infoButton);

		if ( btn != null ) {
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					setContentView(R.layout.stream_info);
					EditText e2;
					e2 = (EditText)findViewById(R.id.nameEdit);
					e2.setText(streamName);
					e2 = (EditText)findViewById(R.id.descriptionEdit);
					e2.setText(description);
					e2 = (EditText)findViewById(R.id.genreEdit);
					e2.setText(genre);
					e2 = (EditText)findViewById(R.id.urlEdit);
					e2.setText(url);
					
					bindEditListeners();
					bindButtons();
			  }
			} );
		}

		// Shows the streaming layout and starts a stream only when streamState is 0, so pressing
		// again during a stream does not reconnect.
		btn = (Button)findViewById(R.id.streamButton);

		if ( btn != null ) {
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					
					setContentView(R.layout.streaming);
					bindButtons();
					
					if ( streamState == 0 ) {
						// The encoder is rebuilt first because writeHeaders needs encoderState 1
						// and a new Ogg stream.
						restartEncoder();
						startStreaming();
					}
						
			  }
			} );
		}

		// When streaming, closes the socket, clears the encoder and stops the recorder; any error
		// from the recorder is logged. In every case it returns to the server settings layout.
		btn = (Button)findViewById(R.id.stopButton);

		if ( btn != null ) {
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if ( streamState == 1 ) {
						closeStream();
						stopEncoder();
						try{
						recorder.stop();  
						recorder.release();
						} catch ( Exception e ) {
							Log.e("GISS Vorbis", "couldn't stop recorder", e);
						}					
					}
					
					setContentView(R.layout.server_settings);
					
					EditText e0;
					e0 = (EditText)findViewById(R.id.serverEdit);
					e0.setText(server);
					e0 = (EditText)findViewById(R.id.portEdit);
					e0.setText(Integer.toString(port));
					e0 = (EditText)findViewById(R.id.mountpointEdit);
					e0.setText(mountpoint);
					e0 = (EditText)findViewById(R.id.passwordEdit);
					e0.setText(password);
					
					bindEditListeners();
					bindButtons();
					
			  }
			} );
		}

	}

	/**
	 * Does nothing unless encoderState is 1. Otherwise it calls wrote(0) with no new samples,
	 * drains the remaining blocks, packets and pages as encodePcm does, then drops the encoder
	 * references and sets encoderState to 0, so a second call is a no-op.
	 */
	public synchronized void shutdownEncoder(){
		
		Log.v("GISS Vorbis", "Shutdown encoder");
		
		if ( encoderState == 1 ) {
			
			dspState.wrote(0);
			
			// After a disconnect streamState is already 0, so nothing drained is sent. In
			// encodePcm's failure path, for example, closeStream runs before stopEncoder.
			if ( streamState == 1 ) {
			        
			        while (vorbisBlock.blockOut(dspState)) {
			            vorbisBlock.analysis(null);
			            vorbisBlock.addBlock();
			            while (dspState.flushPacket(oggPacket)) {
			                oggStream.packetIn(oggPacket);
			                packetCount++;
			            }
			        }
			        
			        while ( ( oggStream.pageOut(oggPage) ) ) {
			            try {
			            	socket.getOutputStream().write(oggPage.header, 0, oggPage.headerLength);
			            	socket.getOutputStream().flush();
							Log.v("GISS Vorbis", "wrote header : " + oggPage.headerLength);
			            	socket.getOutputStream().write(oggPage.body, 0, oggPage.bodyLength);
			            	socket.getOutputStream().flush();
							Log.v("GISS Vorbis", "wrote body : " + oggPage.bodyLength);
			            	
			            } catch ( Exception e ) {
							Log.e("GISS Vorbis", "Error: Could not flush data : " + e.getMessage());
			            }
			          }
			     }
			
			    oggStream = null;
                vorbisBlock = null;
                dspState = null;
                vorbisComment = null;
                vorbisInfo = null;
                
		    	encoderState = 0;

                Log.v("GISS Vorbis", "Encoder cleared up ");
		}
		
	}
	
	public synchronized void stopEncoder(){

		shutdownEncoder();
		
	}
	
	/**
	 * Runs on the UI thread, since it updates views after its network calls, which the LAX thread
	 * policy set in onCreate permits. It connects and sends the headers, shows the result, then
	 * sets up and starts the recorder whose callbacks drive encoding.
	 */
	public synchronized void startStreaming(){
		
		int result = 0;
		
		result = connect();
		
		// Headers are sent only after a successful login, and their result decides which screen
		// state is shown.
		if ( result == 0 ) {
			result = writeHeaders();
		}

		LinearLayout ll;
		ll = (LinearLayout)findViewById(R.id.streamLayout);
		TextView tv;
		tv = (TextView)findViewById(R.id.streamStatusText);
		TextView tv2;
		tv2 = (TextView)findViewById(R.id.timeText);
		TextView tv3;
		tv3 = (TextView)findViewById(R.id.streamUrlText);
		Button b2;
		b2 = (Button)findViewById(R.id.stopButton);
		
		// On failure the layout turns red, the stop button is relabelled "Back" and no recorder is
		// created.
		if ( result != 0 ) {
			tv.setText("Connection error");
			tv2.setText("00:00:00");
			tv3.setText("");
			b2.setText("Back");
			ll.setBackgroundColor(Color.RED);
			return;
		}
		
		tv.setText("Streaming");
		tv2.setText("00:00:00");
		startTime = System.currentTimeMillis();
		tv3.setText("http://" + server + ":" + port + "/" + mountpoint);
		ll.setBackgroundColor(Color.GREEN);
		
		// At 22050 Hz this holds 44100 shorts, twice the sampleRate-length reads done in the
		// marker callback.
		audioBuffer = new short[sampleRate * 2];
   		// The recorder below gets ten times this minimum, to leave slack between reads.
   		bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		//*** INITIALIZE RECORDER
   		
   		Log.v("GISS Vorbis", "audio buffer size  : " + bufferSize);
		
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                  					sampleRate, 
                  					AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                  					AudioFormat.ENCODING_PCM_16BIT, 
                  					bufferSize * 10);
		
		// From here on the read length and the next initEncoder call use the rate the recorder
		// reports.
		sampleRate = recorder.getSampleRate();
        
		Log.v("GISS Vorbis", "sample rate : " + sampleRate);
		
           // CHECK IF INITIALIZED
           int state = recorder.getState();
           // If the recorder fails to initialise, the socket is closed, the encoder cleared and
           // the recorder released, then an exit dialog is shown.
           if (state != AudioRecord.STATE_INITIALIZED)
           {
        	   Log.v("GISS Vorbis", "problem initializing audio recorder : " + state);
        	   closeStream();
        	   stopEncoder();
        	   recorder.release();

        	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 			
			    builder.setTitle("The application will now exit.")
			           .setMessage("Reason : problem initializing audio recorder")
			           .setCancelable(false)
			           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int id) {
			        		   GissVorbis.this.finish();
			        	   }
			           });
			    AlertDialog alert = builder.create();
			    alert.show();
			
        	   return;
           }
           
           Log.v("GISS Vorbis", "audio recorder initialized : " + state);
		
		// Each marker callback first encodes the block read on the previous turn, then re-arms the
		// marker and reads the next block. This keeps a chain of reads and encodes going until
		// recording stops or a read fails.
		recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener()
		        {
					@Override
					public void onMarkerReached(AudioRecord audiorecord)
					{
						TextView tv;

						// highest thread priority for audio capture
						android.os.Process.setThreadPriority(-20); 
						
					   if(readCount >= 0){
						
					   if (streamState == 1 ) 
					   {
							currentTime = System.currentTimeMillis();
							
							// Elapsed milliseconds become whole seconds. For example 3725 s gives
							// hours 1, minutes 2 and seconds 5, shown as "01:02:05".
							int time = (int)(currentTime - startTime) / 1000;
							
							int seconds = time % 60;
							int minutes = time / 60 % 60;
							int hours = time / 3600;
							
							String hs = hours < 10 ? "0" + hours + ":" : hours + ":";
							String ms = minutes < 10 ? hs + "0" + minutes + ":" : hs + minutes + ":";
							String ss = seconds < 10 ? ms + "0" + seconds : ms + "" + seconds;

							tv = (TextView)findViewById(R.id.timeText);
							tv.setText(ss);
							
							encodePcm(audioBuffer, readCount);
						} 
					
					   // The chain continues only while the recorder is recording; once it is
					   // stopped, no marker is set and nothing is read.
					   if ( recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			           audiorecord.setNotificationMarkerPosition(bufferSize);
			           readCount = audiorecord.read(audioBuffer, 0, sampleRate);
					   }
					   	
			           
					   } else {
						// A negative readCount is an error code from read. This branch does not
						// re-arm the marker, so capture stops here.
						Log.v("GISS Vorbis", "error recording sound : " + readCount); 
					   }
					   
					}
	
					@Override
					public void onPeriodicNotification(AudioRecord arg0)
					{
					}
		        });
		        
		      
		        // init
		        recorder.setNotificationMarkerPosition(bufferSize);
		        
		        recorder.startRecording();
		        
                // CHECK STATE
                int state2 = recorder.getRecordingState();
                // If recording does not start, the socket is closed, the encoder cleared and the
                // recorder released, with no dialog.
                if (state2 != AudioRecord.RECORDSTATE_RECORDING){
                	Log.v("GISS Vorbis", "problem starting audio recorder : " + state2);
                	closeStream();
                	stopEncoder();
                	recorder.release();
                    return;
                }
                
                Log.v("GISS Vorbis", "audio recorder started : " + state2);
		        
		        // This first read fills audioBuffer with up to bufferSize samples, which the first
		        // marker callback then encodes.
		        readCount = recorder.read(audioBuffer, 0, recorder.getNotificationMarkerPosition());
		        
	}
	
	/**
	 * Closing the stream only drops the connection; the encoder is cleared separately through
	 * stopEncoder.
	 */
	public synchronized void closeStream(){
		
		disconnect();

	}
	
	/**
	 * Writes the three header packets. The first goes alone onto its own flushed page, and the
	 * comment and codebook packets follow on further pages, flushed until none remain. It sets
	 * streamState to 1 only after every header page has been sent.
	 */
	public synchronized int writeHeaders(){
		OggPacket header = new OggPacket();
		OggPacket header_comm = new OggPacket();
		OggPacket header_code = new OggPacket();
		
		// For example, when initVbr failed in initEncoder, this returns -1 and startStreaming
		// shows the connection error.
		if ( encoderState == 0 ) {
			Log.e("GISS Vorbis", "trying to write headers but encoder is not initialized.");
			return -1;
		}

        dspState.headerOut(vorbisComment, header, header_comm, header_code);
        
        oggStream.packetIn(header);
        
        if ( ! oggStream.flush(oggPage) ) {
        	Log.e("GISS Vorbis", "OGG : ogg encoding error." );
        	return -1;
        }

        try {
        	socket.getOutputStream().write(oggPage.header, 0, oggPage.headerLength);
        	socket.getOutputStream().flush();
        	socket.getOutputStream().write(oggPage.body, 0, oggPage.bodyLength);
        	socket.getOutputStream().flush();
        	
        } catch ( Exception e ) {
			Log.e("GISS Vorbis", "Error: Could not send data to server : " + e.getMessage());
			closeStream();
			stopEncoder();
			return -1;
        }

        oggStream.packetIn(header_comm);
        oggStream.packetIn(header_code);

        while ( ( oggStream.flush(oggPage) ) ) {
             try {
            	socket.getOutputStream().write(oggPage.header, 0, oggPage.headerLength);
            	socket.getOutputStream().flush();
            	socket.getOutputStream().write(oggPage.body, 0, oggPage.bodyLength);
            	socket.getOutputStream().flush();
            	
            } catch ( Exception e ) {
				Log.e("GISS Vorbis", "Error: Could not send data to server : " + e.getMessage());
				closeStream();
				stopEncoder();
				return -1;
            }
          } 
        
        // Audio pages from encodePcm can only follow the headers, because this flag is set last.
        streamState = 1;
        streamClock = 0;
        
        Log.v("GISS Vorbis", "write headers : streaming is on.");
		
		return 0;
	}
	
	/**
	 * Requests a title-free, fullscreen window before any setContentView, and relaxes the thread
	 * policy so socket calls may run on the main thread. It then restores every setting, using the
	 * current field value as the default, shows the server settings and binds the views. It also
	 * vibrates once and asks for the permissions it lacks.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before the first setContentView, which happens further
		// down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		appContext = getApplicationContext();
		
		String temp;
		
		try {
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		} catch (Exception e) {
			Log.e("GISS Vorbis", "Couldn't set thread policy to laxative.");
		}
		
		prefs = appContext.getSharedPreferences("gissvorbis", Context.MODE_PRIVATE);
		
		temp = prefs.getString("giss_server", server);
		Log.v("GISS Vorbis", "restoring server name : " + temp);
		server = temp;
		port = prefs.getInt("giss_port", port);
		mountpoint = prefs.getString("giss_mountpoint", mountpoint);
		password = prefs.getString("giss_password", password);
		bitrate = prefs.getInt("giss_abitrate", bitrate);
		channels = prefs.getInt("giss_achannels", channels);
		sampleRate = prefs.getInt("giss_arate", sampleRate);
		streamName = prefs.getString("giss_name", streamName);
		description = prefs.getString("giss_description", description);
		genre = prefs.getString("giss_genre", genre);
		url = prefs.getString("giss_url", url);
		setContentView(R.layout.server_settings);
		
		EditText e0;
		e0 = (EditText)findViewById(R.id.serverEdit);
		e0.setText(server);
		e0 = (EditText)findViewById(R.id.portEdit);
		e0.setText(Integer.toString(port));
		e0 = (EditText)findViewById(R.id.mountpointEdit);
		e0.setText(mountpoint);
		e0 = (EditText)findViewById(R.id.passwordEdit);
		e0.setText(password);

		bindEditListeners();
		bindButtons();
		
		this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		this.vibrator.vibrate(1000);
		
		bindEditListeners();
		
		bindButtons();
		uiReady = true;

		// All three permissions are requested together if any one is missing, with request code
		// 126, which onRequestPermissionsResult checks.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
			    ||
			    ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
			    ||
			    ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ) {
			
		    requestPermissions(
		            new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.INTERNET},
		            126);
		}

	}
	  

	/**
	 * Closes the socket, then stops and releases the recorder. If streaming never started,
	 * recorder is null, and the exception this raises is caught and logged.
	 */
	@Override
	public void onDestroy() {
		
		closeStream();
		try{
			recorder.stop();  
			recorder.release();  
		} catch ( Exception e ) {
			Log.e("GISS Vorbis", "couldn't stop recorder", e);
		}
	    super.onDestroy();     
	}


	
	/**
	 * Saves all settings whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

        savePreferences();
	}
	 
	/**
	 * An empty or short result array, such as from a cancelled request, returns at once; for code
	 * 126 each permission's result is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    
		Log.e("GISS Vorbis", "Permission result for : " + requestCode + " : " + grantResults.length + " result(s)");

		if ( grantResults.length < 3 ) {
	    	return;
	    }
		
		switch (requestCode) {
	        
	        case 126: 
	            if (grantResults.length > 0) {
	                for (int i = 0; i < grantResults.length; i++) {
	                	Log.d("GISS Vorbis", "Permission : " + permissions[i] + " got : " + grantResults[i]);
	                }
	            }
	            return;

	        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	}
	
	/**
	 * Posts an empty message so that the handler copies the status lines into their views on its
	 * own thread.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void update(Observable observable, Object data) {
		
		Message msg = handler.obtainMessage();
        handler.sendMessage(msg); 
	}

}
