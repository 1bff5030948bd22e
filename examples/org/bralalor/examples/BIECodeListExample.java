package org.bralalor.examples;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.bralalor.ui.BIECodeList;

/**
 * A window with a BIECodeList over province codes; type part of a name to narrow the list, and the
 * label shows the selected code.
 */
public class BIECodeListExample {
	static final String[][] PROVINCES = {
		{"10", "Bangkok"}, {"11", "Samut Prakan"}, {"12", "Nonthaburi"}, {"13", "Pathum Thani"},
		{"14", "Ayutthaya"}, {"15", "Ang Thong"}, {"16", "Lopburi"}, {"17", "Sing Buri"},
		{"18", "Chai Nat"}, {"19", "Saraburi"}, {"20", "Chonburi"}, {"21", "Rayong"},
	};

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			BIECodeList codes = new BIECodeList(PROVINCES);
			JLabel selected = new JLabel("Code:");
			new Timer(200, e -> selected.setText("Code: " + codes.getSelectedCode())).start();
			JFrame frame = new JFrame("BIECodeList");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(codes, BorderLayout.NORTH);
			frame.add(selected, BorderLayout.SOUTH);
			frame.setSize(320, 120);
			frame.setVisible(true);
		});
	}
}
