/*
 * A second import path to the log Logger: it adds nothing and shares its tag and debug switch.
 */
package lib.android.debug;

public class Logger extends lib.android.log.Logger {
}
