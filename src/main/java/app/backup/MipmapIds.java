package app.backup;

import com.pelvofen.mailapplib.R;

/** Mipmap ids, as aapt numbers them. */
public final class MipmapIds {
    public static final int ic_launcher = R.mipmap.ic_launcher;
}
