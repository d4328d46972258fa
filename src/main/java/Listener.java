/**
 * Layout constants shared by the GameCanvas code (screen 240x320); several names are the same
 * constant.
 */
public interface Listener {
    /** Top of the menu list area. */
    int headerHeight = 40;
    /** Height of the menu list area (not a text line height). */
    int lineHeight = 240;
    /** Offset of the header title. */
    int footerHeight = 0;
    /** Width that dialog and message texts are wrapped to (minus margins). */
    int maxWidth = 220;
    /** Bottom y of the version text on the press-any-key screen. */
    int menuItemY = 310;
    /** Centre x of the help texts. */
    int textMarginX = 120;

    /** Same as headerHeight. */
    int LIST_Y = headerHeight;
    /** Same as headerHeight. */
    int LIST_TOP = headerHeight;
    /** Same as lineHeight. */
    int LIST_HEIGHT = lineHeight;
    /** Same as footerHeight. */
    int HEADER_Y = footerHeight;
    /** Same as footerHeight. */
    int HEADER_TOP = footerHeight;
    /** Same as maxWidth. */
    int TEXT_AREA_WIDTH = maxWidth;
    /** Row x offset of a menu list; the icon sits at LIST_X + 207. */
    int LIST_X = 25;
    /** Same as LIST_X. */
    int ICON_OFFSET_X = LIST_X;

    /** Centre x of texts drawn TOP|HCENTER. */
    int TEXT_X = 120;
    /** Centre x of texts under an icon. */
    int TEXT_CENTER_X = 120;
    /** Centre x of menu item labels. */
    int ITEM_LABEL_X = 120;
    /** Centre x of the debug screen title. */
    int TITLE_X = 120;
    /** Centre x of a debug screen label. */
    int BACK_LABEL_X = 120;
    /** Centre x of a debug screen label. */
    int NEXT_LABEL_X = 120;

    /** Width of the dialog panel. */
    int DIALOG_WIDTH = maxWidth;
    /** Left edge of the dialog panel (horizontally centred). */
    int DIALOG_X = (240 - DIALOG_WIDTH) / 2;
    /** Vertical centre of the dialog panel. */
    int DIALOG_CENTER_Y = 160;
}
