/*
 * Parses and rebuilds a bracketed comment string holding a status marker, a static part and a user
 * part. The text constructor searches the whole input for each marker separately, so their order
 * in the input does not matter. toString writes them back as status, then static text only if
 * non-empty, then user text.
 */
package de.pellerio.tine.apps.evtarchview;

public class Comment {

	public enum Status {
		TEMP, KEEP, REMOVE;
		
		String toComment() {
			switch (this) {
			case TEMP:
				return "[STATUS:NONE]";
			case KEEP:
				return "[STATUS:SAVE]";
			case REMOVE:
				return "[STATUS:DELETE]";
			default:
				break;
			}
			return null;
		}
		
		/**
		 * Anything other than SAVE or DELETE maps back to TEMP, including the NONE that toComment
		 * writes for TEMP.
		 */
		static Status toStatus(String status) {
			if (status.equalsIgnoreCase("SAVE")) {
				return KEEP;
			}
			if (status.equalsIgnoreCase("DELETE")) {
				return REMOVE;
			}
			return TEMP;
		}
	}
	
	private String staticText;
	private String comment;
	private Status status = Status.TEMP;
	
	public Comment(String staticText, String comment, Status status) {
		super();
		this.staticText = staticText;
		this.comment = comment;
		this.status = status;
	}
	
	public Comment(String commentText) {
		super();
		
		if (commentText == null) {
			commentText = "";
		}
		
		
		// The +10 check needs room past the 8-character marker; a shorter tail leaves staticText
		// empty.
		int idx = commentText.indexOf("[STATIC:");
		if (idx < 0 || idx + 10 >= commentText.length()) {
			staticText = "";
		} else {
			int rd = commentText.indexOf(']', idx + 8);
			staticText = commentText.substring(idx + 8, rd).trim();
		}
		
		idx = commentText.indexOf("[STATUS:");
		if (idx >= 0 && idx + 10 < commentText.length()) {
			int rd = commentText.indexOf(']', idx + 8);
			status = Status.toStatus(commentText.substring(idx + 8, rd).trim());
		}
		
		idx = commentText.indexOf("[USER:");
		int adv = 6;
		if (idx < 0) {
			idx = commentText.indexOf("[USR:][");
			adv = 7;
		}
		if (idx < 0) {
			idx = commentText.indexOf("[USR:");
			adv = 5;
		}
		int rd = -1;
		// With no user marker and no static text, the whole input becomes static text: "plain
		// note" gives static "plain note", an empty comment and status TEMP.
		if (idx < 0 || idx + adv + 1 >= commentText.length()) {
			comment = "";
			if (idx < 0 && staticText.isEmpty()) {
				staticText = commentText;
			}
		} else {
			rd = commentText.indexOf(']', idx + adv);
			comment = commentText.substring(idx + adv, rd).trim();
		}
		
		// An empty user part whose bracket is followed by more text takes the static part from
		// three characters past that bracket up to the next ']'.
		if (rd >= 0 && idx + adv == rd && rd + 2 < (commentText.length() - 1)) {
			int end = commentText.indexOf(']', rd + 2);
			staticText = commentText.substring(rd + 3, end);
		}
	}
	
	@Override
	public String toString() {
		if (staticText == null || staticText.isEmpty()) {
			return status.toComment() + "[USER:" + comment + "]";
		}
		return status.toComment() + "[STATIC:" + staticText + "]" + "[USER:" + comment + "]";
	}
	
	public boolean isEmpty() {
		return comment.isEmpty() && staticText.isEmpty();
	}

	public String getStaticText() {
		return staticText;
	}

	public String getComment() {
		return comment;
	}

	public Status getStatus() {
		return status;
	}
}
