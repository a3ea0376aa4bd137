/*
 * Maps a deviation priority to the resource ids of the small and large warning drawables.
 */
package se.cytatia.resourceutil;

public class DeviationIcon {

    public static int GREYED_OUT = -1;
    /**
     * The row index is the priority and only rows 1 to 3 hold icons; row 0 holds 0 for both sizes,
     * meaning no drawable. Column 0 is the small icon and column 1 the large.
     */
    private static final int[][] PRIO_ICONS = new int[4][2];

    static {
        PRIO_ICONS[0] = new int[]{0, 0};
        PRIO_ICONS[1] = new int[]{R.drawable.warning_prio1, R.drawable.warning_large_prio1};
        PRIO_ICONS[2] = new int[]{R.drawable.warning_prio2, R.drawable.warning_large_prio2};
        PRIO_ICONS[3] = new int[]{R.drawable.warning_prio3, R.drawable.warning_large_prio3};
    }   

    /**
     * GREYED_OUT (-1) gets the grey icon; any other value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getPrioResource(int prio) {
        if( prio == GREYED_OUT ) {
            return R.drawable.warning_grey;
        }
        return PRIO_ICONS[prio][0];
    }

    /**
     * There is no grey case here, so only 0 to 3 index the table.
     */
    public static int getPrioResourceLarge(int prio) {        
        return PRIO_ICONS[prio][1];
    }
}
