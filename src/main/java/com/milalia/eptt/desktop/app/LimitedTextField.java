/*
 * A text field whose document refuses any insert that would push its length past a limit, and can
 * optionally drop every non-digit first. JTextField's constructor calls createDefaultModel, so the
 * document is already a LimitedDocument when the three-argument constructor casts it and sets the
 * limits. The one-argument constructor keeps the defaults of 32 characters with no digit filter.
 */
package com.milalia.eptt.desktop.app;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class LimitedTextField extends JTextField {
    private static final long serialVersionUID = 408573620071624742L;

    public LimitedTextField(int columns, int limit, boolean isNumeric) {
        super(columns);

        LimitedDocument doc = (LimitedDocument) getDocument();
        doc.setLimits(limit, isNumeric);
    }

    public LimitedTextField(int columns) {
        super(columns);
    }

    protected Document createDefaultModel() {
        return new LimitedDocument();
    }

    static class LimitedDocument extends PlainDocument {
        private static final long serialVersionUID = -3173285385703045548L;

        /**
         * Default limit, used unless setLimits is called.
         */
        private int max = 32;

        private boolean numberic = false;

        public void setLimits(int filterMax, boolean isNumeric) {
            this.max = filterMax;
            this.numberic = isNumeric;
        }

        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            if (str == null) {
                return;
            }

            // filter it
            if (this.numberic) {
                // Keeps digits only; pasting "12a3" becomes "123", and an all-letter insert
                // becomes empty.
                String allowed = new String();
                char[] chars = str.toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    if (Character.isDigit(chars[i])) {
                        allowed += chars[i];
                    }
                }

                str = allowed;
            }

            // The filtered length is checked and the insert is all-or-nothing, never truncated:
            // with a limit of 4 and "12" present, inserting "345" adds nothing.
            if ((getLength() + str.length()) <= this.max) {
                super.insertString(offset, str, attr);
            }
        }
    }
}
