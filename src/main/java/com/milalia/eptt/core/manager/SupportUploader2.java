/*
 * Sends a binary support log as an HTTP upload, queued on the shared TransactionProcessor with a
 * single sendEmail header. The target is the URL given to setUrl, or a default provisioning
 * address when none was set, rewritten to the debugUpload.php script beside it. Success is only
 * logged, and failures go to the listener set through setListener.
 */
package com.milalia.eptt.core.manager;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.HttpTransaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.ResponseHandler;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;

import java.util.Hashtable;

public final class SupportUploader2 {

    static int uploadType = 20480;

    interface UploadErrorListener {
        void onError(int error_type, String error_text);
    }

    private UploadErrorListener listener = null;
    private TransactionProcessor requestSender;
    private String url = null;

    SupportUploader2(TransactionProcessor requestSender) {
        this.requestSender = requestSender;
    }

    final void setListener(CoreManager.DebugUploadErrorHandler listener) {
        this.listener = listener;
    }

    final void setUrl(String url) {
        this.url = url;
        Debug.debug1(32, "SM: set url to ", this.url);
    }

    final void sendSupportLog(byte[] binUpload) {
        Hashtable<String, String> headers = new Hashtable<String, String>(1);
        headers.put("sendEmail", "true");

        if (url == null) {
            url = "https://provision.example/provision/handset.php";
        }

        // The debug upload script sits next to the provisioning script
        int i = url.indexOf("handset.php");
        // The URL is rewritten only when handset.php appears after the start, so
        // .../provision/handset.php becomes .../provision/debugUpload.php. The field itself is
        // overwritten, so later calls find no handset.php and reuse the rewritten URL.
        if (i > 0) {
            url = url.substring(0, i) + "debugUpload.php";
        }

        Transaction t = new HttpTransaction(url, headers, binUpload, new ResponseHandler() {

            @Override
            public void onData(Transaction t, byte[] data) {
                Debug.debug0(8, "SM: email support upload complete");
            }

            @Override
            public void onFailure(Transaction t, int errorCode, String reason) {
                // Passes the transaction's error code and reason through unchanged.
                listener.onError(errorCode, reason);
            }
        });

        t.type = uploadType;
        t.setForceVoicePrivacyOff(true);
        // The read timeout is 5 * 60 * 1000 = 300000 ms (five minutes), and automatic retries are
        // turned off for this transaction.
        t.setReadTimeout(5 * 60 * 1000);
        t.setAllowAutoRetries(false);
        requestSender.addTransaction(t);
    }

}
