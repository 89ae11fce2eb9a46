/*
 * Shows the recorded talk bursts of a call history entry as a one-column table and drives their
 * playback through the application's call player. populateTalkBurstsForEntry fills the table and
 * sums the frame counts into a call total. Clicks, the transport buttons and row selection choose
 * a burst and call play, pause, resume, skip or stop on the player. The player reports back
 * through PlaybackListener, whose callbacks set the paused and stopped flags at once and queue all
 * widget and position updates on the Swing event thread, where the cell renderer reads them on the
 * next repaint. When a burst completes, the next row not marked as failed plays after a timer,
 * unless the tab is hidden or resetMediaPlayer has set the deselected flag.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Panel listing the recorded talk bursts of a call history entry, with
 * playback controls and volume/pan sliders.
 */
public class VoiceRecordView extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "VRV";

	// The application class.
	private DesktopEpttApp app;

	/**
	 * Used only to call setDivider when a new entry is populated.
	 */
	private CallHistoryView  callHistView;


	private JTable table;

	private JScrollPane scrollPane;
	

	private JLabel timeElapsedBurst;
	private JLabel timeRemainingBurst;
	private JLabel timeElapsed;
	private JLabel timeRemaining;
 

	/**
	 * Rows of the table. Each new RecordTableModel replaces it with an empty list, and the model's
	 * setValueAt inserts into it.
	 */
	List<RecordedTalkBurst> talkBurstList;
	
	/**
	 * Bursts that failed to play or skip. They are drawn red, never become selectedTalkBurst and
	 * are skipped on auto-advance. The list is created only in populateTalkBurstsForEntry, so that
	 * method must run before any row is selected or rendered.
	 */
	List<RecordedTalkBurst> errorBurstList;

	// Specifies the estimate of frame length in mili seconds.
	private static final double FRAME_TIME_MULTIPLIER = 20;

	
	/**
	 * Set by playbackStarted and cleared on completion, error or resetMediaPlayer. It stays set
	 * while paused, so isPlaying is true for a paused burst and the renderer keeps drawing its
	 * progress row.
	 */
	private RecordedTalkBurst currentlyPlayingBurst=null;


	/**
	 * The renderer recreates this bar on every call, so it always refers to the bar in the most
	 * recently rendered cell.
	 */
	private JProgressBar burstProgress;

	private JButton playButton;
	private JButton forwardButton;
	private JButton rewindButton;
	private JButton pauseButton;
	private JPanel mediaPanel;
	private JProgressBar callProgress;
	

	/**
	 * The burst that the play button and a double click start. The selection listener updates it
	 * only for rows not in errorBurstList, and a playback error clears it.
	 */
	private RecordedTalkBurst selectedTalkBurst=null;
	
	JPanel progressPanel;
	JPanel burstProgressPanel;

	
	/**
	 * Position and length, in frames, of the playing burst, which the renderer copies into the
	 * cell's bar. playbackComplete sets both to 1 so the finished burst shows a full bar during
	 * the delay before the next one.
	 */
	private int burstProgressPosition;
	private int burstProgressTotal;
	/**
	 * Preformatted elapsed and remaining times of the playing burst, written on the event thread
	 * by playbackProgress and read by the renderer.
	 */
	private String timeElapsedBurstInput;
	private String timeRemainingBurstInput;
	
	/**
	 * Sum of totalFrames over all rows, used as the maximum of the call progress bar.
	 */
	private int callProgressTotal=0;
	/**
	 * Row index of the current burst as reported by playbackStarted; playbackComplete advances it
	 * to choose the next row.
	 */
	private int currPlayingIndex = 0;
	
	/**
	 * Auto-advance to the next burst only continues while this is true; it is set through
	 * setTabSelected.
	 */
	private boolean tabSelected = false;
	/**
	 * paused and stopped are written by the player callbacks on the calling thread, before their
	 * queued event-thread work runs; setTabSelected reads them to decide whether to stop.
	 */
	private boolean paused ;
	private boolean stopped ;
	final JSlider panSlider;
	/**
	 * Set by resetMediaPlayer and cleared when the user starts playback; while it is set, a
	 * completing burst does not start the next one.
	 */
	private boolean deselected = false;
	final JSlider volumeSlider;



	/**
	 * CTOR
	 * 
	 * @param app
	 */
	VoiceRecordView(final DesktopEpttApp app, CallHistoryView callHistView) {
		this.app = app;
		if( this.app.callPlayer !=null){
			// Player callbacks reach this view only through this PlaybackListener.
			this.app.callPlayer.setListener(new PlaybackListener());
		}
		this.talkBurstList = new ArrayList<RecordedTalkBurst>();
		this.callHistView= callHistView;

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		final Font headerFont = new Font("Arial", Font.BOLD, 16);

		this.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), BorderFactory
						.createEmptyBorder(2, 2, 2, 2)));

		// Single-column table with a custom cell renderer, wrapped in a scroll pane.

		this.table = new JTable();
		this.table.getTableHeader().setFont(headerFont);
		// Creating the model replaces talkBurstList with an empty list, so the table starts with
		// no rows.
		this.table.setModel(new RecordTableModel());
		this.table.getSelectionModel().addListSelectionListener(
				new RecordSelectionListener());


		this.table.getModel().addTableModelListener(new RecordTableModelListener());

		this.table.setFillsViewportHeight(true);
		// The model reports CellMarker as its only column class, which routes every cell to
		// RecordListRenderer.
		this.table.setDefaultRenderer(CellMarker.class, new RecordListRenderer());
		// Rows are tall enough for the name line plus the time or progress line the renderer adds
		// below it.
		this.table.setRowHeight(65);
		this.table.setShowHorizontalLines(true);
		this.table.setShowVerticalLines(true);
		this.table.setRowMargin(5);
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.addMouseListener(new TableMouseListener());

		this.scrollPane = new JScrollPane(this.table);
		this.scrollPane.setPreferredSize(new Dimension(250, 1000));
		this.scrollPane.setAlignmentX(LEFT_ALIGNMENT);

		// Make scrolling more usable
		this.scrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.scrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.scrollPane.setAlignmentX(CENTER_ALIGNMENT);
		this.add(this.scrollPane);
		
		//media buttons 
        this.playButton = new JButton();  
        this.pauseButton = new JButton(); 
        this.pauseButton.setIcon(ResourceManager.createImageIcon(ResourceManager.PAUSE_BUTTON));
        this.playButton.setIcon(ResourceManager.createImageIcon(ResourceManager.PLAY_BUTTON));
        // All four buttons share one listener class, which tells them apart by the event source.
        this.playButton.addActionListener(new MediaPlayerListener());
        this.pauseButton.addActionListener(new MediaPlayerListener());
        this.pauseButton.setContentAreaFilled(false);
        this.pauseButton.setBorderPainted(false);
        // Holds rewind, play or pause, and forward; the playback callbacks rebuild it to swap the
        // play and pause buttons.
        this.mediaPanel = new JPanel();
        this.mediaPanel.setLayout(new FlowLayout());
        this.playButton.setContentAreaFilled(false);
        this.playButton.setBorderPainted(false);
        
        this.rewindButton = new JButton();
        // Rewind and forward start gray and switch to their normal icons once playback starts.
        this.rewindButton.setIcon(ResourceManager.createImageIcon(ResourceManager.REWIND_BUTTON_GRAY));
        this.rewindButton.addActionListener(new MediaPlayerListener());
        this.rewindButton.setContentAreaFilled(false);
        this.rewindButton.setBorderPainted(false);
        
        this.forwardButton = new JButton();
        this.forwardButton.addActionListener(new MediaPlayerListener());
        this.forwardButton.setIcon(ResourceManager.createImageIcon(ResourceManager.FORWARD_BUTTON_GRAY));
        this.forwardButton.setContentAreaFilled(false);
        this.forwardButton.setBorderPainted(false);
        
        this.callProgress = new JProgressBar();
        // A maximum of 0 keeps the bar empty until playbackProgress sets the maximum to
        // callProgressTotal.
        callProgress.setMaximum(0);
        callProgress.setValue(0);
        
        JLabel panLabel = new JLabel(app.rb.getString("pan"));
        volumeSlider = new JSlider(0, 100);   
        // Config values are fractions and the sliders hold them scaled by 100, so a volume of 0.75
        // shows as 75.
        volumeSlider.setValue((int)(app.localConfig.volume*100));
        panSlider = new JSlider(-100, 100); 
        panSlider.setValue((int)(app.localConfig.pan*100));

       // Labels only the left end, the center and the right end of the pan range.
       Hashtable labelTable = new Hashtable();
       labelTable.put( -100, new JLabel(app.rb.getString("L")) );
       labelTable.put( 0, new JLabel(app.rb.getString("C")) );
       labelTable.put( 100, new JLabel(app.rb.getString("R")) );
       panSlider.setLabelTable( labelTable );
       
       panSlider.setPaintLabels(true);
       
        
        panSlider.setMajorTickSpacing(100);
        panSlider.setMinorTickSpacing(10);
        // With snapping to the minor ticks of 10, pan moves in steps of 0.1 after division by 100.
        panSlider.setSnapToTicks(true);

        panSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Writes the pan back as a fraction, e.g. slider value -30 becomes -0.3.
                ConfigurationHelper.setPan(panSlider.getValue()/100.0f);
            }});
        
        volumeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ConfigurationHelper.setInUseCallVolume(volumeSlider.getValue()/100.0f);
            }});
        
        this.mediaPanel.add(this.rewindButton);
        this.mediaPanel.add(this.playButton);
        this.mediaPanel.add(this.forwardButton);


        this.progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout());
        this.timeElapsed = new JLabel("00.00");
        this.timeRemaining= new JLabel("00:00");
        progressPanel.add(timeElapsed,BorderLayout.WEST);
        progressPanel.add(timeRemaining,BorderLayout.EAST);
        progressPanel.add(callProgress,BorderLayout.CENTER);
        progressPanel.setVisible(true);
        
       JPanel transportPanel = new JPanel();
       transportPanel.setLayout(new BorderLayout());
       transportPanel.add(progressPanel,BorderLayout.SOUTH);
       transportPanel.add(mediaPanel,BorderLayout.NORTH);

        add(transportPanel);
        
        JPanel volumePanel = new JPanel();
        volumePanel.setLayout(new BoxLayout(volumePanel,BoxLayout.X_AXIS));
        volumePanel.add(new JLabel(this.app.rb.getString("volume")));
        volumePanel.add(this.volumeSlider);
        volumePanel.add(Box.createRigidArea(new Dimension(150,0)));
        volumePanel.add(panLabel);
        volumePanel.add(this.panSlider);

        this.add(Box.createRigidArea(new Dimension(0,20)));
        this.add(volumePanel);

				
		// Hidden until populateTalkBurstsForEntry finds at least one burst.
		this.setVisible(false);
		this.timeElapsedBurstInput="00:00";
		this.timeRemainingBurstInput="00:00";
		
		
		// Lastly, localize all the labels, etc., by setting the
		// ComponantOrientation:
		this.applyComponentOrientation(
				ComponentOrientation.getOrientation(this.app.locale));
		
		
	} // end construtor
	
	/**
	 * Copies the selected row into selectedTalkBurst but skips failed rows, so a failed row can be
	 * highlighted while the previous selection stays the playback target.
	 */
	class RecordSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			Debug.debug0(8, "VRV: LIST SELECTION: index " + table.getSelectedRow());
			// Guards against the -1 index reported when the selection is cleared or the table is
			// empty.
			if( table.getRowCount()>0 && table.getSelectedRow() >=0 ){
				boolean isError = errorBurstList.contains(
						(RecordedTalkBurst)table.getValueAt(table.getSelectedRow(), 0));
				if(!isError) {
					Debug.debug0(8, "VRV: LIST SELECTION: setting selectedTalkBurst " + table.getSelectedRow());
					selectedTalkBurst = (RecordedTalkBurst)table.getModel().getValueAt(table.getSelectedRow(), 0);
					
				}
			}
		}
	}
	
	class RecordTableModelListener implements TableModelListener {
		public void tableChanged(TableModelEvent tme) {
			Debug.debug0(8, "VRV: TABLE CHANGED: type " );
		}
	}

	/**
	 * Table model backed by the outer talkBurstList instead of DefaultTableModel's own storage;
	 * installing a new one empties that list and so clears the rows.
	 */
	class RecordTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public RecordTableModel() {
			VoiceRecordView.this.talkBurstList = new ArrayList<RecordedTalkBurst>();
		}

		public int getRowCount() {
			return VoiceRecordView.this.talkBurstList.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int columnIndex) {
			return VoiceRecordView.this.app.rb.getString("playBack");

		}

		public Class<?> getColumnClass(int columnIndex) {
			return CellMarker.class;
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Object getValueAt(int row, int column) {
			// Rows past the end of the list yield null instead of throwing.
			if (row < VoiceRecordView.this.talkBurstList.size()) {
				return VoiceRecordView.this.talkBurstList.get(row);
			} else {
				return null;
			}
		}

		public void setValueAt(Object aValue, int row, int column) {
			final RecordedTalkBurst aRecord = (RecordedTalkBurst) aValue;
			// Inserts rather than replaces, so later rows shift down; populateTalkBurstsForEntry
			// appends by passing a row equal to the current size.
			VoiceRecordView.this.talkBurstList.add(row, aRecord);
		}

		/**
		 * Listener registration is ignored, so the model fires no change events; the view repaints
		 * the table itself after each change.
		 */
		public void addTableModelListener(TableModelListener l) {
		}

		public void removeTableModelListener(TableModelListener l) {
		}
	}

	/**
	 * Builds a new panel for each cell on every paint. The user name goes on one side and the
	 * burst start time on the other, swapped for right-to-left locales. The bottom line is either
	 * a progress row for the playing burst or the burst's length.
	 */
	class RecordListRenderer implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,Object value,
				boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
			final Font nameFont = new Font("Arial", Font.BOLD, 16);
			final Font timeFont = new Font("Arial", Font.BOLD, 14);
			final RecordedTalkBurst aRecord = (RecordedTalkBurst) value;
			final JPanel namePanel = new JPanel();
			final JLabel name = new JLabel();
			final JLabel date = new JLabel();
			// The pattern gives a 12-hour time with an AM/PM marker, e.g. 02:05 PM.
			final SimpleDateFormat dateFormat= new SimpleDateFormat("hh:mm a");
			final String tstamp =dateFormat.format(aRecord.timestamp);
			
			name.setFont(nameFont);
			date.setFont(nameFont);
			date.setText(tstamp);
			name.setText(aRecord.username);
			date.setForeground(Color.blue);
			name.setForeground(Color.black);
			namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.Y_AXIS));
			namePanel.add(name);
			namePanel.setOpaque(false);
			namePanel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
			final JPanel groupInfoPanel = new JPanel();
			groupInfoPanel.setLayout(new BorderLayout());
			groupInfoPanel.setOpaque(false);
			final JPanel groupInfoWrapper = new JPanel();
			groupInfoWrapper.setLayout(new FlowLayout());
			groupInfoWrapper.setOpaque(false);
			groupInfoWrapper.add(namePanel);
			
			//add progress bar 
			burstProgress = new JProgressBar();
			final JPanel progressPanel = new JPanel();
			progressPanel.setLayout(new BoxLayout(progressPanel,BoxLayout.X_AXIS));
			timeElapsedBurst = new JLabel();
			timeRemainingBurst = new JLabel();
			timeElapsedBurst.setFont(timeFont);
			timeRemainingBurst.setFont(timeFont);
			progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
			progressPanel.add(timeElapsedBurst);
			progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
			progressPanel.add(burstProgress);
			progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
			progressPanel.add(timeRemainingBurst);
			progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
			progressPanel.setOpaque(false);
			// Hidden by default; each branch below makes it visible after choosing its contents.
			progressPanel.setVisible(false);
			
			final JPanel cellPanel = new JPanel();
			cellPanel.setOpaque(true);
			cellPanel.setLayout(new BorderLayout());
			cellPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createRaisedBevelBorder(), BorderFactory
					.createLoweredBevelBorder()));
			
			final JPanel datePanel = new JPanel();
			datePanel.setLayout(new BoxLayout(datePanel, BoxLayout.Y_AXIS));
			datePanel.add(Box.createRigidArea(new Dimension(0,5)));
			datePanel.add(date);
			datePanel.setOpaque(false);
			datePanel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
			
			// In right-to-left layouts the time goes to the west edge, mirroring the name panel
			// that is added near the end.
			if(UiHelper.isRtl()) 
				cellPanel.add(datePanel,BorderLayout.WEST);
			else
				cellPanel.add(datePanel,BorderLayout.EAST);

	
			// The playing burst gets the full progress row whether or not it is selected, drawn in
			// selection colors.
			if (VoiceRecordView.this.currentlyPlayingBurst != null 
					&& VoiceRecordView.this.currentlyPlayingBurst.equals(aRecord)) {
				

				// The values come from playbackProgress; the leading minus marks a countdown.
				VoiceRecordView.this.timeRemainingBurst.setText("-"+VoiceRecordView.this.timeRemainingBurstInput );
				VoiceRecordView.this.timeElapsedBurst.setText(VoiceRecordView.this.timeElapsedBurstInput );
				VoiceRecordView.this.burstProgress.setMaximum(VoiceRecordView.this.burstProgressTotal);
				VoiceRecordView.this.burstProgress.setValue(VoiceRecordView.this.burstProgressPosition);
				cellPanel.add(progressPanel,BorderLayout.SOUTH);
				
				progressPanel.setVisible(true);
				cellPanel.setBackground(table.getSelectionBackground());
				cellPanel.setForeground(table.getSelectionForeground());
				VoiceRecordView.this.timeRemainingBurst.setForeground(table.getSelectionForeground());
				VoiceRecordView.this.timeElapsedBurst.setForeground(table.getSelectionForeground());
				name.setForeground(table.getSelectionForeground());
				date.setForeground(table.getSelectionForeground());
				
			}else if (isSelected) {
				// A selected row that has not failed uses selection colors; a failed one keeps the
				// normal colors here and turns red below.
				if(!VoiceRecordView.this.errorBurstList.contains(aRecord)) {
					// Only the remaining label is kept and shows the burst's full length; the
					// elapsed label and the bar are removed.
					VoiceRecordView.this.timeRemainingBurst.setText(convertFramesToTime(aRecord.totalFrames,true) );
					progressPanel.removeAll();
					progressPanel.add(VoiceRecordView.this.timeRemainingBurst);
					progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
					final JPanel timeWrapper = new JPanel();
					timeWrapper.setLayout(new BorderLayout());
					timeWrapper.add(progressPanel,BorderLayout.EAST);
					timeWrapper.setVisible(true);
					timeWrapper.setOpaque(false);
					progressPanel.setVisible(true);
					cellPanel.add(timeWrapper,BorderLayout.SOUTH);
					
					cellPanel.setBackground(table.getSelectionBackground());
					cellPanel.setForeground(table.getSelectionForeground());
					VoiceRecordView.this.timeRemainingBurst.setForeground(table.getSelectionForeground());
					VoiceRecordView.this.timeElapsedBurst.setForeground(table.getSelectionForeground());
					name.setForeground(table.getSelectionForeground());
					date.setForeground(table.getSelectionForeground());
				}else {
					VoiceRecordView.this.timeRemainingBurst.setText(convertFramesToTime(aRecord.totalFrames,true) );
					progressPanel.removeAll();
					progressPanel.add(VoiceRecordView.this.timeRemainingBurst);
					progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
					final JPanel timeWrapper = new JPanel();
					timeWrapper.setLayout(new BorderLayout());
					timeWrapper.add(progressPanel,BorderLayout.EAST);
					timeWrapper.setVisible(true);
					progressPanel.setVisible(true);
					
					cellPanel.add(timeWrapper,BorderLayout.SOUTH);
					cellPanel.setBackground(table.getBackground());
					cellPanel.setForeground(table.getForeground());
					timeWrapper.setOpaque(false);
					
				}

				
			} else {
				// Unselected rows likewise show only the burst's total length, right-aligned.
				VoiceRecordView.this.timeRemainingBurst.setText(convertFramesToTime(aRecord.totalFrames,true) );
				progressPanel.removeAll();
				progressPanel.add(VoiceRecordView.this.timeRemainingBurst);
				progressPanel.add(Box.createRigidArea(new Dimension(7,0)));
				final JPanel timeWrapper = new JPanel();
				timeWrapper.setLayout(new BorderLayout());
				timeWrapper.add(progressPanel,BorderLayout.EAST);
				timeWrapper.setVisible(true);
				
				progressPanel.setVisible(true);
				cellPanel.add(timeWrapper,BorderLayout.SOUTH);
				cellPanel.setBackground(table.getBackground());
				cellPanel.setForeground(table.getForeground());
				timeWrapper.setOpaque(false);
				
			}
			
			// Applied after the branches, so a failed burst is red whether or not it is selected.
			if (VoiceRecordView.this.errorBurstList.contains(aRecord)) {
				cellPanel.setBackground(Color.red);
				cellPanel.setForeground(Color.red);
			}
		
			groupInfoPanel.add(groupInfoWrapper,BorderLayout.CENTER);
			if(UiHelper.isRtl())
				cellPanel.add(groupInfoPanel,BorderLayout.EAST);
			else
				cellPanel.add(groupInfoPanel,BorderLayout.WEST);

			// Set component orientation now based on locale:
			cellPanel.applyComponentOrientation(ComponentOrientation
					.getOrientation(VoiceRecordView.this.app.locale));

			// Keeps the bar filling left to right even after the cell was mirrored for a
			// right-to-left locale.
			VoiceRecordView.this.burstProgress.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			
			Debug.debug0(8, "VRV: total burst frames: i="+ aRecord.index
					+", tf=" + aRecord.totalFrames + ", r="+rowIndex);

			return cellPanel;

		}
	}


	// Column class marker used to select the custom cell renderer.
	class CellMarker {
	}

	
	/**
	 * Shows the talk bursts recorded for the entry.
	 * 
	 * @param entry
	 * 
	 */
	public void populateTalkBurstsForEntry(CallHistEntry entry) {
		Debug.debug0(8, "VRV: populate talk bursts" );
		List<RecordedTalkBurst> talkBurstList =null;
		// An entry without a recorder id hides the view. With one, the table is rebuilt even when
		// there is no player, which leaves an empty list and a hidden view.
		if(entry!=null && entry.voiceRecorderUuid!=null) {
			if(app.callPlayer !=null)
				talkBurstList = app.callPlayer.getRecordedTalkBursts(entry);

			// Failure marks from the previous entry are dropped along with its rows.
			this.errorBurstList= new ArrayList<RecordedTalkBurst>();
			this.table.setModel(new RecordTableModel());
			this.callHistView.setDivider();

			this.callProgressTotal=0;
			timeElapsed.setText("0:00");
			timeRemaining.setText("0:00");
			// Resets the transport before the new rows are inserted; this also sets deselected, so
			// auto-advance does not carry on from the previous entry.
			resetMediaPlayer();
			if(talkBurstList != null && talkBurstList.size()>0){
				Debug.debug0(8, "VRV: talkBurst list:  size " + talkBurstList.size());
				this.setVisible(true);
	
				int size = talkBurstList.size();
				// Appends each burst and adds its frames to the call total, e.g. bursts of 500 and
				// 1000 frames give 1500 frames, which is 30000 ms and shows as " 0:30".
				for (int i = 0; i < size; i++) {
					Debug.debug0(8, "VRV: talkBurst : index " + i);
					this.table.getModel().setValueAt(talkBurstList.get(i), i, 0);
					final RecordedTalkBurst aRecord = talkBurstList.get(i);
					this.callProgressTotal= this.callProgressTotal+aRecord.totalFrames;
					
				}
				timeRemaining.setText(convertFramesToTime(this.callProgressTotal,true));
				// Selects the first row and makes it the playback target.
				this.table.changeSelection(0, 0, false, false);
				this.selectedTalkBurst = (RecordedTalkBurst)this.table.getValueAt(0, 0);
				this.callProgress.setValue(0);
				} else {
					Debug.debug0(8, "VRV: entry UUID : NULl " );
					this.setVisible(false);
				}
	
		}else {
			Debug.debug0(8, "VRV: entry : NULl " );
			this.setVisible(false);
		}
	}

	/**
	 * Double click plays the selected burst; clicking the playing burst
	 * pauses or resumes it.
	 */
	final class TableMouseListener implements MouseListener {

		/*
		 * @see MouseListener#mouseClicked(MouseEvent)
		 */
		public final void mouseClicked(MouseEvent e) {
			Debug.debug0(8, "VRV: Talk Burst Clicked: ");
			// While nothing is playing, a double click with a selected burst starts it; any click
			// resets the call progress display.
			if(!isPlaying()){
				if(e.getClickCount()==2 &&this.self().selectedTalkBurst !=null){
					this.self().deselected = false;
					this.self().app.callPlayer.play(VoiceRecordView.this.selectedTalkBurst);
				}
				
				this.self().callProgress.setValue(0);
				this.self().timeElapsed.setText("0:00");
				
			}else if(table.getSelectedRow() >= 0){
				// While playing, a click on the row that holds the playing burst toggles it,
				// resuming if paused and pausing otherwise; the row is matched by reference.
				// Clicks on other rows only change the selection.
				if( paused && table.getValueAt(table.getSelectedRow(), 0)==VoiceRecordView.this.currentlyPlayingBurst){
					
					Debug.debug0(8, "VRV: paused so resume now");
					this.self().app.callPlayer.resume();
				}else if( table.getValueAt(table.getSelectedRow(), 0)==VoiceRecordView.this.currentlyPlayingBurst){
					Debug.debug0(8, "VRV: playing burst so pause");
					this.self().app.callPlayer.pause();
				}
			}
			
			Debug.debug0(8,"VRV: Steal focus from callhistory: ");
		}

		/*
		 * @see MouseListener#mousePressed(MouseEvent)
		 */
		public final void mousePressed(MouseEvent e) {
			// Empty
		}

		/*
		 * @see MouseListener#mouseReleased(MouseEvent)
		 */
		public final void mouseReleased(MouseEvent e) {
			// Empty
		}

		/*
		 * @see MouseListener#mouseEntered(MouseEvent)
		 */
		public final void mouseEntered(MouseEvent e) {
			// Empty
		}

		/*
		 * @see MouseListener#mouseExited(MouseEvent)
		 */
		public final void mouseExited(MouseEvent e) {
			// Empty
		}

		/**
		 * Get a reference to the outer (containing) object - needed with nested
		 * listener classes.
		 * @return The enclosing view.
		 */
		private VoiceRecordView self() {
			return VoiceRecordView.this;
		}
	}
	

	// Converts a frame count to a display time: "m:ss" when compact, otherwise "h:mm.ss"
	private String convertFramesToTime(int time,boolean isCompact){
		String convertedTime ="";
		// Each frame counts as 20 ms, so 3100 frames give 62000 ms, which is 1 minute 2 seconds.
		// The compact form shows this as " 1:02", with the minutes space-padded to two characters.
		long milliseconds = (long)(time*FRAME_TIME_MULTIPLIER);
		long seconds = (milliseconds/1000) % 60;
		long minutes = (milliseconds/(1000*60)) % 60;
		// Hours wrap at 24 and appear only in the non-compact form, where seconds use %01d, so
		// 62000 ms gives "0:01.2".
		long hours  = (milliseconds/(1000*60*60)) % 24;
		if(isCompact){
			convertedTime= String.format("%2d:%02d", minutes,seconds);
		}else{
			convertedTime= String.format("%01d:%02d.%01d", hours,minutes,seconds);
			
		}
		return convertedTime;
	}
	
	/**
	 * Receives the call player's callbacks. Each one sets the paused and stopped flags on the
	 * calling thread and queues its widget changes on the Swing event thread.
	 */
	private final class PlaybackListener implements RecordedCallPlayerInterface.Listener {

		@Override
		public final void playbackStarted(final RecordedTalkBurst b, final int i, final int tf){
			Debug.debug0(8, "VRV: playbackStarted i="+ i+", tf="+tf
					+", b=" + b);
			paused = false;
			stopped= false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Forward and rewind turn from gray to active, and the pause button replaces
					// play.
					forwardButton.setIcon(ResourceManager.createImageIcon(ResourceManager.FORWARD_BUTTON));
					rewindButton.setIcon(ResourceManager.createImageIcon(ResourceManager.REWIND_BUTTON));

					currentlyPlayingBurst = b;
					// i is the row index and tf the burst's total frames; both are kept for the
					// renderer and for advancing to the next row.
					currPlayingIndex= i;
					burstProgressTotal= tf;
					mediaPanel.removeAll();
					mediaPanel.add(rewindButton);
					mediaPanel.add(pauseButton);
					mediaPanel.add(forwardButton);
					mediaPanel.revalidate();
					mediaPanel.repaint();
				}
			});
			
		}
		
		  
		@Override
		public final void playbackProgress(final RecordedTalkBurst b, final int bp, final int cp){
			Debug.debug0(8, "VRV: playbackProgress bp="+ bp+", cp="+cp
					+", b=" + b);
			paused = false;
			stopped= false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// bp and cp are frame positions within the burst and within the whole call.
					// With a call total of 3000 and cp of 500, 2500 frames remain, shown as "-
					// 0:50".
					int tempCallProgressTotal= callProgressTotal;
					burstProgressPosition=bp;
					callProgress.setMaximum(callProgressTotal);
					callProgress.setValue(cp);
					int progressRemaining = tempCallProgressTotal-cp;
					timeElapsed.setText(convertFramesToTime(cp,true));
					timeRemaining.setText("-"+convertFramesToTime(progressRemaining,true));
					// The burst-level times go into the strings that the renderer reads during the
					// table repaint below.
					int remainingFrames = b.totalFrames-bp;
					timeElapsedBurstInput =convertFramesToTime(bp,true);
					timeRemainingBurstInput = convertFramesToTime(remainingFrames,true);
				
					mediaPanel.removeAll();
					mediaPanel.add(rewindButton);
					mediaPanel.add(pauseButton);
					mediaPanel.add(forwardButton);
					mediaPanel.revalidate();
					mediaPanel.repaint();

					table.repaint();
					// Playback pauses itself whenever the application window loses focus.
					if(!app.getFrame().isFocused()){
						app.callPlayer.pause();
					}
				}
			});
			
		}
		
		@Override
		public final void playbackPaused(final RecordedTalkBurst b){
			Debug.debug0(8, "VRV: playbackPaused b=" + b);
			paused=true;
			stopped= false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mediaPanel.removeAll();
					mediaPanel.add(rewindButton);
					// Play replaces pause, so pressing play now resumes the burst.
					mediaPanel.add(playButton);
					mediaPanel.add(forwardButton);
					mediaPanel.revalidate();
					mediaPanel.repaint();
					
				}
			});
		}
		
		@Override
		public final void playbackComplete(final RecordedTalkBurst b){
			Debug.debug0(8, "VRV: playbackComplete b=" + b);
			paused=false;
			stopped= true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Debug.debug0(8, "VRV: playbackComplete.run");
					timeElapsedBurstInput = "0:00";
					timeRemainingBurstInput = "0:00";
					mediaPanel.removeAll();
					mediaPanel.add(rewindButton);
					mediaPanel.add(playButton);
					mediaPanel.add(forwardButton);
					mediaPanel.revalidate();
					mediaPanel.repaint();
					
					
					// Moves to the next row. Playback continues only if that row exists, the tab
					// is showing and resetMediaPlayer has not run since the last user play.
					currPlayingIndex++;
					if(currPlayingIndex< table.getModel().getRowCount() 
							&& tabSelected && !deselected){
						Debug.debug0(8, "VRV: "
								+" play  next burst "+ currPlayingIndex );
						// A progress of 1 out of 1 draws the finished burst with a full bar until
						// the timer fires.
						burstProgressPosition=1;
						burstProgressTotal=1;
						table.revalidate();
						table.repaint();
						// The next burst starts when a timer of 1000 expires; the expiry hands
						// back to the event thread before touching any state.
						app.util.scheduleTimer(
				                new Util.Timer() {
				                    public void expired() {
				                      SwingUtilities.invokeLater(new Runnable() {
				                    	 
				                          public void run() {
				                        	  Debug.debug0(8, "VRV: playbackComplete.run.i");
				                        	  burstProgressPosition=0;
				                        	  burstProgressTotal=0;
				                        	  currentlyPlayingBurst = null;
				                        	  // The selection follows to the next row only if the
				                        	  // finished row was fully in view, so a user who has
				                        	  // scrolled away keeps their position.
				                        	  if( isRowVisible(currPlayingIndex-1)){
				                        		  table.changeSelection(currPlayingIndex, 0, false, false);
				                        		  table.scrollRectToVisible(table.getCellRect(currPlayingIndex, 0, false));
				                        	  }
				                        	  // A pause during the delay holds the advance.
				                        	  // Otherwise the next row plays; if that row failed,
				                        	  // the first later row not in errorBurstList plays
				                        	  // instead, and the transport resets when no such row
				                        	  // remains.
				                        	  if(!paused){
				                        		  Debug.debug0(8, "VRV: playbackComplete.run.i !paused");
				                        		  RecordedTalkBurst a = (RecordedTalkBurst)table.getValueAt(currPlayingIndex, 0);
				                        		  if(errorBurstList.contains(a)){
				                        			  Debug.debug0(8, "VRV: playbackComplete.run.i error");
				                        			  if(currPlayingIndex+1< table.getModel().getRowCount() ){
				                        				 Debug.debug0(8, "VRV: invalid burst play next");
				                        				 RecordedTalkBurst toBurst = null;
				                        				int j =currPlayingIndex+1;
				                        				while( j < table.getModel().getRowCount() ){
				                        					if(!errorBurstList.contains(table.getValueAt(j, 0))){
				                        						toBurst = (RecordedTalkBurst)table.getValueAt(j, 0);
				                        						break;
			                        				 		}
				                        					j++;
				                        				}
				        	            				if(toBurst!= null){
				        	            					app.callPlayer.play(toBurst);
				        	            					table.changeSelection(j, 0, false, false);
				        	            					table.scrollRectToVisible(table.getCellRect(j, 0, false));
				        	            				}else{
				        	            					Debug.debug0(8, "VRV: invalid last burst ");
				        	    							resetMediaPlayer();
				        	            				}
				                        			  }else{
				                        				  Debug.debug0(8, "VRV: invalid last burst ");
				                        				  resetMediaPlayer();
			        	            				}
				                       
				                        		}else{
				                        			Debug.debug0(8, "VRV: playbackComplete.run.i play");
				                        			// If resetMediaPlayer runs during the delay, it sets
				                        			// deselected and this advance is cancelled.
				                        			if(!deselected){
				                        				app.callPlayer.play((RecordedTalkBurst) table.getModel().getValueAt(currPlayingIndex, 0));
				                        			}else{
				        	            				resetMediaPlayer();
				        	            			}
				        							
				                        		}
				                        	  }
				                        	  table.revalidate();
				                              table.repaint();
				                              Debug.debug0(8, "VRV: playbackComplete.run.i done");
				                          }
				                      });
				                    }
				                },
				                1000);
					}else {
						Debug.debug0(8, "VRV: last row so dont play next burst");
						resetMediaPlayer();
					}
					

					
				}
			});
				
		} 
		
		@Override
		public final void playbackError(final RecordedTalkBurst b, RecordedCallPlayerInterface.Listener.Error e, String extra){
			Debug.debug0(8, "VRV: playbackError e=" + e+", extra= b=" + b);
			paused=false;
			stopped= true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The failed burst is taken from currentlyPlayingBurst, not from the callback
					// argument, and marked so it is drawn red and skipped later.
					errorBurstList.add(currentlyPlayingBurst);
					app.callPlayer.stop();
					currentlyPlayingBurst= null;
					selectedTalkBurst =null;
					burstProgress.setValue(0);
					callProgress.setValue(0);
					timeElapsedBurstInput = "0:00";
					timeRemainingBurstInput = "0:00";
					mediaPanel.removeAll();
					mediaPanel.add(rewindButton);
					mediaPanel.add(playButton);
					mediaPanel.add(forwardButton);
					mediaPanel.revalidate();
					mediaPanel.repaint();
					
					// Returns the transport to an idle state and shows the call as finished.
					currPlayingIndex= 0;
					burstProgressPosition=0;
					burstProgressTotal=0;
					currentlyPlayingBurst= null;
					forwardButton.setIcon(ResourceManager.createImageIcon(ResourceManager.FORWARD_BUTTON_GRAY));
					rewindButton.setIcon(ResourceManager.createImageIcon(ResourceManager.REWIND_BUTTON_GRAY));
					// With a maximum of 1, setting the call total clamps the value to 1 and fills
					// the bar whenever the call has frames; elapsed then shows the whole call
					// length.
					callProgress.setMaximum(1);
					callProgress.setValue(callProgressTotal);
					timeElapsed.setText(convertFramesToTime(callProgressTotal,true));
					timeRemaining.setText("0:00");
					table.revalidate();
					table.repaint();
					playButton.setIcon(ResourceManager.createImageIcon(ResourceManager.PLAY_BUTTON));
				}
			});

		}

	}
	/**
	 * Handles the play, pause, forward and rewind buttons.
	 */
	private final class MediaPlayerListener implements ActionListener {

		/*
		 * @see ActionListener#actionPerformed(ActionEvent)
		 */
		public final void actionPerformed(ActionEvent e) {
			Debug.debug0(8, "VRV: MediaPlayer event");	
			// Every button is ignored while no burst is selected, including after a playback error
			// has cleared selectedTalkBurst.
			if(this.self().selectedTalkBurst !=null){
				if(e.getSource().equals(this.self().playButton) ){
					// Play resumes a paused burst. Otherwise it clears deselected so auto-advance
					// works again, then plays the selected burst.
					if(this.self().paused){
						Debug.debug0(8, "VRV: PlayButton resume");	
						this.self().app.callPlayer.resume();
					}else{
						Debug.debug0(8, "VRV: PlayButton play burst");	
						this.self().deselected=false;
						this.self().app.callPlayer.play(this.self().selectedTalkBurst);
					}
				}else if(e.getSource().equals(this.self().forwardButton)){
					Debug.debug0(8, "VRV: ForwardButton");	
					// Skipping acts only on a current burst; afterwards the list reselects
					// currPlayingIndex as last reported by playbackStarted.
					if(this.self().currentlyPlayingBurst!= null){
						boolean isOK = this.self().app.callPlayer.skipForward();
						this.self().table.changeSelection(currPlayingIndex, 0, false, false);
	    				this.self().table.scrollRectToVisible(
	    						this.self().table.getCellRect(currPlayingIndex, 0, false));
	    				// A failed skip marks the playing burst as failed and stops the player.
	    				if(!isOK){
	    					this.self().errorBurstList.add(this.self().currentlyPlayingBurst);
	    					app.callPlayer.stop();
	    				}
					}
				}else if(e.getSource().equals(this.self().rewindButton)){
					Debug.debug0(8, "VRV: RewindButton");	
					if(this.self().currentlyPlayingBurst!= null){
						boolean isOK = this.self().app.callPlayer.skipReverse();
						this.self().table.changeSelection(currPlayingIndex, 0, false, false);
	    				this.self().table.scrollRectToVisible(
	    						this.self().table.getCellRect(currPlayingIndex, 0, false));
	    				if(!isOK){
	    					this.self().errorBurstList.add(this.self().currentlyPlayingBurst);
	    					app.callPlayer.stop();
	    				}
					}
				}else if(e.getSource().equals(this.self().pauseButton)){
					Debug.debug0(8, "VRV: pauseButton");	
					// Pause is sent only while a burst is current.
					if(isPlaying()){
						this.self().app.callPlayer.pause();
					}
				}
			}
		}
 
		/**
		 * Get a reference to the outer (containing) object - needed with nested
		 * listener classes.
		 * @return The enclosing view.
		 */
		private VoiceRecordView self() {
			return VoiceRecordView.this;
		}
	}
	
	/**
	 * Showing the tab reloads the sliders from the local config. Hiding it stops a burst that is
	 * neither paused nor stopped and, through tabSelected, also ends auto-advance.
	 */
	public void setTabSelected(boolean isSelected){
		Debug.debug0(8, "VRV: stopPlayback");	
		this.tabSelected= isSelected;
		if(isSelected){
			updateAudioSliders();
		}else{
			//if is playinng then stop
			if(!paused && !stopped && table.getRowCount()>0 && app.callPlayer != null){
				app.callPlayer.stop();
			}
			
		}
	}
	
	/**
	 * True from playbackStarted until completion, error or reset, including any time spent paused.
	 */
	public boolean isPlaying(){
		if(currentlyPlayingBurst!=null){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * True only when the whole cell rectangle lies inside the visible part of the scroll pane.
	 */
	private boolean isRowVisible(int row){
		Rectangle cell = table.getCellRect(row, 0, false);
		Rectangle viewport = scrollPane.getViewport().getViewRect();
		return viewport.contains(cell);
	};
	
	/**
	 * Returns the transport to idle. deselected blocks auto-advance, the bar is emptied with a
	 * maximum of 1, and elapsed shows the total call length. The first row is selected and
	 * scrolled into view, which through the selection listener makes it the playback target unless
	 * it failed.
	 */
	public void resetMediaPlayer(){
		this.deselected=true;
		burstProgressPosition=0;
		burstProgressTotal=0;
		currentlyPlayingBurst= null;
		forwardButton.setIcon(ResourceManager.createImageIcon(ResourceManager.FORWARD_BUTTON_GRAY));
		rewindButton.setIcon(ResourceManager.createImageIcon(ResourceManager.REWIND_BUTTON_GRAY));
		callProgress.setMaximum(1);
		callProgress.setValue(0);
		timeElapsed.setText(convertFramesToTime(callProgressTotal,true));
		timeRemaining.setText("0:00");
		table.changeSelection(0, 0, false, false);
		table.scrollRectToVisible(table.getCellRect(0, 0, false));
		table.revalidate();
		table.repaint();
	}
	/**
	 * Forces the progress bar, the buttons and the pan slider to left-to-right so a right-to-left
	 * locale does not mirror them.
	 */
	public void setComponentOrientation(){
		callProgress.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		mediaPanel.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		panSlider.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
	}
	/**
	 * Setting a different value fires the change listeners, which write the value back through
	 * ConfigurationHelper.
	 */
	private void updateAudioSliders() {
		volumeSlider.setValue((int)(app.localConfig.volume*100));
		panSlider.setValue((int)(app.localConfig.pan*100));
	}
	
}
