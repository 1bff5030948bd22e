/*
 * Shows code and description rows as an editable combo box that filters while the user types. Each
 * insertion or deletion in the editor text calls setNewModel with the whole text, which relists
 * the rows whose description contains it and opens the popup; a single match sets its code. Enter
 * or a selection change not made by arrow keys commits the listed entry through itemSelected.
 * sSelectedCode holds the chosen code and jtext the shown description.
 */
package org.bralalor.ui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class BIECodeList extends JComboBox implements ItemListener {
	private static final Locale[] INSTALLED_LOCALES = Locale.getAvailableLocales();
	private BIECodeListModel model = null;
	boolean bForceSelect = false;
	/**
	 * Rows of {code, description}; only the description is listed and searched.
	 */
	String[][] saItem;
	/**
	 * Entries now listed, ending in "..." when cut short; its indexes match the combo box indexes.
	 */
	String[] showItem = new String[0];
	/**
	 * Row index in saItem of each listed entry; the "..." entry has none.
	 */
	Vector<Integer> vShowItem;
	int maxList = 10;
	public BIECodeList(String[][] s) {
		saItem = s;
		// Runs before the editor exists; the empty key lists every row, and a table of exactly one
		// row leaves the list empty with that row's code chosen.
		setNewModel("",false);
		setEditable(true);
		editor = new BIECodeListEditor(this);
		jtext = (JTextComponent) editor.getEditorComponent ();
		this.setEditor(editor);
		jtext.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
		    	int code = e.getKeyCode();
		    	if (code == KeyEvent.VK_ENTER) {
		    		 // Deferred until the current key event has been processed, then the
		    		 // highlighted entry is committed.
		    		 SwingUtilities.invokeLater(new Runnable() {
                         public void run() {
                        	 itemSelected();
                         }
                     });
		    	} else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
		    		// Tells itemStateChanged not to commit the selection this key moves.
		    		bNotSelectedByArrowKey = true;
		    	}
		    }
		});
		addItemListener(this);
		
	}
	public void itemSelected() {
		if (!editable) return;
		try {
			int selIdx = this.getSelectedIndex();
			// Out of range covers no selection (-1) and the emptied list left by a single match.
			if (selIdx<0 || selIdx>=showItem.length) {
				return;
			}
			if (showItem[selIdx].startsWith("...")) {
				return;
			}
			int valueIdx = vShowItem.get(selIdx).intValue();
			// setText refilters the list and clears the code, so the code is set after it, and the
			// popup that refilter opens for a name contained in others is closed
			jtext.setText(showItem[selIdx]);
			sSelectedCode = saItem[valueIdx][0];
			if (this.isDisplayable())
				setPopupVisible(false);
			
		} catch (Exception e) {
		}
	}
	public String sSelectedCode="";
	public void setSelectedCode(String sCode) {
		for (int i=0; i<saItem.length; i++) {
			// Prefix match: the first code starting with sCode is chosen, unless a row has sCode
			// itself, and an empty sCode matches the first row.
			if (saItem[i][0].startsWith(sCode)) {
				// E.g. rows 100 then 10 and sCode 10: row 0 matches by prefix first, then this
				// loop moves i to row 1; if several rows equal sCode the last one wins, and an
				// unknown code changes nothing.
				for (int k=i; k<saItem.length; k++) if (saItem[k][0].equals(sCode)) i = k;
				jtext.setText(saItem[i][1]);
				sSelectedCode = saItem[i][0];
				break;
			}
		}
	}
	/**
	 * Exact match on the first row with this description; an unknown description changes nothing.
	 */
	public void setSelectedDesc(String sDesc) {
		for (int i=0; i<saItem.length; i++) {
			if (saItem[i][1].equals(sDesc)) {
				jtext.setText(saItem[i][1]);
				sSelectedCode = saItem[i][0];
				break;
			}
		}
	}
	public String getSelectedCode() {
		return sSelectedCode;
	}
	public String getSelectedDesc() {
		return jtext.getText();
	}
	public void itemStateChanged(ItemEvent event) { 
		if (event.getStateChange() == ItemEvent.SELECTED) { 
			// selection moved by arrow keys is not committed
			if (bNotSelectedByArrowKey) {
				bNotSelectedByArrowKey = false;
			} else {
				itemSelected();
			}
			
		} 
	}
	JTextComponent jtext;
	public class BIECodeListModel extends DefaultComboBoxModel {
				String[] saItem = new String[0];
				public BIECodeListModel(String[] s) {
					saItem = s;
					
					int len = saItem.length;
					for (int i=0; i<len; i++) {
						super.addElement(saItem[i]);
					}
				}

	}
	/**
	 * When false, the editor drops typing and deletion and itemSelected does nothing.
	 */
	boolean editable = true;
	public void editAllowed(boolean b) {
		editable = b;
	}
	BIECodeListEditor editor;
	boolean bNotSelectedByArrowKey = false;
	public class BIECodeListEditor extends BasicComboBoxEditor {
		private JTextField editor = null;
		public BIECodeListEditor(JComboBox cb) {
			editor = new BIECodeListEditorComponent(cb);
		}

		public Component getEditorComponent() {
			return editor;
		}
	}
	// rebuilds the list with items whose description contains key; "..." marks a truncated list
	public String setNewModel(String key, boolean bSelect) {
		try {
			int cnt = 0;
			// Each refilter forgets the code until a single match or a commit sets it again.
			sSelectedCode="";
			Vector v = new Vector();
			vShowItem = new Vector<Integer>();
			for (int i=0; i<saItem.length;i++) {
				String s = saItem[i][1];
				// Case-sensitive substring match; an empty key matches every row.
				if (s.indexOf(key)>=0) {
					cnt++;
					// E.g. 15 matching rows: ten are listed, then "..." as an eleventh entry, so
					// cnt is 11 and vShowItem holds 10.
					if (cnt>maxList) {
						v.add("...");
						break;
					}
					v.add(s);
					vShowItem.add(Integer.valueOf(i));
				}
			}
			// A single match empties the list and sets its code; its description is returned only
			// when typing (bSelect), so deleting down to one match leaves the text as typed.
			if (cnt==1) {
				if (this.isDisplayable())
					setPopupVisible(false);
				showItem = new String[0];
				model = new BIECodeListModel(showItem);
				setModel(model);
				int saidx = vShowItem.get(0).intValue();
				sSelectedCode = saItem[saidx][0];
				if (!bSelect) return null;
				return (String) v.get(0);
				
			}
			// No match keeps the previous list, with the code cleared.
			if (cnt==0) return null;
			showItem=new String[cnt];
			for (int i=0; i<cnt; i++) {
				showItem[i] = (String) v.get(i);
			}
			model = new BIECodeListModel(showItem);
			setModel(model);
			if (this.isDisplayable())
				setPopupVisible(true);
			
		} catch (Exception e) {
			
		}
		return null;
	}
	public class BIECodeListEditorComponent extends JTextField {
	    	JComboBox combo = null;
	    	public BIECodeListEditorComponent(JComboBox cb) {
	    		combo = cb;
	    	}
	    	protected Document createDefaultModel() {
	    		return new PlainDocument() {
	                             public void insertString(int offs, String str, AttributeSet a) 
	                             throws BadLocationException {
	                            	 if (!editable) return;
	                            	 // Typing is dropped while fewer than two entries are listed,
	                            	 // as after a single match, until a deletion widens the list
	                            	 // again.
	                            	 if (showItem.length<2) return;
	                                 super.insertString(offs, str, a);
	                                 String s = setNewModel(getText(0,getLength()),true); 
	                                 // a single match replaces the typed text
	                                 if (s!=null) {
	                                	 // The super calls bypass this document's overrides, so
	                                	 // replacing the text does not refilter again.
	                                	 super.remove(0,getLength());
		                                 super.insertString(0, s, a);
	                                 }
	                             }

	                             public void remove(int offs, int len)
	                             throws BadLocationException {
	                            	 if (!editable) return;
	                                 super.remove(offs, len);
	                                 String s = setNewModel(getText(0,getLength()),false); 
	                                 if (s!=null) {
	                                	 super.remove(0,getLength());
		                                 super.insertString(0, s, null);
	                                 }
	                             }
	                         };
	    	}
		
	}
	
	Insets mg0 = new Insets(0,0,0,0);
}
