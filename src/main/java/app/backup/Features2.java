package app.backup;

/** Purchases are checked (featuresEnabled) and each product is offered. */
public final class Features2 {
    public static final boolean featuresEnabled = true;
    public static final boolean multipleAccounts = true;
    public static final boolean contacts = true;
    public static final boolean wearApp = true;
    public static final boolean sound = true;
    public static final boolean vibrate = true;
    public static final boolean blocker = true;
    public static final boolean blacklist = true;
    public static final boolean unlimitedMessages = true;
    public static final boolean unlimitedAliases = true;
    public static final boolean tts = true;
    public static final boolean reposition = true;
    public static final boolean languages = true;
    public static final boolean textColor = true;
    public static final boolean headerColor = true;
    public static final boolean footerColor = true;
    public static final boolean footerOutline = true;
    public static final boolean materialFooterOutline = true;
}
