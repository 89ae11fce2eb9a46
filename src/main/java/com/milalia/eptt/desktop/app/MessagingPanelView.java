/*
 * Stacks the message list above the message view in a vertical box. The list is built with this
 * same message view, so choosing a row loads that message into the view below. Its call-selection
 * methods do nothing: no call is ever selected, the listener is ignored, and the selection is
 * returned as null.
 */
package com.milalia.eptt.desktop.app;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * View class used to show messaging panel
 */
public class MessagingPanelView extends JPanel implements CallSelector {

    private static final long serialVersionUID = 1711295690930206997L;
    private DesktopEpttApp app;
    private MessageListView messageListView;
    private MessageView messageView;

    MessagingPanelView(DesktopEpttApp app) {
        super();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.app = app;
        messageView = new MessageView(this.app, true);
        messageListView = new MessageListView(this.app, messageView);
        add(messageListView);
        add(messageView);
    }

	@Override
	public boolean isCallSelected() {
		return false;
	}
	@Override
	public void setCallSelectionListener(CallSelectionListener listener) {
		
	}
	@Override
	public CallSelection getCallSelection(boolean keepSelected) {
		return null;
	}
}
