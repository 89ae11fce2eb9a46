package com.milalia.eptt.core.impl;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

final class EmailSupportUploader
{
    static int uploadId = 20480;
    private TransactionProcessor processor;
    private ErrorListener errorListener = null;
    private String url = null;

    EmailSupportUploader(TransactionProcessor processor)
    {
        this.processor = processor;
    }

    final void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    final void setUrl(String url)
    {
        this.url = url;
        Debug.debug1(32, "SM: set url to ", this.url);
    }

    final void uploadLog(byte[] fileContent)
    {
        Hashtable params = new Hashtable(1);
        params.put("sendEmail", "true");

        // Used only when setUrl was never called or was given null.
        if (url == null)
            url = "https://provision.service.example/provision/handset.php";

        // upload goes to the debug upload script next to the provisioning script
        int at = url.indexOf("handset.php");
        // At 0 or -1 the URL is used unchanged. The rewrite is stored back in url, so later
        // uploads reuse it, and running it again finds no handset.php and changes nothing.
        if (at > 0)
            url = url.substring(0, at) + "debugUpload.php";

        TransactionProcessor.FormTransaction ft = new TransactionProcessor.FormTransaction(url, params, fileContent, new TransactionProcessor.TransactionCallback()
        {
            @Override
            public final void onSuccess(TransactionProcessor.Transaction transaction, byte[] data)
            {
                Debug.debug0(8, "SM: email support upload complete");
            }

            @Override
            public final void onFailure(TransactionProcessor.Transaction transaction, int errorType, String errorString)
            {
                // setErrorListener must have been called before an upload fails.
                errorListener.onError(errorType, errorString);
            }
        });
        // Every upload gets the same shared id.
        ft.id = EmailSupportUploader.uploadId;
        ft.setSigned(true);
        ft.extendTimeout(300000);
        // Without retries, one failure goes straight to the error listener.
        ft.setRetryOnFailure(false);
        processor.enqueue(ft);
    }

    interface ErrorListener
    {
        void onError(int pErrorCode, String pErrorString);
    }
}
