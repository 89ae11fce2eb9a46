/*
 * Uploads a debug file as a form post with the single parameter sendEmail=true, and reports only
 * failures, through the ErrorListener given to setListener.
 */
package com.milalia.eptt.core.session;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

final class DebugUploader
{
    /**
     * Type tag set on each upload transaction.
     */
    static int UPLOAD_TRANSACTION = 20480;
    private TransactionProcessor processor;
    private ErrorListener errorListener = null;
    private String url = null;

    DebugUploader(TransactionProcessor processor)
    {
        this.processor = processor;
    }

    final void setListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    final void setUrl(String url)
    {
        this.url = url;
        Debug.debug1(32, "SM: set url to ", this.url);
    }

    final void upload(byte[] fileContent)
    {
        Hashtable params = new Hashtable(1);
        params.put("sendEmail", "true");

        // With no url set, a built-in provisioning address is used.
        if (url == null)
            url = "https://provision.service.example/provision/handset.php";

        // upload goes to the debug upload script next to the provisioning script
        int at = url.indexOf("handset.php");
        // For a url like .../provision/handset.php the file name is swapped, giving
        // .../provision/debugUpload.php; the result is stored back in url, so later uploads find
        // no handset.php and reuse it, and a match at index 0 leaves url unchanged.
        if (at > 0)
            url = url.substring(0, at) + "debugUpload.php";

        TransactionProcessor.FormTransaction ft = new TransactionProcessor.FormTransaction(url, params, fileContent, new TransactionProcessor.TransactionListener()
        {
            @Override
            public final void onResponse(TransactionProcessor.Transaction transaction, byte[] data)
            {
                Debug.debug0(8, "SM: email support upload complete");
            }

            @Override
            public final void onFailure(TransactionProcessor.Transaction transaction, int errorType, String errorString)
            {
                // setListener must have been called before an upload fails.
                errorListener.onError(errorType, errorString);
            }
        });
        // Uploads are unsigned, use a long timeout of 300000 and are not retried by the processor.
        ft.type = DebugUploader.UPLOAD_TRANSACTION;
        ft.disableSigning(true);
        ft.useLongTimeout(300000);
        ft.setRetryable(false);
        processor.enqueue(ft);
    }

    interface ErrorListener
    {
        void onError(int pErrorCode, String pErrorString);
    }
}
