/*
 * Shared integer ids that activities use for dialogs and activity requests. Each id is the one
 * before plus one, from ID_NONE 0 up to ID_PREVIEW_DIALOG 21, so all values are distinct.
 */
package org.gallalio.anymallog.gui;

public interface GallalioActivityInterface {
    public static final int ID_NONE = 0;
    public static final int ID_ABOUT_DIALOG = ID_NONE + 1;
    public static final int ID_PROGRESS_DIALOG = ID_ABOUT_DIALOG + 1;
    public static final int ID_EXIT_DIALOG = ID_PROGRESS_DIALOG + 1;
    /**
     * Value 4; also used as an activity request code, and AnymalLog compares it in
     * onActivityResult to reset the title after settings return.
     */
    public static final int ID_SETTINGS_ACTIVITY = ID_EXIT_DIALOG + 1;
    public static final int ID_HOWTOSTART_DIALOG = ID_SETTINGS_ACTIVITY + 1;
    public static final int ID_SELECTCONFIGURATION_DIALOG = ID_HOWTOSTART_DIALOG + 1;
    public static final int ID_REQUEST_MOBILE_COMMUNICATION_DIALOG = ID_SELECTCONFIGURATION_DIALOG + 1;
    public static final int ID_LANGUAGE_HINT_DIALOG = ID_REQUEST_MOBILE_COMMUNICATION_DIALOG + 1;
    public static final int ID_SELECTGUIDE_DIALOG = ID_LANGUAGE_HINT_DIALOG + 1;
    public static final int ID_SELECTCONFIGURATION_DIALOG_CANCELABLE = ID_SELECTGUIDE_DIALOG + 1;
    public static final int ID_SEND_SIGHTINGS_PROGRESS_DIALOG = ID_SELECTCONFIGURATION_DIALOG_CANCELABLE + 1;
    public static final int ID_CHANGELOG_DIALOG = ID_SEND_SIGHTINGS_PROGRESS_DIALOG + 1;
    public static final int ID_QUICKLOG_DIALOG = ID_CHANGELOG_DIALOG + 1;
    public static final int ID_QUICKLOG_WITH_PICTURE_DIALOG = ID_QUICKLOG_DIALOG + 1;
    public static final int ID_STANDARD_OR_EXPERT_MODE_DIALOG = ID_QUICKLOG_WITH_PICTURE_DIALOG + 1;
	public static final int ID_HELP_DIALOG = ID_STANDARD_OR_EXPERT_MODE_DIALOG + 1;
	public static final int ID_CHANGESIGHTING_DIALOG = ID_HELP_DIALOG + 1;
	public static final int ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG = ID_CHANGESIGHTING_DIALOG + 1;
	public static final int ID_GALLALIO_LICENCE_DIALOG = ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG + 1;
	public static final int ID_LOADSIGHTINGS_PROGRESS_DIALOG = ID_GALLALIO_LICENCE_DIALOG + 1;
	/**
	 * Highest id, 21; a new id should chain from this one to stay distinct.
	 */
	public static final int ID_PREVIEW_DIALOG = ID_LOADSIGHTINGS_PROGRESS_DIALOG + 1;
}
