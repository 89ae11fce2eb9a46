package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionListener;

class AbstractMessageManager$1 implements TransactionListener {
    final MessageManager2 this$0;

    private AbstractMessageManager$1(MessageManager2 messagemanager2) {
        this.this$0 = messagemanager2;
    }

    @Override
    public void onResponse(Transaction transaction, byte[] result) {
        MessageManager2.handleResponse(this.this$0, transaction, result);
    }

    @Override
    public void onError(Transaction transaction, int errorType, String messageText) {
        Debug.debug3(8, "MM: error: ", Integer.toString(errorType), ":", messageText);

        // messageId stays -1 unless the transaction is a MessageRequest2.
        int requestId = transaction.transactionId;
        int messageId = -1;
        if (transaction instanceof MessageManager2.MessageRequest2) {
            messageId = ((MessageManager2.MessageRequest2) transaction).messageId;
        }
        // Error type 5 maps to 100, types 3, 4 and 7 map to 1, and any other type maps to 101. The
        // code goes in the third argument.
        if (errorType == 5) {
            this.this$0.observer.result(requestId, messageId, 100);
        } else if (errorType == 4 || errorType == 3 || errorType == 7) {
            this.this$0.observer.result(requestId, messageId, 1);
        } else {
            this.this$0.observer.result(requestId, messageId, 101);
        }
    }

    /**
     * The byte argument is ignored; this only forwards to the private constructor.
     */
    AbstractMessageManager$1(MessageManager2 messagemanager2, byte b) {
        this(messagemanager2);
    }
}
