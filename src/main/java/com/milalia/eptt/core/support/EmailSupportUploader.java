/*
 * Posts a byte payload as a form, with a sendEmail=true field, to a debug-upload address derived
 * from a provisioning URL, queuing the request on the shared TransactionProcessor. The URL may be
 * set first; otherwise a fixed default is used.
 */
package com.milalia.eptt.core.support;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

final class EmailSupportUploader {
    private TransactionProcessor sink;
    private UploadCallback listener = null;
    private String url = null;

    EmailSupportUploader(TransactionProcessor processor) {
        sink = processor;
    }

    final void setListener(UploadCallback callback) {
        listener = callback;
    }

    final void setUrl(String str) {
        url = str;
    }

    final void upload(byte[] data) {
        Hashtable hashtable = new Hashtable(1);
        hashtable.put("sendEmail", "true");
        // The rewritten address is stored back in url, so later calls reuse it; it no longer
        // contains handset.php, so it is not rewritten again.
        if (url == null) {
            url = "https://provision.provider.example/provision/handset.php";
        }
        int indexOf = url.indexOf("handset.php");
        // Only a match past position zero is replaced; for example, ".../provision/handset.php"
        // becomes ".../provision/debugUpload.php", and any text after the match is dropped.
        if (indexOf > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(url.substring(0, indexOf));
            stringBuffer.append("debugUpload.php");
            url = stringBuffer.toString();
        }
        TransactionProcessor.FormTransaction form = new TransactionProcessor.FormTransaction(url, hashtable, data, new TransactionProcessor.TransactionListener() {
            @Override
            public final void onResponse(TransactionProcessor.Transaction transaction, byte[] response) {
                Debug.debug0(8, "SM: email support upload complete");
            }

            @Override
            public final void onError(TransactionProcessor.Transaction transaction, int i, String str) {
            }
        });
        form.setSkipVoicePrivacy(true);
        // The request is only queued, so upload returns before any response arrives.
        sink.enqueue(form);
    }

    interface UploadCallback {
    }
}
