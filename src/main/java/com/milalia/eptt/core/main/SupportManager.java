/*
 * Uploads a support data blob through the transaction processor, with a one-entry parameter table
 * that sets sendEmail to true. The target is derived from the configured URL. A successful upload
 * is only logged, and transport errors are passed to the registered observer.
 */
package com.milalia.eptt.core.main;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

class SupportManager {

    interface Observer {
        void error(int reason, String description);
    }

    private Observer observer = null;
    private TransactionProcessor tp;
    private String url = null;

    SupportManager(TransactionProcessor tp) {
        this.tp = tp;
    }

    void registerObserver(Observer obs) {
        this.observer = obs;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void emailSupport(byte[] d) {
        final Hashtable<String, String> urlParams = new Hashtable<>(1);
        urlParams.put("sendEmail", "true");
        // If setUrl was never called or was given null, the built-in default is stored in the
        // field and used from then on.
        if (url == null) {
            url = "https://provision.ptt-provider.example/provision/handset.php";
        }
        // Upload goes to the debug endpoint next to the provisioning script.
        int index = url.indexOf("handset.php");
        if (index > 0) {
            url = url.substring(0, index) + "debugUpload.php";
        }

        TransactionProcessor.TransactionV1 t =
                new TransactionProcessor.TransactionV1(url, urlParams, d, new TransactionProcessor.Response() {

                    @Override
                    public void response(TransactionProcessor.Transaction t, byte[] response) {
                        Debug.debug0(8, "SM: email support upload complete");
                    }

                    @Override
                    public void error(TransactionProcessor.Transaction t, int reason, String description) {
                        // The observer is dereferenced without a check, so registerObserver must
                        // be called before an upload can fail.
                        SupportManager.this.observer.error(reason, description);
                    }
                });
        t.setForceVoicePrivacyOff(true);
        tp.queueTransaction(t);
    }
}
