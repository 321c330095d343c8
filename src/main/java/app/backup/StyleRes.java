package app.backup;

import app.resources.StyleIds;
import com.pelvofen.mailapplib.R;

/** Style ids: app.resources.StyleIds where it numbers the style, else aapt's number. */
public final class StyleRes {
    public static final int MailAppFragmentDialog = R.style.MailAppFragmentDialog;
    public static final int MyCustomTheme = R.style.MyCustomTheme;
    public static final int SlideUpDownDialogAnimation = StyleIds.SlideUpDownDialogAnimation;
}
