package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

/**
 * Provides access to play and receive audio. Would include support
 * for PTT with some combination of preamble beeps and notifications.
 *
 */
public interface Voice {
	/**
     * Data blob of a specific length. This is internally 
     * represented as a byte array but can be whatever the underlying
     * implementation needs. The idea is that is it the data that comes out
     * of the mic. Or it is the data that needs to go into the speaker.
     *
     */
    public static class VoiceBlob {
        
    	/**
    	 * A counter shared by all blobs. Each construction takes the next value for blobNum,
    	 * including the one clone makes before overwriting it.
    	 */
    	private static int count = 0;
    	
        /** Internal Variables that should be used internally by a derived class. */
        public byte[] data = null;
        /**
         * This is the number of bytes in use. data may be larger, since it is sized once by the
         * constructor.
         */
        public int length = 0;
        
        /** Variables used for AMBE special services. */
        public int padLength = 0;
        public int frameCount = 0;
        public int blobNum = count++;
        
        /** Fixed-length Constructor. */
        public VoiceBlob(int size){
            // The array is never grown later. unpack and any copy into data must fit within size.
            data = new byte[size];
        }
        
        /**
         * Wraps received data: length bytes of voice followed by padLength pad bytes.
         */
        public VoiceBlob(int length, int padLength, byte[] data) {
            this.data = data;
            this.length = length;
            this.padLength = padLength;
        }

        /** Private constructor so that we can clone properly. */
        private VoiceBlob() {
        }
        
        /** Initialize the data from a Packet. */
        public void unpack(Packet p, int len) {
            // len must not exceed data.length. length is set before copying, so an out-of-range
            // len throws with length already changed. On a clone of an empty blob, data is null
            // and any len above 0 throws.
            length = len; // set the length
            
            for (int i = 0; i < len; i++) {
            	data[i] = (byte)p.unpack8();
            }
        }
        
        /**
         * A deep copy that keeps blobNum, so the copy stands for the same blob. The whole data
         * array is copied, not just the first length bytes.
         */
        public VoiceBlob clone() {
        	VoiceBlob temp = new VoiceBlob();
        	
        	temp.blobNum = blobNum;
        	
        	temp.length = length;
        	temp.padLength = padLength;
        	temp.frameCount = frameCount;
        	
        	// A null array and an empty array both give the copy a null data.
        	if (data != null && data.length > 0) {
        		temp.data = new byte[data.length];
        		System.arraycopy(data, 0, temp.data, 0, data.length);
        	}
        	else {
        		temp.data = null;
        	}
        	
        	return temp;
        }
    }

	/**
	 * These are the values getMode returns for a channel.
	 */
	public final static class Mode {
		public final static int IDLE = 0;
		public final static int RECORD = 1;
		public final static int PLAY = 2;
	}

	/**
	 * These are returned by the start, stop and play calls. SUCCESS_STILL_PLAYING is a success,
	 * yet a caller testing only for SUCCESS would treat it as a failure.
	 */
	public final static class ReturnCode {
		public final static int SUCCESS = 0;
		/**
		 * User attempted to record while still playing. Soft fail typically. The mode was left
		 * in play mode however.
		 */
		public final static int SUCCESS_STILL_PLAYING = 1;
		public final static int FAILURE_GENERAL = 2;
		public final static int FAILURE_NOT_ALLOWED = 3;
		public final static int FAILURE_BUSY = 4;
		/**
		 * Bad Blob Data. Blob should have been thrown out and should not be
		 * processed on retransmission.
		 */
		public final static int FAILURE_BAB_BLOB = 5;
	}
	
	/**
	 * Implemented by client of the view when that view becomes an active
	 * PTT manager.
	 *
	 */
	public interface Observer {
		/**
		 * Data from the microphone. User is responsibility to package and
		 * send this higher up the stack. A voice blob needs to be made out
		 * of this at a minimum. This blob is owned by the receiver...the 
		 * receiver needs to make a copy for later access.
		 */
		public void recordedVoiceBlob(VoiceBlob blob);
		
		/** 
		 * Raw pcm data from the microphone. If data is compressed by encoder the length could
		 * be small (or non-existent). The Encoder/Codec in the implementation operate 
		 * asynchronously so this data could be different from the data in recordedVoiceBlob().
		 */
		public void recordedVoiceData(short[] data);

		public void voiceBlobBurstComplete();
		
		/**
		 * Record is complete. This will be called when record has expired
		 * due to the PTT floor arbitration completing or for some other reason. It 
		 * is mainly used to signify when any leftover buffered data has been sent
		 * to the caller. Sent from encoder when it has completed.
		 */
		public void recordComplete();

		/**
		 * A problem has been reported. This might be a problem queuing audio
		 * from this callback. These are never reported from the context of the
		 * samples callback.
		 */
		public void error(int id, String errorMsg);

		public final static class Error {
			
			/** The player has stopped for some reason. */
			public final static int ERROR_PLAYER_STOPPED = 0;
			
			/** 
			 * The player has reported an underflow. These events
			 * will never happen in the context of the audio samples callback. 
			 */
			public final static int ERROR_PLAYER_UNDERFLOW = 1;
			
			/**
			 * The recorder has stopped for some reason.
			 */
			public final static int ERROR_RECORDER_STOPPED =  2;
			
			/**
			 * The voice recorder is already allocated and cannot be used.
			 */
			public final static int ERROR_RECORDER_UNAVAILABLE = 3;
		}
	}
	
	

	/**
	 * Registers an observer for record/play callbacks.
	 */
	public void registerObserver(int id, Observer observer);

	/**
	 * Returns the current vocoder format.
	 *
	 * @return the vocoder format.
	 */
	public int getVocoderFormat();
    
	/**
	 * Returns the vocoder format for a specific VoiceBlob.  Used in cases where
	 * the VoiceBlob does not match with the type returned by getVocoderFormat().
	 * 
	 * @param blob for which to obtain the vocoder format.
	 * @return the vocoder format of the blob.
	 */
	public int getVocoderFormat(VoiceBlob blob);
    
	/**
	 * Gets the current mode for the specific channel.
	 */
	public int getMode(int id);
	
	/**
	 * Returns true if the recorder is running or active.
	 */
	boolean getRecorderBusy();
	
	/** 
	 * Start recording audio and outputting it as a blob. Although the blob
	 * is used internally we still need to support sending the actual data
	 * from the microphone.
	 * 
	 * @return The ReturnCode value.
	 */
	public int startVoiceRecord(int channelId);
	
	/**
	 * Stop recording audio.
	 * 
	 * @return The ReturnCode value.
	 */
	public int stopVoiceRecord(int channelId);
	
	/**
	 * Starts the Player. The caller is responsible for some other streaming
	 * method to provide audio for it via playVoiceBlob().
	 * 
	 * @return The ReturnCode value.
	 */
	public int startVoicePlayback(int channelId);
	
	/** 
	 * Stops audio playback. 
	 * 
	 * @return The ReturnCode value.
	 */
	public int stopVoicePlayback(int channelId);
    
	/**
	 * This can be used to play recorded audio or any other audio blob that is identical
	 * in format to that blob. This audio must play in-line with any real-time playing audio.
	 * If a call needs to be dropped for some reason due to a channel collision then
	 * the blob should be thrown away (because it is naturally of low quality).
	 */
	public int playVoiceBlob(int channelId, VoiceBlob blob);
	
	/**
	 * Creates a zeroed out VoiceBlob.
	 * 
	 * @param frameCount the number of frames to be contained in the blob
	 * @param padLength
	 * @return 
	 */
	VoiceBlob createMissingBlob(int frameCount, int padLength);
    
    /** 
     * Given a blob, this should return the number of frames.  If
     * calculatedFrameCount is set, this implies that the number of samples
     * per frame has been set and the blob length, combined with this rate
     * can determine the frame length.  When this is not set this function
     * should know (based on the blob length) what the frame count is.
     *
     * NOTE: Frame Count Can Only Be Used During The Codec Encoding Of A Blob
     * Outside of that the padLength of the VoiceBlob should always be used.
     */
    int getFrameCount(VoiceBlob blob, boolean calculatedFrameCount);
    
    /**
     * Since the Layer 1 Emergency Burst Header is ONLY sent over the CAI,
     * we need to know how many frames it takes up.
     * @return number of embedded LC frames in an emergency burst
     */
    public int getEmergencyBurstNumFrames();
    
    /** 
     * Cleans up the audio for the given id. This can cause discarding of 
     * buffered blobs. 
     */
    void cleanup(int id);
    
	/**
	 * Encode the PCM data.
	 * 
	 * @param data The PCM data
	 * @return a VoiceBlob of the encoded data.
	 */
	VoiceBlob encodePcmData(short[] data); 
	
	/**
	 * This is used to set the timer for how long playback will be delayed after first
	 * data is received.
	 * 
	 * @param id
	 * @param duration
	 */
	void setJitterBufferDuration(int id, int duration);

	/**
	 * Prepares the channel before a call's data plane starts.
	 */
	void start(int channelId);

	/**
	 * Returns how often the player of the channel ran out of data.
	 */
	int getUnderflowCount(int channelId);

	/**
	 * Returns the playback volume in percent.
	 */
	int getVolume();
	
}
