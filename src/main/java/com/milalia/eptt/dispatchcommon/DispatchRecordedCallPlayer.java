package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class DispatchRecordedCallPlayer extends RecordedCallPlayer {

    public DispatchRecordedCallPlayer(File dir, RecordedCallPlayerInterface.Voice voice, RealVoicePrivacy voicePrivacy) {
        super(dir, voice, voicePrivacy);
    }

    /**
     * Frees up the saved voice files of a history entry.
     * @param histEntry - the history entry to remove the voice files.
     */
    public void deleteRecordedTalkBursts(CallHistEntry histEntry) {
        // Deletes only while the player is stopped. Otherwise it logs and returns with the files
        // untouched.
        if (!stopped || histEntry == null) {
            Debug.debug0(8, "DRCP: not stopped cant delete recordings: " + histEntry);
            return;
        }
        String uuid = (histEntry.voiceRecorderUuid != null) ? histEntry.voiceRecorderUuid.toString() : null;
        if (uuid != null && directory != null) {
            // Every file whose name starts with the uuid string is removed, so all recordings of
            // that call go together.
            File[] files = directory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(uuid);
                }
            });
            if (files == null || files.length <= 0) {
                Debug.debug1(8, "DRCP: No files match uuid=", uuid);
            }
            else {
                for (File text : files) {
                    Debug.debug0(8, "DRCP: deleting recorded voice files uuid=" + uuid);
                    // The delete result is ignored, so a file that cannot be deleted stays in
                    // place.
                    text.delete();
                }
            }
        }
    }


    /**
     * create a hash of Unique id to list of recording.  Remove any hash that is matched to current call Hist.
     * this should clean up any recording the were created.
     * @param histEntrys - call_Hist_entry array of current recorded calls to keep, delete the rest.
     */
    public void deleteUnreferencedTalkBursts(CallHistEntry[] histEntrys) {
        Debug.debug0(8, "DRCP: check for unreferenced recorded voice files");
        // Requires a stopped player, a non-null array and a directory. A null element in the array
        // throws at the uuid lookup below.
        if (!stopped || histEntrys == null || directory == null) {
            Debug.debug0(8, "DRCP: not stopped can't clean unreferenced recordings");
            return;
        }
        // list all the recorded voice files.
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            Debug.debug0(8, "DRCP: nothing to do");
            return;
        }

        // hash: uuid -> list of files
        HashMap<String, ArrayList<File>> fileshash = new HashMap<String, ArrayList<File>>(256);
        // build the hash
        for (int idx = 0; idx < files.length; idx++) {
            // get filename
            String filename = files[idx].getName();
            // split filename on "-" and look for the UUID of the recording
            String tmp[] = filename.split("-");
            // Names without 9 dash-separated parts are grouped under "bad". They are deleted with
            // the unreferenced files unless some history uuid string is exactly "bad".
            String key = "bad";
            // A kept name is the five dash-separated uuid groups plus four more parts. For
            // example, "a-b-c-d-e-1-2-3-4" gives the key "a-b-c-d-e".
            if (tmp.length == 9) {
                // join the uuid 
                key = tmp[0] + "-" + tmp[1] + "-" + tmp[2] + "-" + tmp[3] + "-" + tmp[4];
            }
            else {
                Debug.debug1(8, "DRCP: bad recorded filename: ", filename);
            }
            // check hash for existing entry.
            ArrayList<File> fileArray = fileshash.get(key);
            // if not present create and new one.
            if (fileArray == null) {
                fileArray = new ArrayList<File>();
                fileshash.put(key, fileArray);
            }
            // add the current file.
            fileArray.add(files[idx]);
        }
        // remove any recorded files that match a call_Hist entry
        for (CallHistEntry histEntry : histEntrys) {
            String uuid = (histEntry.voiceRecorderUuid != null) ? histEntry.voiceRecorderUuid.toString() : null;
            if (uuid != null) {
                // Exact string match. Files whose key differs even in case are not spared.
                fileshash.remove(uuid);
            }
        }
        // loop through hash and delete files.
        // uses Hashmap.values to get the list of recordings and then deletes them
        for (Enumeration<ArrayList<File>> fileArrayEnum = Collections.enumeration(fileshash.values()); fileArrayEnum.hasMoreElements();) {
            ArrayList<File> fileArray = fileArrayEnum.nextElement();
            for (File file : fileArray) {
                Debug.debug1(8, "DRCP: delete unreferenced recording: ", file.getName());
                file.delete();
            }
        }

    }

}
