/*
 * Drives BIECodeList through its editor's Document, inserting and removing text directly instead
 * of sending key events, then checks items, editor text and selected code. JUnit 5 creates a fresh
 * instance per test by default, so each test starts from a new list.
 */
package org.bralalor.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class BIECodeListTest {
	/**
	 * Twelve rows, yet the first test expects eleven items with "..." last, so not every row is
	 * listed at once.
	 */
	static final String[][] ROWS = {
		{"10", "Bangkok"}, {"11", "Samut Prakan"}, {"12", "Nonthaburi"}, {"13", "Pathum Thani"},
		{"14", "Ayutthaya"}, {"15", "Ang Thong"}, {"16", "Lopburi"}, {"17", "Sing Buri"},
		{"18", "Chai Nat"}, {"19", "Saraburi"}, {"20", "Chonburi"}, {"21", "Rayong"},
	};

	BIECodeList list = new BIECodeList(ROWS);
	JTextComponent editor = (JTextComponent) list.getEditor().getEditorComponent();
	Document typed = editor.getDocument();

	void type(String s) throws Exception {
		typed.insertString(typed.getLength(), s, null);
	}

	@Test
	void typingNarrowsAndOneMatchIsTakenButDeletingKeepsText() throws Exception {
		assertEquals(11, list.getItemCount());
		assertEquals("...", list.getItemAt(10));
		// Substring match: Bangkok, Nonthaburi, Ang Thong, Lopburi, Chonburi and Rayong contain
		// "o", giving six.
		type("o");
		assertEquals(6, list.getItemCount());
		assertEquals("Bangkok", list.getItemAt(0));
		// Only Lopburi contains "op", so the single match fills the editor and selects code 16.
		type("p");
		assertEquals("Lopburi", editor.getText());
		assertEquals("16", list.getSelectedCode());
		type("x");
		assertEquals("Lopburi", editor.getText());
		// After a deletion "Lopbur" still matches only Lopburi, yet it is expected to stay as
		// typed.
		typed.remove(6, 1);
		assertEquals("Lopbur", editor.getText());
		typed.remove(0, 3);
		assertEquals("bur", editor.getText());
		assertEquals("", list.getSelectedCode());
	}

	@Test
	void selectingRowsAndSettingCodeOrDescription() throws Exception {
		// Index 10 is the "..." item, which has no code.
		list.setSelectedIndex(10);
		assertEquals("", list.getSelectedCode());
		list.setSelectedIndex(2);
		assertEquals("12", list.getSelectedCode());
		assertEquals("Nonthaburi", editor.getText());
		list.setSelectedCode("15");
		assertEquals("Ang Thong", list.getSelectedDesc());
		assertEquals("15", list.getSelectedCode());
		list.setSelectedDesc("Rayong");
		assertEquals("Rayong", editor.getText());
		assertEquals("21", list.getSelectedCode());
	}

	@Test
	void rowWhoseNameIsInAnotherKeepsItsCodeAndAFullCodeBeatsAPrefix() throws Exception {
		// Bangkok lies inside Bangkok Noi and 10 is a prefix of 100, so these check that the exact
		// row wins.
		BIECodeList codes = new BIECodeList(new String[][] {{"100", "Bangkok Noi"}, {"10", "Bangkok"}, {"20", "Chonburi"}});
		codes.setSelectedIndex(1);
		assertEquals("10", codes.getSelectedCode());
		codes.setSelectedCode("20");
		codes.setSelectedCode("10");
		assertEquals("Bangkok", codes.getSelectedDesc());
		assertEquals("10", codes.getSelectedCode());
	}

	@Test
	void typingChangesNothingWhenEditingIsNotAllowed() throws Exception {
		list.editAllowed(false);
		type("o");
		assertEquals("", editor.getText());
		assertEquals(11, list.getItemCount());
	}
}
