package se.cytatia.bim;

import se.cytatia.bim.domain.model.TicketType;

/**
 * Maps the server's ticket type icon ids to drawables. The plain ids (1, 3, 5, 6) give the coloured
 * icons, the black ids (plain + 10) the black ones; a black id passed with another + 10 (the
 * ticket face adds 10 to the ticket's icon id) stays black. Unknown ids give the adult icon.
 */
public class BimResourceLookup {

	public static int getResIdForTicketType(int iconId) {
		boolean black = iconId > 10;
		switch (iconId % 10) {
			case TicketType.ICON_ID_DUO_FAMILY:
				return black ? R.drawable.ticket_type_duo_family_black : R.drawable.ticket_type_duo_family;
			case TicketType.ICON_ID_SCHOOL_YOUTH:
				return black ? R.drawable.ticket_type_school_youth_black : R.drawable.ticket_type_school_youth;
			case TicketType.ICON_ID_COMBINED_TYPE:
				return black ? R.drawable.ticket_type_combined_black : R.drawable.ticket_type_combined;
			default:
				return black ? R.drawable.ticket_type_adult_black : R.drawable.ticket_type_adult;
		}
	}
}
