import java.io.File;
import java.io.IOException;

import com.telnenix.mirrorlib.DexDeinliner;

/** Rewrites the dex or apk named first into the dex named second, for the given api level. */
public class Deinline {
    /**
     * Anything other than exactly three arguments prints usage and exits with status 2.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: Deinline <in.dex|in.apk> <out.dex> <api>");
            System.exit(2);
        }
        // A non-numeric api argument makes parseInt throw NumberFormatException.
        DexDeinliner.replaceInlinedResourceIds(
                new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
    }
}
