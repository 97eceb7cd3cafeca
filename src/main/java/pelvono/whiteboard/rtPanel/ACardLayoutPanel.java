package pelvono.whiteboard.rtPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * A card layout panel similar to tabbed pane
 * 
 * Implements a card layout where each card needs to have a name.
 * This class maintains a HashMap with the name as the key and the card as the value
 * when added via "addThisOne(name,panel)"; a name already present is ignored.
 */
public class ACardLayoutPanel extends JPanel {
	private CardLayout _layout = new CardLayout();
	private HashMap<String,Component> _entries = new HashMap<String,Component>(); /* contains <name,panel> */
	private Component _selectedEntry = null;
	private String _selectedName = null;
	private ArrayList<String> _indexes = new ArrayList<String>(); /* holds names of panels */
	
	/**
	 * The action command is taken as a card name, so a button or menu item can switch cards.
	 */
	ActionListener chkActionListener = new ActionListener() {
		@Override
		public void actionPerformed( ActionEvent e ) {
			showThisOne( e.getActionCommand() );
		}
	};
	
	public ACardLayoutPanel() {
		super();
		setLayout( _layout );
		_selectedEntry = null;
		_selectedName = null;
	}
	
	/** 
	 * Remove all items from this card layout panel.
	 */
	public void clearAll() {
		removeAll( );
		_entries.clear();
		_indexes.clear();
		_selectedEntry = null;
		_selectedName = null;
		
		revalidate();
		repaint();
	}
	
	/**
	 * Add an entry to this card layout panel, marking the added card as selected. 
	 * @param name its name.
	 * @param co its card
	 */
	public void addThisOne( String name , Component co ) {
		if( _entries.containsKey( name ))
			return;
		
		_entries.put( name, co );
		_indexes.add( name );
		add( name, co );
		_layout.show( this, name );
		_selectedEntry = co;
		_selectedName = name;
	}
	
	/**
	 * make the specified card visible 
	 * @param name
	 */
	public void showThisOne( String name ) {
		// An unknown name leaves the layout unchanged yet still sets the selection, with a null
		// entry.
		_layout.show( this, name );
		_selectedEntry = _entries.get( name );
		_selectedName = name;
	}
	
	/** 
	 * show the particular card as per index, if it exists.
	 * @param ndx index into card's collection
	 */
	public void showThisOne( int ndx ) {
		int len = _indexes.size();
		if( ndx < 0 || ndx >= len )
			return;
		
		showThisOne( _indexes.get( ndx ));
	}
	
	/**
	 * get the component that is currently selected
	 * @return the selected component.
	 */
	public Component getSelectedEntry() {
		return _selectedEntry;
	}
	
	/**
	 * get the name of the component that is currently selected
	 * @return the name of the currently selected card
	 */
	public String getSelectedName() {
		return _selectedName;
	}

}
