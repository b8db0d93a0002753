/*
 * Stores a product's name, edition, build and version, splitting the version text into four
 * numeric parts. Setting the version string or the parts clears a cached rendering, and toString
 * rebuilds it from the parts, dropping trailing zeros.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.util.Arrays;

/**
 * Version description of a product version.
 *
 */
public class Version {
    private String product, versionString, edition, build;
    private String cachedString = null;
    private final int parts[] = new int[]{0, 0, 0, 0};

    public Version() {

    }

    public Version(ZephyrDriver zulu) {
         this.product = zulu.getProductName();
         setVersionString(zulu.getDriverVersion());
         this.edition = null;
         this.build = zulu.getUrl();
    }

    public void setParts(int parts[]) {
        Arrays.fill(this.parts, 0);
        // An array longer than four makes arraycopy throw IndexOutOfBoundsException, and a shorter
        // array leaves the remaining parts at zero.
        System.arraycopy(parts, 0, this.parts, 0, parts.length);
        this.cachedString = null;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setVersionString(String versionString) {
        Arrays.fill(parts, 0);
        this.versionString = versionString;
        for (int i = 0; i < parts.length; i++) {
            // The loop stops at the first segment that getSegment returns as null, leaving the
            // remaining parts at zero.
            String num = TextUtils.getSegment((CharSequence) versionString, i, '.');
            if (num == null) break;
            parts[i] = parseNumber(num);
        }
        this.cachedString = null;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getProduct() {
        return this.product;
    }

    public String getVersionString() {
        return this.versionString;
    }

    public String getEdition() {
        return this.edition;
    }

    public String getBuild() {
        return this.build;
    }

    public int[] getParts() {
        // Returns the internal array, so writing to it does not clear cachedString.
        return this.parts;
    }

    /**
     * Any non-digit makes the whole segment 0, so the segments "3", "1a", "4" give parts 3, 0, 4,
     * 0.
     */
    private static int parseNumber(CharSequence num) {
        if (num == null) {
            return 0;
        }
        int parts = 0;
        for (int i = 0; i < num.length(); i++) {
            char ch = num.charAt(i);
            if (ch < '0' || ch > '9') {
                return 0;
            }
            parts = parts * 10 + (num.charAt(i) - '0');
        }
        return parts;
    }

    @Override
    public String toString() {
        if (cachedString != null) return cachedString;
        if (parts == null) return versionString;
        StringBuilder buf;
        int nparts = 4;
        while (nparts > 0 && parts[nparts - 1] == 0) {
            nparts--;
        }
        buf = new StringBuilder().append(parts[0]);
        for (int i = 1; i < nparts; i++)
            buf.append('.').append(parts[i]);
        return cachedString = buf.toString();
    }
}
