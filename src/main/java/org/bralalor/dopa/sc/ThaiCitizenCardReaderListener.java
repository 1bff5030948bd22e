/*
 * Reports a card reader access's events to a listener: a card entering or leaving, and each field
 * read, as text or as an image, tagged with one of the codes 101 to 113 below and with the access
 * that produced it.
 */
package org.bralalor.dopa.sc;

import java.awt.Image;

public interface ThaiCitizenCardReaderListener {
	public static final int CITIZEN_ID=101;
	public static final int THAI_TITLE=102;
	public static final int THAI_GIVENNAME=103;
	public static final int THAI_FAMILYNAME=104;
	public static final int ENG_TITLE=105;
	public static final int ENG_GIVENNAME=106;
	public static final int ENG_FAMILYNAME=107;
	public static final int ADDRESS=108;
	public static final int BIRTHDATE=109;
	public static final int GENDER=110;
	public static final int ISSUE_DATE=111;
	public static final int EXPIRE_DATE=112;
	public static final int PERSON_IMAGE=113;
	public void stringRetrieved(int fieldCode, String s, ThaiCitizenCardReaderAccess tccra);
	public void imageRetrieved(int fieldCode, Image img, ThaiCitizenCardReaderAccess tccra);
	public void cardEntered(ThaiCitizenCardReaderAccess tccra);
	public void cardExited(ThaiCitizenCardReaderAccess tccra);
}
