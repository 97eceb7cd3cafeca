/*
 * Turns a dialog omap into a Swing dialog chosen by its "type" and returns the user's answer as a
 * String, or null. A progress dialog is kept between calls and registered as a widget on the
 * panel. getBoolFor and getIntFor read omap strings with defaults, and toRiri joins several
 * answers into one separator-led string.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ri.core.panel.MenuPromptDialog;
import ri.core.panel.PanelUtil;
import ri.core.util.RiString;
import ri.core.util.Util;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Dialogs are created by a singleton factory, unlike "widgets"
 * 
 *
 */
public class DialogFactory {

		/**
		 * The dialog is kept between calls, so later progress messages update the same dialog
		 * until it reports done and a new one is made.
		 */
		private ProgressDialog _progressDialog = null;
		
		private static DialogFactory _instance = null;
		private DialogFactory() {}
		
		/**
		 * The factory is created on the first call, and every later call returns that same
		 * instance.
		 */
		public static DialogFactory instance() {
			if( _instance == null )
				_instance = new DialogFactory();
			return _instance;
		}
		
		/**
		 * @warn invoke only from within the AWT thread.
		 * @param omap
		 * @param sm
		 * @param parent is the RtPanel instance.
		 */
		public Object handleMsg_Dialog( SmOmap omap, SystemMessage sm, RtPanel parent ) {
			// "type" is required: lowercasing a missing value throws. Lowercasing also lets
			// "Notify" match "notify".
			String dialogType 		= ((String)omap.get("type")).toLowerCase();
			String promptMessage 	= (String)omap.get("label");
			String selector			= (String)omap.get("selector");
			String selection		= (String)omap.get("selection");
			String dialogSize 	 	= (String)omap.get("size");
			// "modal" defaults to true and is read only by the text and list dialogs.
			boolean modal = getBoolFor( omap, "modal", true );		
			
			if( dialogType.equals("prompt")) {
				// "selection" is the initial text. The result is the typed text, or null if the
				// user cancels.
				return JOptionPane.showInputDialog( parent, promptMessage, selection );
			} else if( dialogType.equals("notify")) {
				String iconVal = (String)omap.get("icon");
				// PLAIN_MESSAGE is used when "icon" is missing or is not error, warning or info.
				int icon = JOptionPane.PLAIN_MESSAGE; // "default" icon shown.
				// An unrecognised "icon" value, such as "question", keeps PLAIN_MESSAGE.
				if( "error".equals(iconVal))
					icon = JOptionPane.ERROR_MESSAGE;
				if("warning".equals(iconVal))
					icon = JOptionPane.WARNING_MESSAGE;
				if("info".equals(iconVal))
					icon = JOptionPane.INFORMATION_MESSAGE;
				JOptionPane.showMessageDialog(parent, promptMessage, "", icon );
				return null;
			} else if( dialogType.equals("confirm")) {
				// Yes gives "true", No gives "false", and Cancel or closing the dialog gives null.
				int which = JOptionPane.showConfirmDialog(parent, promptMessage, "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
				if( which == JOptionPane.NO_OPTION )
					return "false";
				else if( which == JOptionPane.YES_OPTION)
					return "true";
				else return null;
			} else if( dialogType.equals("guruchooser") ) {  
				// determine the right parent frame, owner is specified by editor component
				Frame enclosingFrame = null;
				// "owner" names a widget whose frame owns the chooser. With "top", no owner, or a
				// widget that cannot be found, the panel's own frame is used.
				String owner = (String)omap.get("owner");
				if( owner != null && !owner.equals("top")) {
					RtWidget_ w = parent.getWidgetNamed( owner );
					if( w != null ) {
						JComponent c = w.getGuiComponent();
						if( c != null )
							enclosingFrame = PanelUtil.getFrameFor(c);
					}
				} else
					enclosingFrame = null;
				
				if( enclosingFrame == null )
					enclosingFrame = PanelUtil.getFrameFor(parent);
				
				SimpleGuruChooser chooser = new SimpleGuruChooser( omap, enclosingFrame ,  parent );
				chooser.showOpen();
				// The guru chooser returns its selection, while the guru save branch below always
				// returns null.
				return chooser.getSelected();
			} else if( dialogType.equals("gurusave") ) {
				// determine the right parent frame, owner is specified by editor component
				Frame enclosingFrame = null;
				String owner = (String)omap.get("owner");
				if( owner != null && !owner.equals("top")) {
					RtWidget_ w = parent.getWidgetNamed( owner );
					if( w != null ) {
						JComponent c = w.getGuiComponent();
						if( c != null )
							enclosingFrame = PanelUtil.getFrameFor(c);
					}
				} else
					enclosingFrame = null;
				
				if( enclosingFrame == null )
					enclosingFrame = PanelUtil.getFrameFor(parent);
				
				SimpleGuruSave chooser = new SimpleGuruSave( omap, enclosingFrame ,  parent );
				chooser.showOpen();
				return null;
				
			} else if( dialogType.equals("progress")) {
				// Missing or non-numeric values fall back to a range of 0 to 100. A percent of -1
				// means the bar position is left unchanged.
				int progressMin 		= getIntFor( omap, "min", 0);
				int progressMax 		= getIntFor( omap, "max", 100);
				int percentComplete  	= getIntFor( omap, "percent", -1);
				String contentsString 	= (String)omap.get("contents");
				// make progress dialog and set the title/property for dialog and progress bar.
				if( _progressDialog == null || _progressDialog.isDone())
					_progressDialog = new ProgressDialog(parent, promptMessage, contentsString, progressMin, progressMax );
			
				if( percentComplete >= 0 )
					_progressDialog.setProgress( percentComplete );
				if( contentsString != null )
					_progressDialog.setNote( contentsString );

				// make a widget of this so we can address by id
				String widgetId = (String)omap.get("identifier");
				// The dialog is registered under "identifier" on every progress message, so later
				// messages can address it by that id.
				parent.addWidget( widgetId, _progressDialog);

				return null;  // progress dialog not modal, always return null;

			} else if( dialogType.equals("text")) {
				ArrayList<String> buttons = null;
				// Without "addButton", buttons stays null and the dialog gets no extra buttons.
				SmArray but = omap.getArray("addButton");
				if( but != null ) 
					buttons = but.toList();
				
				String contentsString 	= (String)omap.get("contents");
				Dialog_Text d = new Dialog_Text( PanelUtil.getFrameFor(parent), modal, promptMessage, contentsString  , buttons );
				
				// An RiString choice is written with emitSelfAsString; any other choice uses
				// toString.
				Object ob = d.getChoice(); 
				if( ob != null ) {
					if( ob instanceof RiString )
						return ((RiString)ob).emitSelfAsString();
					return ob.toString();
				}
				return null;

			} else if( dialogType.equals("menu") ) {
				SmArray tmp = omap.getArray("contents");
				RiString[] contentsArray = null;
				if( tmp != null ) {
					ArrayList<String> list = tmp.toList();
					contentsArray = new RiString[ list.size() ];
					for( int i = 0; i < list.size(); i++ )
						contentsArray[i] = new RiString( list.get( i ));
				}
				
				int len = contentsArray == null ? 0 : contentsArray.length;
				// The scroll-bar threshold is eight entries, so 9 entries get scroll bars and 8 do
				// not.
				boolean useScrollBars = len > 8;
				
				WbTopPanelInterface top = parent.getTopWindow();
				// The menu is unowned (null frame) when the top window is not a JFrame.
				JFrame frm = (top instanceof JFrame)? (JFrame)top : null;
				
				MenuPromptDialog d = new MenuPromptDialog(frm, null, contentsArray,-1, useScrollBars);
				d.setVisible(true);
				Object ob = d.getSelectedValue(); 
				
				if( ob != null ) {
					if( ob instanceof RiString )
						return ((RiString)ob).emitSelfAsString();
					return ob.toString();
				}
				return null;

			} else if( dialogType.equals("list") ) {
				SmArray tmp = omap.getArray("contents");
				RiString[] contentsArray = null;
				if( tmp != null ) {
					ArrayList<String> list = tmp.toList();
					contentsArray = new RiString[ list.size() ];
					for( int i = 0; i < list.size(); i++ )
						contentsArray[i] = new RiString( list.get( i ));
				}
				
				ArrayList<String> buttons = null;
				SmArray but = omap.getArray("addButton");
				if( but != null ) 
					buttons = but.toList();
						
					// The entry in contents that matches "selection" becomes the pre-selected
					// choice.
					Object defaultChoice = Util.getMatchingEntryFrom( selection , contentsArray );
					boolean multiSelect = getBoolFor( omap, "multiselect", false);
					Dialog_List d = new Dialog_List( PanelUtil.getFrameFor(parent), modal, promptMessage, contentsArray, defaultChoice, buttons, multiSelect );
					List<RiString> ob = (List<RiString>)d.getChoice();
					if( ob != null ) {
						// One button and one picked entry give the entry alone; nothing picked gives
						// the list holding only the button's label.
						if( !multiSelect && buttons.size() == 1 && ob.size() > 1)
							return ob.get( 0 ).emitSelfAsString();
						// Several choices are joined by toRiri, each one preceded by the
						// separator.
						return toRiri( ob, '\u001e');
					}
					return null;
					
			} else if( dialogType.equals("fileopen") || dialogType.equals("filesave")) {
				JFileChooser fileChooser = new JFileChooser();
				
				// A blank label keeps the chooser's default title.
				if( promptMessage != null && promptMessage.trim().length() > 0 )
					fileChooser.setDialogTitle( promptMessage );
				
				boolean multiSelect = getBoolFor( omap, "multiselect", false );
				fileChooser.setMultiSelectionEnabled( multiSelect );
				
				// An unrecognised mode gives FILES_ONLY, and a missing one leaves the chooser's
				// default.
				String fsMode = (String)omap.get("fileSelectionMode");
				if( fsMode != null ) {
					if( fsMode.equals("filesanddirs"))
						fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
				    else if( fsMode.equals("dirsonly"))
						fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				    else
				    	fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
				}
				
				String currentDir = (String)omap.get("currentDirectory");
				// A blank or missing directory keeps the chooser's default starting directory.
				if( currentDir != null && currentDir.trim().length() > 0 )
					fileChooser.setCurrentDirectory( new File( currentDir ));
				
				// determine the right parent frame, owner is specified by editor component
				Component dialogParent = null;
				String owner = (String)omap.get("owner");
				if( owner != null && !owner.equals("top")) {
					RtWidget_ w = parent.getWidgetNamed( owner );
					if( w != null ) {
						JComponent c = w.getGuiComponent();
						if( c != null ) 
							dialogParent = c;
					}
				} else
					dialogParent = null;
				if( dialogParent == null ) 
					dialogParent = PanelUtil.getFrameFor(parent);
				
				fileChooser.rescanCurrentDirectory();
				int result;
				if( dialogType.equals("fileopen")) 
					result = fileChooser.showOpenDialog( dialogParent );
				else
					result = fileChooser.showSaveDialog( dialogParent ); 
					
				// Only CANCEL_OPTION returns null; every other result reads the selection.
				if( result != JFileChooser.CANCEL_OPTION ) {
					if( !fileChooser.isMultiSelectionEnabled()) {
						// The single selection is wrapped in a one-element array, so both modes
						// share the same joining in toRiri.
						File[] choice = new File[1];
						choice[0] = fileChooser.getSelectedFile();
						return toRiri( choice, '\u001e');
					}
					return toRiri( fileChooser.getSelectedFiles(), '\u001e');
				}
				return null;
			} else {
				System.out.println( "RtPanel: Unrecognized Dialog type: " + dialogType + " (ignored).");
				return null;
			}
		}

		/**
		 * Each path is prefixed by sep, so the result starts with it: for /a and /b it is sep +
		 * "/a" + sep + "/b". A null or empty array gives null.
		 */
		public static String toRiri( File[] files , char sep) {
			if( files == null || files.length == 0  )
				return null;
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < files.length; i++ )
				sb.append( sep ).append( files[i].getAbsolutePath());
			
			return sb.toString();
		}
		
		/**
		 * This works like the file version, but appends each string's own text form; a null or
		 * empty list gives null.
		 */
		public static String toRiri( List<RiString> strings, char sep) {
			if( strings == null || strings.size() == 0  )
				return null;
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < strings.size(); i++ )
				sb.append( sep ).append( strings.get(i));
			
			return sb.toString();
		}

		/**
		 * "true", "yes" and "on" (any case) give true, and "false", "no" and "off" give false. A
		 * missing key or any other value, for example "1", gives defaultVal.
		 */
		public static  boolean getBoolFor( SmOmap omap, String key, boolean defaultVal ) {
			String value = (String)omap.get( key );
			if( value == null ) 
				return defaultVal;
			if( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") )
				return true;
			if( value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off") )
				return false;
			return defaultVal;
		}
		
		/**
		 * A missing key makes parseInt throw, as does text such as "ten". Both cases give
		 * defaultVal, while "12" gives 12.
		 */
		public static int getIntFor( SmOmap omap, String key, int defaultVal ) {
			String temp = (String)omap.get( key );
			int ret = defaultVal;
			
			try {
				ret = Integer.parseInt(temp );
			} catch( Exception e ) {
				ret = defaultVal;
			}
			return ret;
		}

	
	/**
	 * Builds 44 entries, "0" to "43", each preceded by the separator, adds 4 more separators at
	 * the end, and then splits the string with RiString.getAsArray.
	 */
	public static void main( String[] args ) {
		StringBuffer buf = new StringBuffer();
		for( int i = 0; i < 44; i++ ) {
			buf.append( '\u001e' );
			buf.append(Integer.toString(i));
		}
		for( int i = 0; i < 4; i++ ) {
			buf.append('\u001e');
		}
		RiString[] test = RiString.getAsArray( buf.toString(), '\u001e' , -1);

		System.out.println( test );
	}
	
}
