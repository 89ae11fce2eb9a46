/*
 * Applies client configuration requests from the remote interface. Device choices, gain and pan go
 * to the application's audio configurator and voice objects. Tone and alert switches go to
 * ConfigurationHelper. Recording and external PTT settings are written into the shared
 * LocalConfiguration. The recording and PTT setters fill in that configuration object and then
 * call app.setConfig(false), while saveConfig calls app.setConfig(true). setShowCallEndReason only
 * writes the field and calls neither. The two device-listing methods report the names of the
 * non-null mixers the audio configurator offers, or null when there are none.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.notify.ClientConfig;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import javax.sound.sampled.Mixer;

public final class ConfigurationManagerRCI implements ClientConfig {
    
   private DispatchRciApp app;
    
   public ConfigurationManagerRCI(DispatchRciApp app) {
      this.app = app;
   }
   
   @Override
   public final boolean setDefaultAudioConfiguration(String inputDevice, String outputDevice, float gain, float pan) {      
      // Names are passed output first, then input, the reverse of this method's parameter order. A
      // gain outside 0 to 1 is ignored, yet the method still returns true.
      this.app.audioConfigurator.configureFromNames(outputDevice, inputDevice);
      if (gain >= 0.0f && gain <= 1.0f) {
         this.app.voice.setDefaultVolume(gain);         
      }
      // Default pan is accepted only from 0 to 1, unlike setCallPan, which accepts -1 to 1. For
      // example, -0.5 is ignored here but applied per call.
      if (pan >= 0.0f && pan <= 1.0f) {
         this.app.voice.setDefaultPan(pan);
      }
      
      return true;
   }
   
    
   @Override
   public final boolean setCallAudioConfiguration(int callIndex, String inputDevice, String outputDevice) {
      // Only call indices 0 to 7 are configured; an out-of-range index does nothing, but true is
      // returned either way.
      if (callIndex >= 0 && callIndex < 8) {
         this.app.audioConfigurator.configureCallFromNames(callIndex, outputDevice, inputDevice);
      }      

      return true;
   }

   @Override
   public final boolean setCallVolume(int callIndex, float gain) {      
      // Returns false without changing anything when the index is outside 0 to 7 or the gain is
      // outside 0 to 1. For example, (8, 0.5) and (2, 1.5) both return false.
      if (callIndex >= 0 && callIndex < 8 && gain >= 0.0f && gain <= 1.0f) {
         this.app.voice.setVolume(callIndex, gain);
         return true;
      }         
      return false;
   }

   @Override
   public final boolean setCallPan(int callIndex, float pan) {      
      // Per-call pan covers the full -1 to 1 range; for example, (3, -1.0) is applied and returns
      // true.
      if (callIndex >= 0 && callIndex < 8 && pan >= -1.0f && pan <= 1.0f) {
         this.app.voice.setPan(callIndex, pan);
         return true;
      }
      return false;
   }
   
   @Override
   public final void setRingOnIncomingCall(boolean enable) {
      ConfigurationHelper.setRingOnIncomingCall(enable);
   }
   
   @Override
   public final void setPlayGrantTone(boolean enable) {
      ConfigurationHelper.setPlayGrantTone(enable);
   }
   
   @Override
   public final void setPlayTakenTone(boolean enable) {
      ConfigurationHelper.setPlayTakenTone(enable);
   }
   
   @Override
   public final void setPlayIdleTone(boolean enable) {
      ConfigurationHelper.setPlayIdleTone(enable);
   }
   
   @Override
   public final void setPlayDenyTone(boolean enable) {
      ConfigurationHelper.setPlayDenyTone(enable);
   }

   @Override
   public final void setPlayRevokeTone(boolean enable) {
      ConfigurationHelper.setPlayRevokeTone(enable);
   }
   
   @Override
   public final void setAlertRingTime(int seconds) {
      ConfigurationHelper.setAlertRingTime(seconds);
   }
   
   @Override
   public final void setForegroundAppOnCall(boolean enable) {
      ConfigurationHelper.setForegroundAppOnCall(enable);
   }
   
   @Override
   public final void setShowCallEndReason(boolean show) {
      LocalConfiguration config = ConfigurationHelper.getLocalConfiguration();
      // The field is changed on the shared LocalConfiguration without calling app.setConfig,
      // unlike the recording and PTT setters below.
      config.showCallEndReason = show;
   }
   
   public final void setNewMessageAlertTime(int seconds) {
      ConfigurationHelper.setNewMessageAlertTime(seconds);
   }

   /**
    * Despite the parameter name, the int is forwarded unchanged as the new-message alert setting.
    */
   public final void setPlayNewMessageAlert(int seconds) {
      ConfigurationHelper.setPlayNewMessageAlert(seconds);
   }

   @Override
   public final void setRecordOptions(boolean recordEnableTx, String recordFormatTx,
                                      String recordHostTx, int recordPortTx,
                                      boolean recordEnableRx, String recordFormatRx,
                                      String recordHostRx, int recordPortRx) {
      // Both format strings must be non-null because equalsIgnoreCase is called on them; hosts and
      // ports are stored as given.
      LocalConfiguration config = ConfigurationHelper.getLocalConfiguration();
      
      // format: 1 for "a-law", otherwise 0
      config.recordEnableTx = recordEnableTx;
      config.recordFormatTx = recordFormatTx.equalsIgnoreCase("a-law") ? 1 : 0;
      config.recordHostTx = recordHostTx;
      config.recordPortTx = recordPortTx;

      config.recordEnableRx = recordEnableRx;
      config.recordFormatRx = recordFormatRx.equalsIgnoreCase("a-law") ? 1 : 0;
      config.recordHostRx = recordHostRx;
      config.recordPortRx = recordPortRx;
      
      // Applies the updated LocalConfiguration with setConfig(false); saveConfig is the path that
      // passes true.
      this.app.setConfig(false);
   }

   @Override
   public final void setExternalPttOptions(boolean enable, int keyCode, boolean shift, boolean ctrl, boolean alt) {
      LocalConfiguration config = ConfigurationHelper.getLocalConfiguration();
      
      // Key code and the three modifier flags are stored exactly as given, without any range
      // check.
      config.externalPttEnable = enable;
      config.externalPttKeyCode = keyCode;
      config.externalPttKeyShift = shift;
      config.externalPttKeyCtrl = ctrl;
      config.externalPttKeyAlt = alt;
      
      this.app.setConfig(false);
   }

   @Override
   public final void saveConfig() {
      this.app.setConfig(true);
   }
   
   @Override
   public final String[] getAvailableAudioInputDevices() {
      
      // Two passes over the mixers: the first counts the non-null entries and the second copies
      // their names, so the result has no null slots. For example, [A, null, B] gives ["A", "B"].
      // Null is returned, never an empty array, when there is no configurator, no mixer array or
      // only null mixers.
      if (this.app.audioConfigurator != null) { 
         Mixer[] sourceMixers = this.app.audioConfigurator.getSourceMixers();
         if (sourceMixers != null) {
            
            int nonNullMixerCount = 0;
            for (int i = 0; i < sourceMixers.length; i++) {
               if (sourceMixers[i] != null) {
                  nonNullMixerCount++;
               }
            }
            if (nonNullMixerCount > 0) {               
               String[] result = new String[nonNullMixerCount];
               for (int i = 0, j = 0; i < sourceMixers.length; i++) {
                  if (sourceMixers[i] != null) {
                     Mixer.Info mixerInfo = sourceMixers[i].getMixerInfo();
                     result[j++] = mixerInfo.getName();
                  }
               }
               return result;
            }
            Debug.debug0(1, "no source mixers");
         
         } else {
            Debug.debug0(1, "no source mixers");            
         }
      } else {
         Debug.debug0(1, "no audio configurator");           
      }
      return null;
   }
   
   @Override
   public final String[] getAvailableAudioOutputDevices() {
      
      // Same two-pass count and copy as the input list, but over the target mixers. Null is
      // returned in the same three cases.
      if (this.app.audioConfigurator != null) { 
         Mixer[] targetMixers = this.app.audioConfigurator.getTargetMixers();
         if (targetMixers != null) {
            
            int nonNullMixerCount = 0;
            for (int i = 0; i < targetMixers.length; i++) {
               if (targetMixers[i] != null) {
                  nonNullMixerCount++;
               }
            }
            if (nonNullMixerCount > 0) {               
               String[] result = new String[nonNullMixerCount];
               for (int i = 0, j = 0; i < targetMixers.length; i++) {
                  if (targetMixers[i] != null) {
                     Mixer.Info mixerInfo = targetMixers[i].getMixerInfo();
                     result[j++] = mixerInfo.getName();
                  }
               }
               return result;
            }
            Debug.debug0(1, "no target mixers");
         
         } else {
            Debug.debug0(1, "no target mixers");            
         }
      } else {
         Debug.debug0(1, "no audio configurator");           
      }
      return null;      
   }
}
