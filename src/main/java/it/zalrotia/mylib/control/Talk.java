/*
 * Shows Android toasts and alert dialogs and prepares their message text. Every message passes
 * through parseMsg. parseMsg applies MessageFormat arguments when there are any, turns br tags
 * into newlines, strips other angle-bracket tags, and replaces ##code## placeholders with text
 * from Profile.getLocDs. Resource-id overloads look up the string through the Activity and then
 * call the String overloads. The alert variants call build and show the dialog; build itself
 * returns the builder unshown, so callers can still change it.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Talk {

    /**
     * Long-duration toast. Each resource-id overload resolves the string before any formatting
     * happens.
     */
    public static void lToast(Activity a, int resID) {
        lToast(a, a.getString(resID));
    }

    public static void lToast(Activity a, int resID, Object... args) {
        lToast(a, a.getString(resID), args);
    }

    public static void lToast(Activity a, String msg) {
        // An empty argument array makes parseMsg skip MessageFormat, so apostrophes and braces in
        // msg stay exactly as written.
        lToast(a, msg, new Object[0]);
    }

    public static void lToast(Activity a, String msg, Object... args) {
        Toast.makeText(a, parseMsg(msg, args), Toast.LENGTH_LONG).show();
    }

    /**
     * Same chain as lToast, using Toast.LENGTH_SHORT.
     */
    public static void sToast(Activity a, int resID) {
        sToast(a, a.getString(resID));
    }

    public static void sToast(Activity a, int resID, Object... args) {
        sToast(a, a.getString(resID), args);
    }

    public static void sToast(Activity a, String msg) {
        sToast(a, msg, new Object[0]);
    }

    public static void sToast(Activity a, String msg, Object... args) {
        Toast.makeText(a, parseMsg(msg, args), Toast.LENGTH_SHORT).show();
    }

    public static void alert(Activity a, int msgResID) {
        // There is no title, and msgResID must be non-zero or build throws
        // IllegalArgumentException.
        build(a, null, msgResID, null, null).show();
    }

    public static void alert(Activity a, Integer titleResID, int msgResID) {
        build(a, titleResID, msgResID, null, null).show();
    }

    public static void alert(Activity a, Integer titleResID, int msgResID, Runnable onOK) {
        build(a, titleResID, msgResID, onOK, null).show();
    }

    public static void alert(Activity a, Integer titleResID, int msgResID, Runnable onOK, Runnable onCancel) {
        build(a, titleResID, msgResID, onOK, onCancel).show();
    }

    /**
     * Resource-based variant: a null titleResID means no title, and msgResID 0 is rejected
     * because it cannot name a string.
     */
    public static AlertDialog.Builder build(Activity a, Integer titleResID, int msgResID, Runnable onOK, Runnable onCancel) {
        if ((a == null) || (msgResID == 0)) throw new IllegalArgumentException();
        String title = null;
        if (titleResID != null) title = a.getString(titleResID);
        // Delegates to the String build, which also rejects a null or blank resolved message.
        return build(a, title, a.getString(msgResID), onOK, onCancel);
    }

    public static void alert(Activity a, String msg) {
        build(a, null, msg, null, null).show();
    }

    public static void alert(Activity a, String title, String msg) {
        build(a, title, msg, null, null).show();
    }

    public static void alert(Activity a, String title, String msg, Runnable onOK) {
        build(a, title, msg, onOK, null).show();
    }

    public static void alert(Activity a, String title, String msg, Runnable onOK, Runnable onCancel) {
        build(a, title, msg, onOK, onCancel).show();
    }

    /**
     * The message is parsed with null args, so MessageFormat never runs here; only tag stripping
     * and placeholder substitution apply.
     */
    public static AlertDialog.Builder build(Activity a, String title, String msg, final Runnable onOK, final Runnable onCancel) {
        if ((a == null) || Strings.isBlank(msg)) throw new IllegalArgumentException();
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        if (Strings.isNotBlank(title)) builder.setTitle(title);
        builder.setMessage(parseMsg(msg, null));
        builder.setCancelable(true);
        // Cancelling the dialog (for example with the back key) also runs onCancel. So onCancel
        // can fire even though no Cancel button was clicked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                d.dismiss();
                if (onCancel != null) onCancel.run();
            }
        });
        // The Cancel button is added only when there is an onCancel callback, while the OK button
        // is always added.
        if (onCancel != null) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int item) {
                    d.dismiss();
                    if (onCancel != null) onCancel.run();
                }
            });
        }
        // OK dismisses first and then runs onOK when it is non-null, so a dialog with no callbacks
        // just closes.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int item) {
                d.dismiss();
                if (onOK != null) onOK.run();
            }
        });

        return builder;
    }

    // ##code## placeholders, replaced with the library description
    static final Pattern libPattern = Pattern.compile("##(\\w{5,})##");

    /**
     * Resolves the resource through the application returned by Profile.getApp, so no Activity is
     * needed.
     */
    public static String format(int msgResID, Object... args) {
        return parseMsg(Profile.getApp().getString(msgResID), args);
    }

    public static String format(String msg, Object... args) {
        return parseMsg(msg, args);
    }

    /**
     * Order matters: arguments first, then tags, then placeholders. A tag or placeholder inside an
     * argument value is therefore processed too.
     */
    private static String parseMsg(String msg, Object[] args) {

        // Example: "{0} copie" with args {3} gives "3 copie". A null or empty args leaves msg
        // untouched.
        if ((args != null) && (args.length > 0)) msg = MessageFormat.format(msg, args);

        // br tags must become newlines before the general strip below, or they would vanish with
        // no line break.
        msg = msg.replaceAll("<[Bb][Rr]/?>", "\n");
        // The non-greedy match removes each tag on its own, and (.|\n) lets one tag span several
        // lines.
        msg = msg.replaceAll("<(.|\n)*?>", "");

        // A placeholder needs at least five word characters between the hashes: ##ABCDE## matches,
        // but ##ABC## stays literal.
        Matcher m = libPattern.matcher(msg);
        StringBuffer sb = new StringBuffer(msg.length());
        while (m.find()) {
            String dsBiblio = Profile.getLocDs(m.group(1));
            // An unknown code is replaced by an empty string rather than being left in the text.
            if (dsBiblio == null) dsBiblio = "";
            // quoteReplacement stops any $ or backslash in the looked-up text from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(dsBiblio));
        }
        m.appendTail(sb);

        return sb.toString();
    }
}
