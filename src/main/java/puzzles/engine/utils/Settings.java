package puzzles.engine.utils;

import com.wisesharksoftware.util.SettingsHelper;

/**
 * The puzzle screens' name for SettingsHelper: the same methods over the same store.
 */
public class Settings extends SettingsHelper {
}
