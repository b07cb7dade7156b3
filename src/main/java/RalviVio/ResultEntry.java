package RalviVio;

/**
 * Holds a label, a text, a row source and a pending flag.
 *
 */
class ResultEntry {
    /**
     * By default the text fields are empty, there is no row source and the entry is not pending.
     */
    String label = "";
    String text = "";
    RowSource target = null;
    boolean pending = false;
}
